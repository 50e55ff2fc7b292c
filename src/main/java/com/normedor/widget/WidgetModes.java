/*
 * Normalizes a mode key, turning null or unknown values into "custom", and finds its position in
 * KEYS, which lines up with LABELS.
 */
package com.normedor.widget;

final class WidgetModes {
  static final String[] KEYS = {"clock_weather", "custom", "full"};
  static final String[] LABELS = {"Ringkas", "Pilihan Saya", "Lengkap"};

  static String safe(String value) {
    return "full".equals(value) || "clock_weather".equals(value) || "custom".equals(value) ? value : "custom";
  }

  static int index(String value) {
    value = safe(value);
    for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(value)) return i;
    return 2;
  }

  /**
   * Photos show in "full" and "custom" modes only.
   */
  static boolean photos(String mode) { return "full".equals(mode) || "custom".equals(mode); }
  static boolean weather(String mode) { return true; }
}
