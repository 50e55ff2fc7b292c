package com.normedor.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class WidgetPlacementTest {
    @Test public void widgetPlacedThroughItsManifestProviderIsDrawn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int id = HomeScreen.place(context, HomeWidget.class);
        View drawn = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        assertEquals("WIDGETKU", ((TextView) drawn.findViewById(R.id.brand)).getText().toString());
        assertEquals("Pilih kota", ((TextView) drawn.findViewById(R.id.city)).getText().toString());
    }
}
