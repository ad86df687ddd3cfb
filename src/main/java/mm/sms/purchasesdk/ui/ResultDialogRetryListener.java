/*
 * Handles the single button of ResultDialog. If the button's label matches the repurchase text, it
 * closes the dialog and posts a what-0 message with the callback to confirmHandler. Otherwise it
 * closes the dialog and reports orderCode and returnObject through returnHandler as a what-5
 * message.
 */
package mm.sms.purchasesdk.ui;

import android.app.Activity;
import android.os.Message;
import android.view.View;

import mm.sms.purchasesdk.util.Logger;
import mm.sms.purchasesdk.util.SdkGlobal;

class ResultDialogRetryListener implements View.OnClickListener {

    final ResultDialog dialog;

    ResultDialogRetryListener(ResultDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The branch is chosen by comparing the button's current label text, not by a stored flag.
        if (dialog.retryButton.getText().equals("重 新 购 买")) {
            // In both branches, a finishing activity makes the click log and return, leaving the
            // dialog open.
            if (((Activity)SdkGlobal.getContext()).isFinishing()) {
                Logger.log("ResultDialog", "Activity is finished!");
                return;
            } else {
                // dismiss runs first, which also notifies PurchaseController.onResultClosed,
                // before the retry request is posted with arg1 0.
                dialog.dismiss();
                Message msg = dialog.confirmHandler.obtainMessage();
                msg.what = 0;
                msg.obj = dialog.callback;
                msg.arg1 = 0;
                msg.sendToTarget();
            }
        } else {
            if (((Activity)SdkGlobal.getContext()).isFinishing()) {
                Logger.log("ResultDialog", "Activity is finished!");
                return;
            }
            dialog.dismiss();
            // The callback receives the original result code and data before it is sent as obj in
            // the what-5 message.
            dialog.callback.setResultCode(dialog.orderCode);
            dialog.callback.setResultData(dialog.returnObject);
            Message msg = dialog.returnHandler.obtainMessage();
            msg.what = 5;
            msg.obj = dialog.callback;
            msg.sendToTarget();
        }
    }
}
