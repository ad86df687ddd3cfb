/*
 * Builds one set-up Activity and a Handler on the main looper that prints the code and data of
 * each result message, then passes three dialogs through press(). There each dialog is shown, laid
 * out, drawn into a bitmap and saved as a PNG, and then its last view with the given label is
 * clicked. The looper is idled after the click, so the message the click posts is printed before
 * the next dialog is shown.
 */
package mm.sms.purchasesdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import mm.sms.purchasesdk.PurchaseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example: shows the success and failure result screens and the leave-payment prompt in an
 * Activity on a 720x1280 screen, writes each to target/sdk-example/*.png, presses their buttons
 * and prints what reaches the result handler. Run: mvn test -Dtest=ResultDialogExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResultDialogExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler results = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // The cast assumes every message carries the PurchaseCallback as its obj, which is
                // what ResultDialogTest asserts the dialogs post.
                PurchaseCallback cb = (PurchaseCallback) msg.obj;
                System.out.println("result message " + msg.what + ": code " + cb.getResultCode() + ", data " + cb.getResultData());
            }
        };
        HashMap<String, String> data = new HashMap<>();
        data.put("order", "42");

        // The same Handler fills both handler arguments, so a message posted to either one is
        // printed.
        ResultDialog success = new ResultDialog(activity, new PurchaseCallback(), results, results, 1001, data);
        press(success, "success", "确 定");
        ResultDialog failure = new ResultDialog(activity, new PurchaseCallback(), results, results, 1100, data);
        press(failure, "failure", "确 定");
        // The confirm prompt gets null data, unlike the two result screens, which get the map with
        // order 42.
        ResultConfirmDialog confirm = new ResultConfirmDialog(activity, new PurchaseCallback(), results, results, 1100, null);
        press(confirm, "confirm", "确 定");
    }

    private static void press(Dialog dialog, String name, String label) throws Exception {
        dialog.show();
        // Running the pending main-looper tasks lays the window out, so the decor view has its
        // real width and height before the bitmap is sized from them.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = dialog.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File dir = new File("target/sdk-example");
        dir.mkdirs();
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/sdk-example/" + name + ".png, pressing \"" + label + "\"");
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The last match in traversal order is clicked; get throws IndexOutOfBoundsException when
        // no view shows the label.
        found.get(found.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
