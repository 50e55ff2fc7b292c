/*
 * Picks a start URL: the admin path first, null for a child or a missing scope, otherwise the base
 * root.
 */
package com.normedor.widget;

final class HomeRules {
  static final String EXTRA_MENU="com.normedor.widget.extra.MENU";
  private HomeRules() {}
  static String startUrl(String base, boolean admin, boolean child, boolean missingScope) {
    return admin ? base + "/admin" : child || missingScope ? null : base + "/";
  }
}
