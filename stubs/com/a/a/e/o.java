// Stand-in for the J2ME Graphics (javax.microedition.lcdui.Graphics) of the J2ME-on-Android layer,
// drawing on an android.graphics.Canvas.
package com.a.a.e;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws on an android Canvas and keeps the MIDP clip in untranslated coordinates, restoring and
 * re-saving the canvas state on each clip change so the clip and translation stay in step. Unlike
 * the MIDP Graphics, invalid anchors are not rejected, drawString accepts VCENTER and centres on
 * the font height, drawImage and drawRegion treat BASELINE as TOP instead of throwing, and a
 * drawRegion transform outside 0 to 7 throws ArrayIndexOutOfBoundsException rather than
 * IllegalArgumentException. It also adds fillRectARGB and refreshRegion, which MIDP does not have.
 */
public class o {
    private final Canvas canvas;
    private final Paint paint = new Paint();
    private final Paint bitmapPaint = new Paint();
    private int saveCount;
    private int color = 0xFF000000;
    private l font;
    private int tx, ty;
    // The MIDP clip, kept here in untranslated coordinates and rebuilt on each change.
    private int clipX, clipY, clipW, clipH;

    o(Canvas canvas, int width, int height) {
        this.canvas = canvas;
        paint.setAntiAlias(false);
        paint.setColor(color);
        saveCount = canvas.save();
        clipW = width;
        clipH = height;
        setFont(l.getDefaultFont());
        applyClip();
    }

    private void applyClip() {
        canvas.restoreToCount(saveCount);
        saveCount = canvas.save();
        canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
        canvas.translate(tx, ty);
    }

    // ---- colour and font ----

    /** MIDP colours are opaque RGB: the top byte is ignored. */
    public void setColor(int rgb) {
        color = rgb | 0xFF000000;
        paint.setColor(color);
    }

    public void setColor(int r, int g, int b) {
        setColor((r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }

    public int getColor() {
        return color & 0xFFFFFF;
    }

    public void setFont(l f) {
        font = f;
        paint.setTypeface(f.paint.getTypeface());
        paint.setTextSize(f.paint.getTextSize());
        paint.setUnderlineText(f.paint.isUnderlineText());
    }

    public l getFont() {
        return font;
    }

    // ---- clip and translation ----

    public void setClip(int x, int y, int w, int h) {
        clipX = x + tx;
        clipY = y + ty;
        clipW = Math.max(w, 0);
        clipH = Math.max(h, 0);
        applyClip();
    }

    public void clipRect(int x, int y, int w, int h) {
        int left = Math.max(clipX, x + tx), top = Math.max(clipY, y + ty);
        int right = Math.min(clipX + clipW, x + tx + w), bottom = Math.min(clipY + clipH, y + ty + h);
        clipX = left;
        clipY = top;
        clipW = Math.max(right - left, 0);
        clipH = Math.max(bottom - top, 0);
        applyClip();
    }

    public int getClipX() {
        return clipX - tx;
    }

    public int getClipY() {
        return clipY - ty;
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }

    public void translate(int x, int y) {
        tx += x;
        ty += y;
        canvas.translate(x, y);
    }

    // ---- shapes ----

    public void fillRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + w, y + h, paint);
        }
    }

    /** Translucent fill: the colour's top byte is its alpha. */
    public void fillRectARGB(int argb, int x, int y, int w, int h) {
        paint.setColor(argb);
        fillRect(x, y, w, h);
        paint.setColor(color);
    }

    /** MIDP outline: covers (w+1) x (h+1) pixels. */
    public void drawRect(int x, int y, int w, int h) {
        if (w >= 0 && h >= 0) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(x, y, x + w, y + h, paint);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1, y1, x2, y2, paint);
        canvas.drawPoint(x2, y2, paint);
    }

    public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        if (w >= 0 && h >= 0) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, false, paint);
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    // ---- images ----

    // Anchors: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64 (0 = TOP|LEFT).
    private static int anchorX(int x, int w, int anchor) {
        return (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        return (anchor & 2) != 0 ? y - h / 2 : (anchor & 32) != 0 ? y - h : y;
    }

    public void drawImage(p img, int x, int y, int anchor) {
        canvas.drawBitmap(img.getBitmap(), anchorX(x, img.getWidth(), anchor), anchorY(y, img.getHeight(), anchor), bitmapPaint);
    }

    /** MIDP transforms: 0 none, 1 mirror+rot180, 2 mirror, 3 rot180, 4 mirror+rot270, 5 rot90, 6 rot270, 7 mirror+rot90. */
    public void drawRegion(p img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        boolean turned = transform >= 4;
        int dw = turned ? sh : sw, dh = turned ? sw : sh;
        int dx = anchorX(x, dw, anchor), dy = anchorY(y, dh, anchor);
        // Rows: source-region (u, v) -> destination-region (X, Y) as {a, b, c, d, e, f}: X = a*u + b*v + c, Y = d*u + e*v + f.
        float[][] maps = {
            {1, 0, 0, 0, 1, 0}, {1, 0, 0, 0, -1, sh}, {-1, 0, sw, 0, 1, 0}, {-1, 0, sw, 0, -1, sh},
            {0, 1, 0, 1, 0, 0}, {0, -1, sh, 1, 0, 0}, {0, 1, 0, -1, 0, sw}, {0, -1, sh, -1, 0, sw}};
        float[] m = maps[transform];
        Matrix matrix = new Matrix();
        matrix.setValues(new float[] {m[0], m[1], m[2], m[3], m[4], m[5], 0, 0, 1});
        matrix.preTranslate(-sx, -sy);
        matrix.postTranslate(dx, dy);
        canvas.save();
        canvas.clipRect(dx, dy, dx + dw, dy + dh);
        canvas.drawBitmap(img.getBitmap(), matrix, bitmapPaint);
        canvas.restore();
    }

    // ---- text ----

    public void drawString(String s, int x, int y, int anchor) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int height = fm.descent - fm.ascent;
        int left = anchorX(x, Math.round(paint.measureText(s)), anchor);
        int baseline = (anchor & 64) != 0 ? y : (anchor & 32) != 0 ? y - fm.descent
                : (anchor & 2) != 0 ? y - height / 2 - fm.ascent : y - fm.ascent;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(s, left, baseline, paint);
    }

    public void drawChar(char ch, int x, int y, int anchor) {
        drawString(String.valueOf(ch), x, y, anchor);
    }

    // ---- screen ----

    /** Pushes the region to the screen: the shown canvas repaints. */
    public void refreshRegion(int x, int y, int w, int h) {
        c shown = j.shown;
        if (shown != null) {
            shown.repaint();
        }
    }
}
