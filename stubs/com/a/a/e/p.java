// Stand-in for the J2ME Image (javax.microedition.lcdui.Image) of the J2ME-on-Android layer: an
// android.graphics.Bitmap.
package com.a.a.e;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import java.io.IOException;
import java.io.InputStream;

public class p {
    private final Bitmap bitmap;

    private p(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Image from a class-path resource ("/h1.png" = root); null when absent or not an image. */
    public static p createImage(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream in = p.class.getClassLoader().getResourceAsStream(name)) {
            Bitmap decoded = in == null ? null : BitmapFactory.decodeStream(in);
            return decoded == null ? null : new p(decoded);
        } catch (IOException e) {
            return null;
        }
    }

    /** Mutable image, filled white as in MIDP. */
    public static p createImage(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFFFFFF);
        return new p(b);
    }

    /** A new Graphics drawing on this (mutable) image. */
    public o getGraphics() {
        return new o(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
