package mm.sms.purchasesdk.util;

import android.util.Log;

/** Stand-in for the SMS purchase SDK's debug log. */
public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
