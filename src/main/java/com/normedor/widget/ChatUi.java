package com.normedor.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shared building blocks for the screens that are built in code. */
final class ChatUi {
    private ChatUi() { }

    /** Sets a scrolling page with a heading and returns the column that holds its content. */
    static LinearLayout page(Activity activity, String title) {
        activity.setTitle(title);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);
        TextView heading = text(activity, title, 22);
        heading.setTypeface(null, Typeface.BOLD);
        column.addView(heading);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFitsSystemWindows(true);
        scroll.addView(column);
        activity.setContentView(scroll);
        return column;
    }

    static TextView text(Context context, String value, int sp) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setPadding(0, 8, 0, 8);
        return view;
    }

    static Button button(Activity activity, LinearLayout parent, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    /** Shows the message in a dialog; nothing is shown once the activity is finishing. */
    static void error(Activity activity, String message) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Tutup", null).show();
    }
}
