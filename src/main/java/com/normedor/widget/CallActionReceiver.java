package com.normedor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Penolakan panggilan cepat tanpa membuka activity panggilan. */
public class CallActionReceiver extends BroadcastReceiver {
    static final String DECLINE = "com.normedor.widget.call.DECLINE";

    @Override public void onReceive(Context context, Intent intent) {
        if (!DECLINE.equals(intent.getAction())) return;
        String id = intent.getStringExtra("call");
        if (!CallAlertRules.callId(id)) return;
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        decline(app, id, () -> pending.finish());
    }

    /** Membungkam dering, menutup notifikasi dan layar panggilan, lalu mengirim penolakan ke server. */
    static void decline(Context context, String id, Runnable done) {
        if (!CallAlertRules.callId(id)) {
            if (done != null) done.run();
            return;
        }
        ChatRinging.silence(id);
        ChatNotices.cancelCall(context, id);
        IncomingCallActivity.dismiss(id);
        new Thread(() -> {
            try {
                ChatDevice.request(context, "reject", new JSONObject().put("id", id), true);
            } catch (Exception ignored) {
            } finally {
                if (done != null) done.run();
            }
        }, "apochat-tolak").start();
    }
}
