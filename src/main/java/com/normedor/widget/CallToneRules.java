package com.normedor.widget;

/** Aturan nada dering dan mode komunikasi panggilan. */
final class CallToneRules {
    static final long RING_LIMIT_MS = 45_000L;
    static final long PRAYER_DURATION_MS = 30_000L;

    static String mode(String state, boolean incoming) {
        if (!"ringing".equals(state)) return "silent";
        return incoming ? "incoming" : "ringback";
    }

    static boolean communication(String state, boolean incoming) {
        return "accepted".equals(state) || "connected".equals(state)
                || (!incoming && "ringing".equals(state));
    }

    /** Hanya jenis panggilan audio dan video yang diterima. */
    static boolean kind(String value) {
        return "audio".equals(value) || "video".equals(value);
    }
}
