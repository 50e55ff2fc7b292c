package com.normedor.widget;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The widget's five prayer slots, in the order and with the labels the server uses. */
final class PrayerCard {
    static final String[] LABELS = {"Subuh", "Zuhur", "Asar", "Magrib", "Isya"};

    private PrayerCard() { }

    /** One time per slot of LABELS from parallel label and time lists; "--:--" where none. */
    static String[] times(List<String> labels, List<String> times) {
        String[] slots = new String[LABELS.length];
        Arrays.fill(slots, "--:--");
        for (int i = 0; i < labels.size() && i < times.size(); i++) {
            int slot = Arrays.asList(LABELS).indexOf(labels.get(i));
            if (slot >= 0 && !times.get(i).isEmpty()) slots[slot] = times.get(i);
        }
        return slots;
    }

    /** "18-12-2026" becomes "18 Des 2026"; an empty or unreadable value gives "". */
    static String date(String prayerDate) {
        try {
            return LocalDate.parse(prayerDate, DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT))
                    .format(DateTimeFormatter.ofPattern("d MMM yyyy", new Locale("id", "ID")));
        } catch (Exception ignored) {
            return "";
        }
    }
}
