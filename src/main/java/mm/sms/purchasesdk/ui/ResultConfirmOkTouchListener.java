/*
 * Swaps the confirm button between its pressed and normal backgrounds as it is touched.
 */
package mm.sms.purchasesdk.ui;

import android.view.MotionEvent;
import android.view.View;

class ResultConfirmOkTouchListener implements View.OnTouchListener {

    final ResultConfirmDialog dialog;

    ResultConfirmOkTouchListener(ResultConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN shows the pressed drawable; every other action, including UP and CANCEL,
        // restores the normal one.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundDrawable(dialog.rightButtonPressedBackground);
        } else {
            v.setBackgroundDrawable(dialog.rightButtonBackground);
        }
        // Returning false leaves the event unconsumed, so the button's click listener still runs.
        return false;
    }

}
