package mm.sms.purchasesdk.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

class DrawableUtil {

    /** A rectangle filled with color (ARGB) whose corners have radii rx, ry. */
    static Drawable roundRect(int color, int rx, int ry) {
        float[] radii = {rx, ry, rx, ry, rx, ry, rx, ry};
        ShapeDrawable d = new ShapeDrawable(new RoundRectShape(radii, null, null));
        d.getPaint().setColor(color);
        return d;
    }
}
