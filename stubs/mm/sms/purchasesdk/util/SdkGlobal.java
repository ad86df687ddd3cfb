package mm.sms.purchasesdk.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the SMS purchase SDK's shared state: the current Activity, its screen width and
 * scale (against the 720 px wide screen the dialogs are laid out for), and the user's last action
 * for reporting.
 */
public class SdkGlobal {
    public static int screenWidth;
    public static float screenScale;
    private static Context context;
    private static String actionType;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context c) {
        context = c;
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenScale = dm.widthPixels / 720f;
    }

    public static void setActionType(String type) {
        actionType = type;
    }

    public static String getReportState() {
        return actionType;
    }
}
