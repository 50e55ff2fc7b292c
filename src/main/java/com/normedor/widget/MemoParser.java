package com.normedor.widget;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Arrays;

/** Rules for memo times and prayer labels shared by the reminder screen and its alarms. */
final class MemoParser {
    private MemoParser() { }

    /** True when now lies within tolerance of at, on either side. */
    static boolean timely(long at, long now, long tolerance) {
        return Math.abs(now - at) <= tolerance;
    }

    /** True for the five prayers the widget shows; Imsak and Terbit are not prayers. */
    static boolean prayer(String label) {
        return Arrays.asList(PrayerCard.LABELS).contains(label);
    }

    /** Reads a date "dd-MM-yyyy" and a time "HH:mm" in the zone as epoch milliseconds. */
    static long at(String date, String time, String zone) {
        try {
            LocalDate day = LocalDate.parse(date.trim(), DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT));
            LocalTime clock = LocalTime.parse(time.trim(), DateTimeFormatter.ofPattern("HH:mm").withResolverStyle(ResolverStyle.STRICT));
            return day.atTime(clock).atZone(ZoneId.of(zone)).toInstant().toEpochMilli();
        } catch (Exception unreadable) {
            throw new IllegalArgumentException("Tanggal atau jam tidak terbaca. Gunakan format 18-12-2026 dan 07:30.");
        }
    }
}
