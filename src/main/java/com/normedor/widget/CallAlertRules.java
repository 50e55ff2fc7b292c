package com.normedor.widget;

/** Aturan notifikasi dan layar panggilan masuk. */
final class CallAlertRules {
    static final String CHANNEL = "apochat_call_screen_v1";
    static final long RING_LIMIT_MS = 45_000L;

    private CallAlertRules() {}

    static boolean callId(String value) {
        return value != null && value.matches("[a-f0-9-]{36}");
    }

    static boolean kind(String value) {
        return CallToneRules.kind(value);
    }

    static int notificationId(String id) {
        return ("call:" + id).hashCode();
    }

    static String answerUrl(String host, String id, long enteredAt) {
        return host + "/chat?panggilan=" + enteredAt + "#panggilan=" + id + "&jawab=1";
    }

    static String title(String kind) {
        return "video".equals(kind) ? "Video call ApoChat masuk" : "Telepon ApoChat masuk";
    }

    static String eyebrow(String kind) {
        return "video".equals(kind)
                ? "APOCHAT · VIDEO CALL MASUK"
                : "APOCHAT · TELEPON MASUK";
    }

    static boolean speakerByDefault(String kind) {
        // Video memakai pengeras suara; audio tetap ke speaker telinga.
        return "video".equals(kind);
    }

    /** Full-screen mungkin bila SDK di bawah 34 atau izinnya diberikan. */
    static boolean fullScreenPossible(int sdk, boolean granted) {
        return sdk < 34 || granted;
    }
}
