/*
 * Handles the return button and title-bar control of ResultConfirmDialog: it resumes the current
 * order through PurchaseController with the dialog's handlers and callback, then closes the
 * dialog.
 */
package mm.sms.purchasesdk.ui;

import android.app.Activity;
import android.view.View;

import mm.sms.purchasesdk.OrderInfo;
import mm.sms.purchasesdk.report.ReportRecord;
import mm.sms.purchasesdk.util.Logger;
import mm.sms.purchasesdk.util.SdkGlobal;

class ResultConfirmReturnListener implements View.OnClickListener {

    final ResultConfirmDialog dialog;

    ResultConfirmReturnListener(ResultConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // When the activity is finishing, the click is only logged and the dialog stays open.
        if (((Activity)SdkGlobal.getContext()).isFinishing()) {
            Logger.log("ResultConfirmDialog", "Activity is finished!");
            return;
        }
        SdkGlobal.setActionType("3");
        ReportRecord.reset();
        ReportRecord.reportState = SdkGlobal.getReportState();
        // The purchase resumes with OrderInfo.current() before dismiss is called.
        PurchaseController.getInstance().resumePurchase(dialog.confirmHandler, dialog.returnHandler, dialog.callback, OrderInfo.current());
        dialog.dismiss();
    }

}
