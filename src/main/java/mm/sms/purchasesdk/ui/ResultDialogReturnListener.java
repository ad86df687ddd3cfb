/*
 * Handles the title-bar control of ResultDialog: it closes the dialog, ends the purchase, and
 * reports orderCode and returnObject to returnHandler.
 */
package mm.sms.purchasesdk.ui;

import android.app.Activity;
import android.os.Message;
import android.view.View;

import mm.sms.purchasesdk.util.Logger;
import mm.sms.purchasesdk.util.SdkGlobal;

class ResultDialogReturnListener implements View.OnClickListener {
    final ResultDialog dialog;

    ResultDialogReturnListener(ResultDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // When the activity is finishing, the click is only logged, and nothing is dismissed or
        // reported.
        if (((Activity)SdkGlobal.getContext()).isFinishing()) {
            Logger.log("ResultDialog", "Activity is finished!");
        } else {
            dialog.dismiss();
            // Unlike the report path of the retry listener, this path also ends the purchase
            // before sending the result.
            PurchaseController.getInstance().endPurchase();
            dialog.callback.setResultCode(dialog.orderCode);
            dialog.callback.setResultData(dialog.returnObject);
            // Message what 5 carries the callback, with the original code and data, to the
            // caller's return handler.
            Message msg = dialog.returnHandler.obtainMessage();
            msg.what = 5;
            msg.obj = dialog.callback;
            msg.sendToTarget();
        }
    }
}
