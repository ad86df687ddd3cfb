/*
 * Swaps the return button between its pressed and normal backgrounds as it is touched.
 */
package mm.sms.purchasesdk.ui;

import android.view.MotionEvent;
import android.view.View;

class ResultConfirmReturnTouchListener implements View.OnTouchListener {

    final ResultConfirmDialog dialog;

    ResultConfirmReturnTouchListener(ResultConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN shows the pressed drawable; every other action restores the normal one.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundDrawable(dialog.leftButtonPressedBackground);
        } else {
            v.setBackgroundDrawable(dialog.leftButtonBackground);
        }
        // Returning false leaves the event unconsumed, so the return click listener still fires.
        return false;
    }

}
