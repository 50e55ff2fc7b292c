/*
 * Catalogue of component and service keys with display labels, preset defaults and filtering.
 * COMPONENTS pairs with LABELS, and SERVICES with SERVICE_LABELS, as parallel arrays matched by
 * index. Reordering one array therefore means reordering its partner.
 */
package com.normedor.widget;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Component and shortcut catalogue, defaults, and sanitization. */
final class WidgetChoices {
    static final String[] COMPONENTS = {"clock", "weather", "search", "articles", "prayers", "memo"};
    static final String[] LABELS = {"Jam & kalender", "Cuaca", "Kolom pencarian", "Gambar & judul artikel", "Jadwal salat", "Memo"};
    static final String[] SERVICES = {"market", "writing", "jobs", "workers", "saved", "convert"};
    static final String[] SERVICE_LABELS = {"Marketplace", "Karya Tulis", "Info Pekerjaan", "Info Pekerja", "Tersimpan", "Konversi File"};

    /**
     * LinkedHashSet keeps insertion order, so every set built here iterates in the order its
     * values were given.
     */
    static Set<String> set(String... values) { return new LinkedHashSet<>(Arrays.asList(values)); }

    static Set<String> defaults(String preset) {
        if ("clock_weather".equals(preset)) return set("clock", "weather", "prayers");
        if ("clock".equals(preset)) return set("clock");
        if ("weather".equals(preset)) return set("weather");
        if ("articles".equals(preset)) return set("articles");
        if ("search".equals(preset)) return set("search");
        if ("memo".equals(preset)) return set("memo");
        if ("full".equals(preset)) return set("clock", "weather", "search", "articles", "prayers");
        // Any unrecognised preset gets clock, weather and search. This includes custom and null.
        return set("clock", "weather", "search");
    }

    /**
     * Only the full, custom and search presets get every service. Any other preset gets an empty
     * set.
     */
    static Set<String> defaultServices(String preset) { return "full".equals(preset) || "custom".equals(preset) || "search".equals(preset) ? set(SERVICES) : set(); }
    /**
     * The result follows the order of allowed, not of source, and drops unknown keys. For example,
     * source {jobs, foo, market} filtered by SERVICES gives {market, jobs}.
     */
    static Set<String> clean(Set<String> source, String[] allowed) { Set<String> result = set(); for (String value : allowed) if (source.contains(value)) result.add(value); return result; }
    /**
     * Returns -1 for an unknown kind, so callers must check the result before indexing
     * SERVICE_LABELS.
     */
    static int serviceIndex(String kind) { for (int i = 0; i < SERVICES.length; i++) if (SERVICES[i].equals(kind)) return i; return -1; }
}
