package com.normedor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Silences a ringing call from its notice: the event is "call:<id>" or the call id itself. */
public class ChatSilenceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra("event");
        if (!"silence".equals(intent.getAction()) || event == null) return;
        ChatRinging.silence(event.startsWith("call:") ? event.substring(5) : event);
    }
}
