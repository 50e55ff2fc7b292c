/*
 * Gives each widget id its own preferences file and seeds it on first read with defaults derived
 * from the widget's provider class. components and services honour stored choices only in custom
 * mode. Every other mode recomputes its preset defaults, so stored sets are ignored there.
 */
package com.normedor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/** Typed access to stable per-widget SharedPreferences files. */
final class WidgetPreferences {
    /** Picks the default mode from the widget's provider class. */
    static String preset(Context context, int id) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
        // An id with no provider info maps to the full preset.
        String provider = info == null ? "" : info.provider.getClassName();
        if (provider.equals(CompactWidget.class.getName())) return "clock_weather";
        if (provider.equals(CustomWidget.class.getName())) return "custom";
        return "full";
    }

    static SharedPreferences read(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences("widget-" + id, Context.MODE_PRIVATE);
        String mode = prefs.getString("mode", preset(context, id));
        String safe = WidgetModes.safe(mode);
        // Seeding happens only when components is absent, so an existing file keeps its stored
        // values. apply writes to disk asynchronously, but the returned object already reflects
        // the edit in memory.
        if (!prefs.contains("components")) {
            prefs.edit().putStringSet("components", WidgetChoices.defaults(mode))
                    .putStringSet("services", WidgetChoices.defaultServices(mode))
                    .putString("mode", safe).apply();
        }
        return prefs;
    }

    static Set<String> components(SharedPreferences prefs) {
        String mode = WidgetModes.safe(prefs.getString("mode", "full"));
        // The stored custom set goes through clean, so unknown keys are dropped and catalogue
        // order is restored.
        return mode.equals("custom") ? WidgetChoices.clean(prefs.getStringSet("components", WidgetChoices.defaults(mode)), WidgetChoices.COMPONENTS) : WidgetChoices.defaults(mode);
    }

    static Set<String> services(SharedPreferences prefs) {
        String mode = WidgetModes.safe(prefs.getString("mode", "full"));
        return mode.equals("custom") ? WidgetChoices.clean(prefs.getStringSet("services", WidgetChoices.defaultServices(mode)), WidgetChoices.SERVICES) : WidgetChoices.defaultServices(mode);
    }
}
