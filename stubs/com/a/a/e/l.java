// Stand-in for the J2ME Font (javax.microedition.lcdui.Font) of the J2ME-on-Android layer, on an
// android.graphics.Paint. Default: Android's default typeface at text size 16 (height 19 px).
package com.a.a.e;

import android.graphics.Paint;
import android.graphics.Typeface;

public class l {
    private static final l DEFAULT = getFont(0, 0, 0);

    final Paint paint = new Paint();

    private l(Typeface typeface, float size, boolean underlined) {
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setUnderlineText(underlined);
    }

    /** One shared font: nothing changes a font after it is made. */
    public static l getDefaultFont() {
        return DEFAULT;
    }

    /** MIDP face (0 system, 32 monospace, 64 proportional), style bits (1 bold, 2 italic, 4 underlined), size (8 small, 0 medium, 16 large). */
    public static l getFont(int face, int style, int size) {
        Typeface family = face == 32 ? Typeface.MONOSPACE : Typeface.DEFAULT;
        return new l(Typeface.create(family, style & 3), size == 8 ? 12 : size == 16 ? 20 : 16, (style & 4) != 0);
    }

    public int getHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        return fm.descent - fm.ascent;
    }

    public int stringWidth(String s) {
        return Math.round(paint.measureText(s));
    }

    public int substringWidth(String s, int offset, int len) {
        return Math.round(paint.measureText(s, offset, offset + len));
    }

    public int charWidth(char ch) {
        return Math.round(paint.measureText(String.valueOf(ch)));
    }
}
