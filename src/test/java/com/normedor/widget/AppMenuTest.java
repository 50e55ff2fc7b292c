/*
 * Robolectric tests of the app menu dialog titled "Menu aplikasi". They cover reaching it from the
 * website bar, reaching it from the internal mail page through an extra on MainActivity's intent,
 * and getting no dialog on a plain launcher start. The helpers assert the next started activity's
 * class, dig a bar out of the content view, and fetch the latest dialog after checking its title.
 * Picking an item opens its page and finishes MainActivity, while cancelling finishes it without
 * starting anything.
 */
package com.normedor.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {
    static final String SITE = "https://widget-site.example";
    @Before public void setUp() { StandIns.install(); }

    /**
     * Fails unless the next started activity is of the given class; it returns that intent so it
     * can build the next screen.
     */
    static Intent next(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Returns the child at index child of the first view inside the content frame; these tests use
     * index 0 as the screen's bar.
     */
    static ViewGroup bar(Activity activity, int child) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(child);
    }

    static ShadowAlertDialog menu() {
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Menu aplikasi", menu.getTitle().toString());
        return menu;
    }

    @Test public void websiteMenuShowsAppMenuAndPickOpensPage() {
        WebsiteActivity site = Robolectric.buildActivity(WebsiteActivity.class, new Intent()).setup().get();
        // The fourth view in the website bar opens a dialog whose first item starts MainActivity.
        bar(site, 0).getChildAt(3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(site, MainActivity.class)).setup().get();
        // MainActivity built from that intent shows the menu with one entry per AppRoutes.ITEMS,
        // and entry 2 is labelled Karya Tulis followed by a newline.
        assertEquals(AppRoutes.ITEMS.length, menu().getItems().length);
        assertTrue(menu().getItems()[2].toString().startsWith("Karya Tulis\n"));
        menu().clickOnItem(2);
        // Entry 2 leads to /kanal/karya-tulis on the site, and MainActivity finishes after handing
        // off.
        assertEquals(SITE + "/kanal/karya-tulis", next(main, WebsiteActivity.class).getDataString());
        assertTrue(main.isFinishing());
    }

    @Test public void mailPageMenuOpensApoChatAndCancelFinishes() {
        String page = SITE + "/email-internal";
        ChatWebActivity mail = Robolectric.buildActivity(ChatWebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
        // Robolectric doesn't load pages, so the page-start callback is fired by hand for the mail
        // URL before the bar is used.
        shadowOf(mail.web).getWebViewClient().onPageStarted(mail.web, page, null);
        bar(mail, 0).getChildAt(0).performClick();
        Intent open = next(mail, MainActivity.class);
        // On this page the first bar view starts MainActivity with EXTRA_MENU set to true.
        assertTrue(open.getBooleanExtra(HomeRules.EXTRA_MENU, false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Entry 4 opens the site's /chat page in ChatWebActivity.
        menu().clickOnItem(4);
        assertEquals(SITE + "/chat", next(main, ChatWebActivity.class).getDataString());
        // A fresh MainActivity from the same intent shows the menu again, this time to test
        // cancelling.
        main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling runs the cancel handling posted to the main looper before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test public void launcherOpensHomePage() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // No dialog appears on a launcher start, and the site root opens straight away.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(SITE + "/", next(main, WebsiteActivity.class).getDataString());
    }
}
