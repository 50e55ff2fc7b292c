/*
 * Declares another widget type that inherits HomeWidget's behavior unchanged.
 */
package com.normedor.widget;

public class CustomWidget extends HomeWidget {}
