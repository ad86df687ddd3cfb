package mm.sms.purchasesdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** Sizes (px, text in sp) of the result dialogs and their images, read from the class path. */
public class UiResources {
    static int infoHeight = 200;
    static int topMargin = 20;
    static int buttonRowHeight = 90;
    static float buttonTextSize = 18;
    static float tipTextSize = 13;

    /** Decodes the image at path (e.g. "mmiap/smsimage/vertical/bg.png"); null when it can't. */
    public static Bitmap loadBitmap(Context context, String path) {
        InputStream in = context.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
