package mm.sms.purchasesdk;

/**
 * Stand-in for the SMS purchase SDK's order record. No billing service places orders behind this
 * stand-in, so there is no current order.
 */
public class OrderInfo {
    private static OrderInfo current;

    public static OrderInfo current() {
        return current;
    }
}
