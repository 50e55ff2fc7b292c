/*
 * Maps a minutes setting, normalized by SelectionRules.minutes, to its layout; values other than
 * 1, 2, 5, 10, 30 or 60 use the default layout.
 */
package com.normedor.widget;

final class WidgetLayouts {
  static int forMinutes(int value) {
    switch (SelectionRules.minutes(value)) {
      case 1: return R.layout.widget_m1;
      case 2: return R.layout.widget_m2;
      case 5: return R.layout.widget_m5;
      case 10: return R.layout.widget_m10;
      case 30: return R.layout.widget_m30;
      case 60: return R.layout.widget_m60;
      default: return R.layout.widget;
    }
  }
}
