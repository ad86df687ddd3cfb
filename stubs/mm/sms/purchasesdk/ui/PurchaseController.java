package mm.sms.purchasesdk.ui;

import android.os.Handler;

import mm.sms.purchasesdk.OrderInfo;
import mm.sms.purchasesdk.PurchaseCallback;
import mm.sms.purchasesdk.util.Logger;
import mm.sms.purchasesdk.util.SdkGlobal;

/**
 * Stand-in for the SMS purchase SDK's purchase controller (the carrier billing service is not
 * rebuilt). It has no payment step to go back to, so a resumed order ends unpaid: the result
 * screen shows the failure and reports it through the same handlers and callback.
 */
public class PurchaseController {
    /** Result code of an order that the stand-in could not charge. */
    public static final int UNPAID = 1100;
    private static PurchaseController instance;
    private boolean purchasing;

    public static synchronized PurchaseController getInstance() {
        if (instance == null) {
            instance = new PurchaseController();
        }
        return instance;
    }

    public void endPurchase() {
        Logger.log("PurchaseController", "end purchase, open=" + purchasing);
        purchasing = false;
    }

    public void resumePurchase(Handler confirmHandler, Handler returnHandler, PurchaseCallback callback, OrderInfo order) {
        purchasing = true;
        new ResultDialog(SdkGlobal.getContext(), callback, confirmHandler, returnHandler, UNPAID, null).show();
    }

    public void onResultClosed() {
        Logger.log("PurchaseController", "result closed, open=" + purchasing);
        purchasing = false;
    }
}
