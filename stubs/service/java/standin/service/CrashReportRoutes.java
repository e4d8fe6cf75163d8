/*
 * Stand-in for the crash-report service that MyPlatform.sendLog (pfOperate 5) sends the phone
 * info and log to (cyhd_crash_report_url). Not project code: a route of ServiceStandIn that keeps
 * the last report in memory for tests (lastReport()).
 */
package standin.service;

import java.util.Map;

public class CrashReportRoutes {
    public static final String PATH = "/fire-ams/report/client/crash";

    private static String lastReport;

    static void register() {
        ServiceStandIn.registerUnsigned(PATH, new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) {
                lastReport = text(p);
                return "received";
            }
        });
    }

    /**
     * The report as sent: the raw body, or, when the sender labelled it a form (the JDK's
     * HttpURLConnection does so by default), its "key=value" parts put back together.
     */
    private static String text(Map<String, String> p) {
        if (p.containsKey(ServiceStandIn.BODY)) {
            return p.get(ServiceStandIn.BODY);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** The text of the last report received, null before any. */
    public static String lastReport() {
        synchronized (ServiceStandIn.LOCK) {
            return lastReport;
        }
    }
}
