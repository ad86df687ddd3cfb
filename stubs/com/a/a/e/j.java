// Stand-in for the J2ME Display (javax.microedition.lcdui.Display) of the J2ME-on-Android layer: shows a
// canvas in the hosting Activity and vibrates through Android's Vibrator.
package com.a.a.e;

import android.app.Activity;
import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import com.a.a.MIDletActivity;
import java.util.Map;
import java.util.WeakHashMap;
import javax.microedition.midlet.MIDlet;

public class j {
    private static final Map<MIDlet, j> displays = new WeakHashMap<>();
    /** The canvas on the screen (refreshRegion repaints it). */
    static volatile c shown;

    /** One Display per MIDlet. */
    public static synchronized j getDisplay(MIDlet midlet) {
        return displays.computeIfAbsent(midlet, m -> new j());
    }

    public void setCurrent(final c canvas) {
        shown = canvas;
        final Activity activity = MIDletActivity.instance;
        activity.runOnUiThread(() -> {
            activity.setContentView(canvas);
            canvas.requestFocus();
        });
    }

    /** 0 stops; false when the device has no vibrator. */
    public boolean vibrate(int ms) {
        Activity activity = MIDletActivity.instance;
        Vibrator vibrator = activity == null ? null : (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return false;
        }
        if (ms > 0) {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.cancel();
        }
        return true;
    }
}
