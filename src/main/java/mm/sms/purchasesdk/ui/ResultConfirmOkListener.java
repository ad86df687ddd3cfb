/*
 * Handles the confirm button of ResultConfirmDialog: it closes the dialog, ends the purchase,
 * resets the report record, and sends result code 1201 to the caller through returnHandler.
 */
package mm.sms.purchasesdk.ui;

import android.os.Message;
import android.view.View;

import mm.sms.purchasesdk.report.ReportRecord;
import mm.sms.purchasesdk.util.SdkGlobal;

class ResultConfirmOkListener implements View.OnClickListener {

    final ResultConfirmDialog dialog;

    ResultConfirmOkListener(ResultConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // The purchase is ended before the result message is posted.
        PurchaseController.getInstance().endPurchase();
        SdkGlobal.setActionType("2");
        ReportRecord.reset();
        ReportRecord.reportState = SdkGlobal.getReportState();
        dialog.callback.setResultCode(1201);
        dialog.callback.setResultData(null);
        // Message what 5 carries the callback as obj, with code 1201 and null data already set on
        // it.
        Message msg = dialog.returnHandler.obtainMessage();
        msg.what = 5;
        msg.obj = dialog.callback;
        msg.sendToTarget();
    }

}
