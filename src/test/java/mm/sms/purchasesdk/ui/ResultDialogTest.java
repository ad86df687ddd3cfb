/*
 * Checks the result dialogs against a main-looper Handler that keeps a copy of every message it
 * receives. Buttons are found by label and clicked, and the main looper is then idled so that
 * posted messages arrive before the assertions run. assertResult expects exactly one message, with
 * what 5 and the shared callback as obj, whose result code and data must match. Other tests cover
 * the abandon and resume paths of ResultConfirmDialog and the ReportRecord state each one sets,
 * the icon chosen from code and data, presses after the activity finishes, and the pressed
 * backgrounds of the confirm buttons.
 */
package mm.sms.purchasesdk.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mm.sms.purchasesdk.PurchaseCallback;
import mm.sms.purchasesdk.report.ReportRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultDialogTest {
    private Activity activity;
    private final List<Message> got = new ArrayList<>();
    private Handler handler;
    /**
     * callback and data are the same objects given to each dialog; assertSame checks identity, so
     * a dialog must pass these exact objects on.
     */
    private final PurchaseCallback callback = new PurchaseCallback();
    private final HashMap<String, String> data = new HashMap<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the Looper recycles the original message once
                // handleMessage returns, which would clear what and obj.
                got.add(Message.obtain(msg));
            }
        };
        data.put("order", "7");
    }

    private static View last(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Takes the last match in traversal order, and throws IndexOutOfBoundsException when no
        // view carries the label.
        return found.get(found.size() - 1);
    }

    private void showAndPress(BaseDialog dialog, String label) {
        dialog.show();
        press(dialog, label);
    }

    private static void press(BaseDialog dialog, String label) {
        last(dialog.getWindow().getDecorView(), label).performClick();
        // Idling delivers whatever the click posted, so got and the callback are filled before any
        // assertion reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * expectedData may be null; assertSame then requires that the callback's result data is null,
     * not an empty map.
     */
    private void assertResult(int code, HashMap expectedData) {
        assertEquals(1, got.size());
        assertEquals(5, got.get(0).what);
        assertSame(callback, got.get(0).obj);
        assertEquals(code, callback.getResultCode());
        assertSame(expectedData, callback.getResultData());
    }

    @Test
    public void successButtonPostsOrderCodeAndData() {
        ResultDialog dialog = new ResultDialog(activity, callback, handler, handler, 1001, data);
        showAndPress(dialog, "确 定");
        assertResult(1001, data);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failureTitleBarReturnPostsOrderCodeAndData() {
        ResultDialog dialog = new ResultDialog(activity, callback, handler, handler, 1100, data);
        showAndPress(dialog, "返 回");
        assertResult(1100, data);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmAbandonsWith1201() {
        ResultConfirmDialog dialog = new ResultConfirmDialog(activity, callback, handler, handler, 1100, data);
        showAndPress(dialog, "确 定");
        // Although the dialog was built with code 1100 and data, confirming reports 1201 with null
        // data and sets the report state to "2".
        assertResult(1201, null);
        assertEquals("2", ReportRecord.reportState);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void returnResumesPurchaseThroughController() {
        // Returning sets the report state to "3" and reopens the purchase. The next screen is a
        // new ResultDialog with PurchaseController.UNPAID as its code, and nothing reaches the
        // Handler.
        ResultConfirmDialog dialog = new ResultConfirmDialog(activity, callback, handler, handler, 1100, data);
        showAndPress(dialog, "返 回");
        assertFalse(dialog.isShowing());
        assertEquals("3", ReportRecord.reportState);
        // The billing stand-in can't charge, so the resumed order ends on the failure screen.
        ResultDialog result = (ResultDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals(PurchaseController.UNPAID, result.orderCode);
        assertTrue(got.isEmpty());
    }

    @Test
    public void iconFollowsCodeAndReturnObject() {
        // Code 1214 gives the success icon. With code 1100, both dialog kinds show the info icon
        // when data is null and the false icon when data is given.
        assertIcon(new ResultDialog(activity, callback, handler, handler, 1214, null), "icon_success.png");
        assertIcon(new ResultDialog(activity, callback, handler, handler, 1100, null), "icon_info.png");
        assertIcon(new ResultDialog(activity, callback, handler, handler, 1100, data), "icon_false.png");
        assertIcon(new ResultConfirmDialog(activity, callback, handler, handler, 1100, null), "icon_info.png");
        assertIcon(new ResultConfirmDialog(activity, callback, handler, handler, 1100, data), "icon_false.png");
    }

    private void assertIcon(BaseDialog dialog, String name) {
        dialog.show();
        BitmapDrawable icon = (BitmapDrawable) firstImage(dialog.getWindow().getDecorView()).getDrawable();
        // The first ImageView found depth-first is taken as the icon, and its pixels are compared
        // with sameAs against the bitmap loaded from the vertical image path.
        assertTrue(name, icon.getBitmap().sameAs(UiResources.loadBitmap(activity, "mmiap/smsimage/vertical/" + name)));
    }

    private static ImageView firstImage(View v) {
        if (v instanceof ImageView) {
            return (ImageView) v;
        }
        // The instanceof check is part of the loop condition, so a view that is not a group skips
        // the loop and returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = firstImage(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void finishingActivityKeepsTheScreen() {
        ResultDialog result = new ResultDialog(activity, callback, handler, handler, 1001, data);
        ResultConfirmDialog confirm = new ResultConfirmDialog(activity, callback, handler, handler, 1100, data);
        result.show();
        confirm.show();
        // After finish(), each press below must leave both dialogs showing and post nothing, which
        // the three assertions at the end check.
        activity.finish();
        press(result, "确 定");
        press(result, "返 回");
        press(confirm, "返 回");
        assertTrue(result.isShowing());
        assertTrue(confirm.isShowing());
        assertTrue(got.isEmpty());
    }

    @Test
    public void confirmButtonsShowPressedBackgroundOnlyWhileDown() {
        ResultConfirmDialog dialog = new ResultConfirmDialog(activity, callback, handler, handler, 1100, data);
        dialog.show();
        View ok = last(dialog.getWindow().getDecorView(), "确 定");
        View back = last(dialog.getWindow().getDecorView(), "返 回");
        long t = SystemClock.uptimeMillis();
        // Both buttons get ACTION_DOWN at (5, 5) in their own coordinates, so each is pressed at
        // once. Backgrounds are checked by identity against the dialog's drawable fields.
        ok.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertSame(dialog.rightButtonPressedBackground, ok.getBackground());
        assertSame(dialog.leftButtonPressedBackground, back.getBackground());
        // ACTION_CANCEL must restore the normal background without a click, so nothing is posted.
        ok.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertSame(dialog.rightButtonBackground, ok.getBackground());
        assertSame(dialog.leftButtonBackground, back.getBackground());
    }
}
