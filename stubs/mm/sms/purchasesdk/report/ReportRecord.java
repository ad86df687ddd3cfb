package mm.sms.purchasesdk.report;

/** Stand-in for the SMS purchase SDK's usage report: holds the state to report after a reset. */
public class ReportRecord {
    public static String reportState;

    public static void reset() {
        reportState = null;
    }
}
