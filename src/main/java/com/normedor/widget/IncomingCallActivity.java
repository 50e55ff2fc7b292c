package com.normedor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Full-screen incoming call over the lock screen: answer in the chat page, or decline. */
public class IncomingCallActivity extends Activity {
    private static final Map<String, IncomingCallActivity> showing = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    String call;

    /** The call id in the data URI gives each call its own intent. */
    static Intent intent(Context context, String callId, String type, boolean answer) {
        return new Intent(context, IncomingCallActivity.class).setData(Uri.parse("normedor-call:///" + callId))
                .putExtra("call", callId).putExtra("type", type).putExtra("answer", answer)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static void dismiss(String callId) {
        IncomingCallActivity screen = callId == null ? null : showing.get(callId);
        if (screen != null) screen.runOnUiThread(screen::finish);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        call = getIntent().getStringExtra("call");
        String type = getIntent().getStringExtra("type");
        if (!CallAlertRules.callId(call) || !CallAlertRules.kind(type)) { finish(); return; }
        // A second screen for the same call (the notice's Jawab while the screen shows) closes the first.
        IncomingCallActivity earlier = showing.put(call, this);
        if (earlier != null && earlier != this) earlier.finish();
        if (getIntent().getBooleanExtra("answer", false)) { answer(); return; }
        LinearLayout page = ChatUi.page(this, CallAlertRules.title(type));
        page.addView(ChatUi.text(this, CallAlertRules.eyebrow(type), 13), 0);
        ChatUi.button(this, page, "Jawab", this::answer);
        ChatUi.button(this, page, "Tolak", () -> { CallActionReceiver.decline(getApplicationContext(), call, null); finish(); });
        handler.postDelayed(this::finish, CallAlertRules.RING_LIMIT_MS);
    }

    void answer() {
        ChatRinging.silence(call);
        ChatNotices.cancelCallNotice(this, call);
        startActivity(new Intent(this, ChatWebActivity.class)
                .setData(Uri.parse(CallAlertRules.answerUrl("https://widget-site.example", call, System.currentTimeMillis()))));
        finish();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (call != null) showing.remove(call, this);
        super.onDestroy();
    }
}
