// Stand-in for the J2ME Canvas (javax.microedition.lcdui.Canvas) of the J2ME-on-Android layer: an
// android View that paints the 360x360 game scaled to fit and turns Android keys and touches into
// MIDP key codes and pointer calls in game pixels.
package com.a.a.e;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.a.a.MIDletActivity;

/**
 * Paints the game at a fixed 360x360 size, scaled uniformly and centred in the view, and maps
 * touches back through the same offset and scale; unlike the MIDP Canvas, a held key gives no
 * keyRepeated calls, a touch gives only pointerPressed with no release or drag calls, and Android
 * keys with no MIDP code are passed on to View.
 */
public abstract class c extends View {
    private static final int SIZE = 360;

    public c() {
        super(MIDletActivity.instance);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    protected abstract void paint(o g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    public final void repaint() {
        postInvalidate();
    }

    private float scale() {
        return Math.min(getWidth(), getHeight()) / (float) SIZE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = scale();
        int count = canvas.save();
        canvas.translate((getWidth() - SIZE * s) / 2, (getHeight() - SIZE * s) / 2);
        canvas.scale(s, s);
        paint(new o(canvas, SIZE, SIZE));
        canvas.restoreToCount(count);
    }

    /** Android key code -> MIDP key code (0: not a MIDP key). */
    private static int midpKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: return -5;
            case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_SOFT_LEFT: return -6;
            case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_SOFT_RIGHT: return -7;
            case KeyEvent.KEYCODE_STAR: return '*';
            case KeyEvent.KEYCODE_POUND: return '#';
            default:
                return keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ? '0' + keyCode - KeyEvent.KEYCODE_0 : 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = midpKey(keyCode);
        if (key == 0) {
            return super.onKeyDown(keyCode, event);
        }
        if (event.getRepeatCount() == 0) {
            keyPressed(key);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int key = midpKey(keyCode);
        if (key == 0) {
            return super.onKeyUp(keyCode, event);
        }
        keyReleased(key);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float s = scale();
        int x = (int) ((event.getX() - (getWidth() - SIZE * s) / 2) / s);
        int y = (int) ((event.getY() - (getHeight() - SIZE * s) / 2) / s);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pointerPressed(x, y);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
