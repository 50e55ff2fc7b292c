/*
 * Picks one of five theme indices, either by clamping a stored value or by averaging the vivid
 * pixels of an image and choosing by its dominant channel.
 */
package com.normedor.widget;

final class ThemeRules {
  static final String[] NAMES = {"Hitam Emas", "Hijau Zamrud", "Biru Malam", "Merah Anggur", "Terang"};

  static int clamp(int value) { return Math.max(0, Math.min(NAMES.length - 1, value)); }

  static int fromPixels(int[] pixels) {
    long count = 0, red = 0, green = 0, blue = 0;
    for (int p : pixels) {
      int alpha = p >>> 24 & 0xff, r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
      int hi = Math.max(r, Math.max(g, b)), lo = Math.min(r, Math.min(g, b));
      // Skips mostly transparent, near-black, near-white and greyish pixels, where the channel
      // spread is under 35.
      if (alpha < 160 || hi < 45 || lo > 220 || hi - lo < 35) continue;
      red += r; green += g; blue += b; count++;
    }
    // With no usable pixel, falls back to index 4, "Terang".
    if (count == 0) return 4;
    double ar = red / (double) count, ag = green / (double) count, ab = blue / (double) count;
    // An average of (200, 100, 90) fails the blue and green checks, and 200 > 135, so it gives 3.
    if (ab > ar && ab > ag) return 2;
    if (ag > ar * 1.05 && ag > ab) return 1;
    if (ar > ag * 1.35 && ar > ab) return 3;
    return 0;
  }
}
