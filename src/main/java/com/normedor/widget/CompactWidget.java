/*
 * Declares a widget type that adds nothing to HomeWidget and inherits all its behavior.
 */
package com.normedor.widget;

public class CompactWidget extends HomeWidget {}
