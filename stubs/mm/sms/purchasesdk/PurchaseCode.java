package mm.sms.purchasesdk;

/** Stand-in for the SMS purchase SDK's result codes: the text shown for a code. */
public class PurchaseCode {

    public static String getReason(int code) {
        switch (code) {
            case 1001:
            case 1214:
                return "订购请求已发送，请留意短信通知。";
            default:
                return "支付未完成（" + code + "）";
        }
    }
}
