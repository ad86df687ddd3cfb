package mm.sms.purchasesdk;

import java.util.HashMap;

/**
 * Stand-in for the SMS purchase SDK's purchase callback: carries an order's result code and data
 * to whoever handles the result message.
 */
public class PurchaseCallback {
    private int resultCode;
    private HashMap resultData;

    public void setResultCode(int code) {
        resultCode = code;
    }

    public void setResultData(HashMap data) {
        resultData = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public HashMap getResultData() {
        return resultData;
    }
}
