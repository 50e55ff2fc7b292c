/*
 * Configures one home-screen widget instance, identified by the appwidget id in the launching
 * intent, using views built in code. onCreate copies saved preferences into mutable sets and
 * fields and lays out cards of controls whose listeners edit those sets. It then starts a
 * background thread that loads a catalog of cities and articles, falling back to a bundled asset;
 * on the UI thread that result fills the city spinner, draws the channel and article lists and
 * enables Save. save checks the collected state, writes or deletes the logo file, commits every
 * preference in one editor, broadcasts a refresh and finishes with RESULT_OK. A picked logo
 * arrives through onActivityResult and is decoded off the UI thread.
 */
package com.normedor.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
    /**
     * Appwidget id taken from the intent, or -1 when the extra is missing; passed to the
     * preference reader, the logo file lookup, the refresh broadcast and the result intent.
     */
    int id;
    SharedPreferences prefs;
    /**
     * Both stay null until the catalog thread delivers them; cityId, zone, drawChannels,
     * drawArticles, updateCount and save check for null, so they can run before loading ends.
     */
    JSONArray cities, articles;
    /**
     * Insertion-ordered working copies of the saved selections; listeners edit these, and save
     * copies each one into a new HashSet before writing it.
     */
    Set<String> chosenComponents = new LinkedHashSet<>();
    Set<String> chosenServices = new LinkedHashSet<>();
    /**
     * ids holds chosen article ids and channels holds chosen category names; an article counts as
     * selected when either set matches it.
     */
    Set<String> ids = new LinkedHashSet<>();
    Set<String> channels = new LinkedHashSet<>();
    /**
     * Normalised through WidgetModes.safe; "custom" adds the component card and its validation,
     * and "clock_weather" hides the article card.
     */
    String widgetMode;
    EditText search;
    /**
     * Pending logo action: picking a file sets pickedLogo and resets clearLogo, the default-logo
     * button does the reverse, and save writes the bitmap if present, otherwise deletes the stored
     * file when clearLogo is set.
     */
    boolean clearLogo;
    Spinner city, interval, theme, calendar; CheckBox auto, matchLogo; TextView status, count; LinearLayout articleBox, customBox, channelBox;
    ImageView logoPreview; Bitmap pickedLogo;
    final int ink = Color.rgb(27,55,46), muted = Color.rgb(92,109,99), green = Color.rgb(29,80,61), line = Color.rgb(217,225,218);
    /**
     * Converts dp to pixels by rounding value times density; for example, 18 dp at density 2.75 is
     * 49.5, which rounds to 50 px.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * A stroke of 0 means no outline, which the save button uses; both the radius and the 1 dp
     * border width go through dp.
     */
    GradientDrawable surface(int fill, int stroke, int radius) { GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(radius)); if (stroke != 0) g.setStroke(dp(1), stroke); return g; }
    LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Adds the text full width with wrapped height and returns it, so callers can change its
     * padding.
     */
    TextView text(LinearLayout parent, String value, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(null, Typeface.BOLD); t.setLineSpacing(dp(2), 1f); parent.addView(t, new LinearLayout.LayoutParams(-1, -2)); return t; }
    void hint(LinearLayout parent, String value) { text(parent, value, 13, muted, false).setPadding(0, dp(4), 0, dp(8)); }
    void label(LinearLayout parent, String value) { text(parent, value, 14, ink, true).setPadding(0, dp(12), 0, dp(6)); }
    /**
     * White rounded panel with a 14 dp top margin and a title; the hint line appears only for a
     * non-empty description, and callers add their controls to the returned card.
     */
    LinearLayout card(LinearLayout parent, String title, String description) { LinearLayout card = column(); card.setPadding(dp(18), dp(16), dp(18), dp(18)); card.setBackground(surface(Color.WHITE, line, 18)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(14); parent.addView(card, p); text(card, title, 19, ink, true); if (!description.isEmpty()) hint(card, description); return card; }
    /**
     * Full-width button whose action runs on each click; callers may replace its layout params
     * afterwards, as the two-button article row does.
     */
    Button button(LinearLayout parent, String value, Runnable action) { Button b = new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(green); b.setMinHeight(dp(48)); b.setPadding(dp(12), dp(8), dp(12), dp(8)); b.setBackground(surface(Color.rgb(241,246,240), line, 12)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(8); parent.addView(b, p); b.setOnClickListener(v -> action.run()); return b; }
    ArrayAdapter<String> choices(String[] values) { ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values); a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); return a; }
    /**
     * The label text doubles as the spinner's content description so screen readers announce its
     * purpose; only the spinner is returned, not the tinted shell around it.
     */
    Spinner spinner(LinearLayout parent, String value, String[] values) { label(parent, value); LinearLayout shell = new LinearLayout(this); shell.setGravity(Gravity.CENTER_VERTICAL); shell.setBackground(surface(Color.rgb(248,250,247), line, 10)); shell.setPadding(dp(4), dp(2), dp(4), dp(2)); parent.addView(shell, new LinearLayout.LayoutParams(-1, -2)); Spinner s = new Spinner(this, Spinner.MODE_DROPDOWN); s.setMinimumHeight(dp(48)); s.setAdapter(choices(values)); s.setContentDescription(value); shell.addView(s, new LinearLayout.LayoutParams(-1, -2)); return s; }
    /**
     * Single-line mode and horizontal scrolling are turned off so long article titles wrap; the
     * state is set before any listener is attached, so building a row never fires one.
     */
    CheckBox check(LinearLayout parent, String value, boolean selected) { CheckBox c = new CheckBox(this); c.setText(value); c.setTextSize(14); c.setTextColor(ink); c.setSingleLine(false); c.setHorizontallyScrolling(false); c.setMinHeight(dp(48)); c.setPadding(dp(2), dp(8), dp(2), dp(8)); c.setButtonTintList(ColorStateList.valueOf(green)); c.setChecked(selected); parent.addView(c, new LinearLayout.LayoutParams(-1, -2)); return c; }
    /**
     * Relies on status, which onCreate assigns while building the footer; the polite live region
     * makes screen readers announce each new message.
     */
    void message(String value, boolean bad) { status.setText(value); status.setTextColor(bad ? Color.rgb(158,48,35) : muted); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); }
    @Override public void onCreate(Bundle state) { super.onCreate(state);
        id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // The cancelled result is set first so that backing out, or the early finish for an
        // invalid id, leaves the widget host with RESULT_CANCELED; no UI is built for an invalid
        // id.
        setResult(RESULT_CANCELED); if (!HomeWidget.valid(this, id)) { finish(); return; }
        prefs = WidgetPreferences.read(this, id); widgetMode = WidgetModes.safe(prefs.getString("mode", "full"));
        chosenComponents.addAll(WidgetPreferences.components(prefs)); chosenServices.addAll(WidgetPreferences.services(prefs));
        // A single saved "article" string is carried into ids only when the set is empty, skipping
        // the empty value and the "__auto__" marker.
        ids.addAll(prefs.getStringSet("articles", Collections.emptySet())); channels.addAll(prefs.getStringSet("channels", Collections.emptySet())); String saved = prefs.getString("article", ""); if (ids.isEmpty() && !saved.isEmpty() && !saved.equals("__auto__")) ids.add(saved);

        LinearLayout shell = column(); shell.setBackgroundColor(Color.rgb(244,247,242));
        LinearLayout page = column(); page.setPadding(dp(20), dp(22), dp(20), dp(20));
        // The scroll view gets zero height with weight 1 so it fills the leftover space and the
        // footer added later stays pinned below it; the insets listener pads the shell so content
        // clears the system bars.
        ScrollView scrollView = new ScrollView(this); scrollView.setFillViewport(true); scrollView.setVerticalScrollBarEnabled(true); scrollView.addView(page); shell.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(shell); shell.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        text(page, "NORMEDOR", 12, Color.rgb(145,110,41), true); text(page, "Atur widget Anda", 27, ink, true).setPadding(0, dp(8), 0, dp(2)); hint(page, "Pilih tampilan, bacaan, dan pengingat untuk layar utama.");
        LinearLayout look = card(page, "Tampilan", "Sesuaikan dengan kebutuhan Anda.");
        // The mode cannot be changed here; only its label is shown, looked up by index.
        label(look, WidgetModes.LABELS[WidgetModes.index(widgetMode)]);
        hint(look, "Untuk memilih jenis lain, tekan lama layar utama → Widget → Normedor.");
        if (widgetMode.equals("custom")) {
            LinearLayout custom = card(page, "Isi widget", "Centang komponen yang ingin ditampilkan.");
            // COMPONENTS and LABELS are paired by index, and each listener captures its own key to
            // add or remove in chosenComponents.
            for (int i = 0; i < WidgetChoices.COMPONENTS.length; i++) {
                String key = WidgetChoices.COMPONENTS[i];
                check(custom, WidgetChoices.LABELS[i], chosenComponents.contains(key)).setOnCheckedChangeListener((b, on) -> { if (on) chosenComponents.add(key); else chosenComponents.remove(key); });
            }
            label(custom, "Layanan pilihan"); hint(custom, "Pilih semua untuk enam ikon, atau satu layanan untuk tampilan ringkas khusus layanan itu.");
            // The bulk buttons rewrite chosenServices, then set every checkbox tagged "service";
            // setChecked fires each box listener, which adds or removes the same key again, so the
            // set and the boxes end up in agreement.
            button(custom, "Pilih semua layanan", () -> { chosenServices.clear(); chosenServices.addAll(WidgetChoices.set(WidgetChoices.SERVICES)); for (int i = 0; i < custom.getChildCount(); i++) if (custom.getChildAt(i) instanceof CheckBox && "service".equals(custom.getChildAt(i).getTag())) ((CheckBox) custom.getChildAt(i)).setChecked(true); });
            button(custom, "Kosongkan layanan", () -> { chosenServices.clear(); for (int i = 0; i < custom.getChildCount(); i++) if (custom.getChildAt(i) instanceof CheckBox && "service".equals(custom.getChildAt(i).getTag())) ((CheckBox) custom.getChildAt(i)).setChecked(false); });
            for (int i = 0; i < WidgetChoices.SERVICES.length; i++) {
                String key = WidgetChoices.SERVICES[i]; CheckBox box = check(custom, WidgetChoices.SERVICE_LABELS[i], chosenServices.contains(key));
                // The tag is how the bulk buttons tell these boxes apart from the component boxes
                // in the same card.
                box.setTag("service");
                box.setOnCheckedChangeListener((b, on) -> { if (on) chosenServices.add(key); else chosenServices.remove(key); });
            }
        }
        // Appended to the appearance card after the mode label, since the look card was already
        // filled above.
        if (widgetMode.equals("clock_weather")) hint(look, "Ringkas memuat jam, kalender, cuaca, dan lima waktu salat dalam bingkai. Jadwal mengikuti kota pilihan. Tekan lama widget dan tarik tepinya untuk menyesuaikan ruang.");
        // The saved theme index passes through ThemeRules.clamp before it is selected.
        theme = spinner(look, "Warna tema", ThemeRules.NAMES); theme.setSelection(ThemeRules.clamp(prefs.getInt("theme", 0)));
        // Logo controls stay hidden until the toggle button below switches the panel's visibility.
        LinearLayout logoPanel = column(); logoPanel.setVisibility(View.GONE);
        button(look, "Sesuaikan logo (opsional)", () -> logoPanel.setVisibility(logoPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)).setContentDescription("Buka atau tutup pilihan logo"); look.addView(logoPanel);
        // The preview shows the stored logo for this id when WidgetTheme.logo returns one,
        // otherwise the bundled app icon.
        logoPreview = new ImageView(this); Bitmap savedLogo = WidgetTheme.logo(this, id); if (savedLogo != null) logoPreview.setImageBitmap(savedLogo); else logoPreview.setImageResource(R.drawable.app_icon); logoPreview.setContentDescription("Logo widget"); LinearLayout.LayoutParams logoSize = new LinearLayout.LayoutParams(dp(64), dp(64)); logoSize.topMargin = dp(12); logoPanel.addView(logoPreview, logoSize);
        // Starts checked; onActivityResult reads it to decide whether to pick a theme from the
        // logo's pixels.
        matchLogo = check(logoPanel, "Sesuaikan warna tema dengan logo", true);
        // Request code 44 is matched in onActivityResult; if no activity can handle the intent,
        // the exception is caught and the status line reports it.
        button(logoPanel, "Pilih logo dari HP", () -> { Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE); pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/png", "image/jpeg", "image/webp"}); try { startActivityForResult(pick, 44); } catch (Exception e) { message("Pemilih berkas tidak tersedia.", true); } });
        // Leaves the stored file alone for now; save deletes it only when the user saves.
        button(logoPanel, "Gunakan logo Normedor", () -> { pickedLogo = null; clearLogo = true; logoPreview.setImageResource(R.drawable.app_icon); });
        hint(logoPanel, "Logo Anda disimpan hanya di HP ini.");
        LinearLayout location = card(page, "Lokasi & kalender", "Kota menentukan waktu, cuaca, dan jadwal salat.");
        // Placeholder entry until the catalog thread replaces the adapter and selects the saved
        // city.
        city = spinner(location, "Kota Anda", new String[] {"Memuat kota…"});
        // The calendar is saved as its label text; reading maps "Hijriah" to 2, "Masehi" to 1 and
        // anything else to 0.
        calendar = spinner(location, "Kalender yang ditampilkan", new String[] {"Otomatis", "Masehi", "Hijriah"}); String savedCalendar = prefs.getString("calendar", "Otomatis"); calendar.setSelection(savedCalendar.equals("Hijriah") ? 2 : savedCalendar.equals("Masehi") ? 1 : 0); hint(location, "Otomatis: tanggal Masehi dan Hijriah tampil bergantian.");
        LinearLayout reader = card(page, "Artikel pilihan", "Gambar dan judul berganti sesuai waktu pilihan Anda.");
        // Hidden in clock_weather mode, but its controls are still built, because save reads
        // interval and auto in every mode.
        if (widgetMode.equals("clock_weather")) reader.setVisibility(View.GONE);
        // Position 4 is the default; the loop then selects the index whose SelectionRules.MINUTES
        // entry equals the saved minutes (15 if absent), and save looks minutes up by position, so
        // label order must follow MINUTES.
        interval = spinner(reader, "Pergantian artikel otomatis", new String[] {"Setiap 1 menit", "Setiap 2 menit", "Setiap 5 menit", "Setiap 10 menit", "Setiap 15 menit", "Setiap 30 menit", "Setiap 60 menit"}); interval.setSelection(4); for (int i = 0; i < SelectionRules.MINUTES.length; i++) if (SelectionRules.MINUTES[i] == prefs.getInt("minutes", 15)) interval.setSelection(i);
        hint(reader, "Waktu untuk berganti ke artikel berikutnya saat widget terlihat.");
        // Automatic defaults to true only when no articles and no channels were saved.
        auto = check(reader, "Gunakan pilihan beranda", prefs.getBoolean("automatic", ids.isEmpty() && channels.isEmpty())); hint(reader, "Atau pilih sendiri beberapa artikel dan kanal di bawah.");
        count = text(reader, "Memuat daftar bacaan…", 13, muted, true); count.setPadding(0, dp(4), 0, dp(4));
        // Opens at start only when there is a saved selection to show.
        customBox = column(); customBox.setVisibility(ids.isEmpty() && channels.isEmpty() ? View.GONE : View.VISIBLE);
        button(reader, "Pilih artikel atau kanal", () -> customBox.setVisibility(customBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)); reader.addView(customBox);
        // The channel list starts open when channels were saved.
        channelBox = column(); channelBox.setVisibility(channels.isEmpty() ? View.GONE : View.VISIBLE); button(customBox, "Buka / tutup daftar kanal", () -> channelBox.setVisibility(channelBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)); customBox.addView(channelBox); hint(customBox, "Memilih kanal mencakup artikel baru di kanal tersebut.");
        label(customBox, "Cari artikel"); search = new EditText(this); search.setSingleLine(true); search.setHint("Ketik judul atau nama kanal"); search.setTextSize(14); search.setTextColor(ink); search.setHintTextColor(muted); search.setPadding(dp(12), dp(10), dp(12), dp(10)); search.setMinHeight(dp(48)); search.setBackground(surface(Color.rgb(248,250,247), line, 10)); customBox.addView(search, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout articleActions = new LinearLayout(this); customBox.addView(articleActions, new LinearLayout.LayoutParams(-1, -2));
        // An empty query matches every article because contains("") is true, so "Pilih hasil" with
        // no search selects everything; it also turns automatic off. Clearing empties both sets
        // and redraws both lists but leaves the automatic box as it is.
        Button chooseMatches = button(articleActions, "Pilih hasil", () -> { if (articles != null) for (int i = 0; i < articles.length(); i++) { JSONObject item = articles.optJSONObject(i); if (matches(item)) ids.add(item.optString("id")); } auto.setChecked(false); drawArticles(); }); Button clear = button(articleActions, "Hapus pilihan", () -> { ids.clear(); channels.clear(); drawChannels(); drawArticles(); });
        // Zero width with weight 1 makes the two buttons share the row equally, with the 8 dp gap
        // split between their facing margins.
        LinearLayout.LayoutParams chooseParams = new LinearLayout.LayoutParams(0, -2, 1); chooseParams.topMargin = dp(8); chooseParams.rightMargin = dp(4); chooseMatches.setLayoutParams(chooseParams); LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(0, -2, 1); clearParams.topMargin = dp(8); clearParams.leftMargin = dp(4); clear.setLayoutParams(clearParams);
        hint(customBox, "Gulir daftar dan centang beberapa judul. Pilihan tetap tersimpan saat mencari judul lain.");
        articleBox = column(); customBox.addView(articleBox, new LinearLayout.LayoutParams(-1, -2));
        // Every text change rebuilds the filtered article list.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int i, int c, int a) {} public void onTextChanged(CharSequence s, int i, int c, int a) { drawArticles(); } public void afterTextChanged(Editable s) {} });
        // Toggling automatic only changes the summary text; the chosen ids and channels are kept.
        auto.setOnCheckedChangeListener((b, c) -> updateCount());

        LinearLayout reminders = card(page, "Pengingat", "Atur memo, alarm salat, dan berita pilihan.");
        // Passes the currently selected city's id and time zone, which are the defaults in cityId
        // and zone until the catalog has loaded.
        button(reminders, "Atur pengingat", () -> startActivity(new Intent(this, ReminderActivity.class).putExtra("city", cityId()).putExtra("zone", zone())));
        hint(reminders, "Pengingat hanya berbunyi setelah Anda mengaktifkannya.");

        // Added to the shell after the scroll view, so it stays at the bottom; status is assigned
        // here and used by message.
        LinearLayout footer = column(); footer.setPadding(dp(20), dp(8), dp(20), dp(12)); footer.setBackgroundColor(Color.WHITE); shell.addView(footer, new LinearLayout.LayoutParams(-1, -2)); status = text(footer, "Memuat pilihan…", 12, muted, false);
        // Enabled states show white text and disabled ones grey; Save stays disabled until the
        // catalog thread below finishes filling the lists.
        Button save = button(footer, "Simpan widget", this::save); save.setTextSize(16); save.setTypeface(null, Typeface.BOLD); save.setTextColor(new ColorStateList(new int[][] {{android.R.attr.state_enabled}, {}}, new int[] {Color.WHITE, Color.rgb(171,191,178)})); save.setBackground(surface(green, 0, 12)); save.setEnabled(false);

        // Falls back to the bundled city list when the catalog cannot be fetched.
        new Thread(() -> { JSONObject loaded; boolean online; try { loaded = Api.get("/api/widget-catalog"); online = true; } catch (Exception offline) { try (InputStream input = getAssets().open("widget-cities.json")) { ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] block = new byte[4096]; for (int n; (n = input.read(block)) != -1;) bytes.write(block, 0, n); loaded = new JSONObject(bytes.toString("UTF-8")); online = false; } catch (Exception local) { runOnUiThread(() -> message("Kota belum dapat dimuat. Buka kembali pengaturan.", true)); return; } } JSONObject catalog = loaded; boolean firstPartyOnline = online; runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; try { cities = catalog.getJSONArray("cities"); articles = catalog.optJSONArray("articles"); if (articles == null) articles = new JSONArray(); List<String> names = new ArrayList<>(); for (int i = 0; i < cities.length(); i++) names.add(cities.getJSONObject(i).getString("name")); city.setAdapter(choices(names.toArray(new String[0]))); for (int i = 0; i < cities.length(); i++) if (cities.optJSONObject(i).optString("id").equals(prefs.getString("city", "31.71"))) city.setSelection(i); drawChannels(); drawArticles(); save.setEnabled(true); message(firstPartyOnline ? "Tekan Simpan widget untuk menerapkan pilihan." : "Offline. Daftar artikel baru memerlukan internet.", false); } catch (Exception ready) { message("Pilihan belum dapat dimuat. Coba buka kembali.", true); } }); }, "widget-settings").start(); }

    /**
     * The selected spinner position indexes into cities; before loading, or when no entry is at
     * that position, it returns "31.71", as zone returns "Asia/Jakarta".
     */
    String cityId() { JSONObject c = cities == null ? null : cities.optJSONObject(city.getSelectedItemPosition()); return c != null ? c.optString("id", "31.71") : "31.71"; }
    String zone() { JSONObject c = cities == null ? null : cities.optJSONObject(city.getSelectedItemPosition()); return c != null ? c.optString("timeZone", "Asia/Jakarta") : "Asia/Jakarta"; }
    /**
     * The query is trimmed and lowercased with Locale.ROOT and searched in title plus a space plus
     * category; for example, "doa" matches a title "Doa Pagi", and a null item never matches.
     */
    boolean matches(JSONObject item) { String query = search.getText().toString().trim().toLowerCase(Locale.ROOT); return item != null && (item.optString("title") + " " + item.optString("category")).toLowerCase(Locale.ROOT).contains(query); }
    /**
     * An article counts once when either its id or its category is chosen; with ids {a1} and
     * channels {Kajian}, where a1 and a2 are both in Kajian, it shows 2 articles and 1 channel.
     * The channel figure is the set size, counted even when a channel has no loaded articles.
     */
    void updateCount() { if (count == null) return; int selected = 0; if (articles != null) for (int i = 0; i < articles.length(); i++) { JSONObject item = articles.optJSONObject(i); if (item == null) continue; if (ids.contains(item.optString("id")) || channels.contains(item.optString("category"))) selected++; } count.setText(auto.isChecked() ? "Artikel mengikuti pilihan beranda" : selected + " artikel dipilih · " + channels.size() + " kanal"); }
    /**
     * A TreeSet keeps the channel names sorted and free of duplicates, and empty categories are
     * skipped; toggling a channel turns automatic off and redraws the articles so their checked
     * and disabled state follows.
     */
    void drawChannels() { channelBox.removeAllViews(); if (articles == null) return; Set<String> all = new TreeSet<>(); for (int i = 0; i < articles.length(); i++) { JSONObject item = articles.optJSONObject(i); if (item != null && !item.optString("category").isEmpty()) all.add(item.optString("category")); } for (String name : all) check(channelBox, name, channels.contains(name)).setOnCheckedChangeListener((b, on) -> { if (on) channels.add(name); else channels.remove(name); auto.setChecked(false); drawArticles(); }); }
    /**
     * Articles covered by a chosen channel are shown checked and disabled, since unchecking one
     * would not remove its channel. The title is bold, and the rest (category and channel note) is
     * muted at 0.86 size. A divider follows each row, and the empty-state hint tells an empty
     * catalog apart from a search with no results.
     */
    void drawArticles() { if (articleBox == null || articles == null) return; articleBox.removeAllViews(); int visible = 0; for (int i = 0; i < articles.length(); i++) { JSONObject item = articles.optJSONObject(i); if (!matches(item)) continue; visible++; final String articleId = item.optString("id"); final String category = item.optString("category"); final String title = item.optString("title"); boolean fromChannel = channels.contains(category); CheckBox row = check(articleBox, "", ids.contains(articleId) || fromChannel); SpannableString detail = new SpannableString(title + "\n" + category + (fromChannel ? " · dari pilihan kanal" : "")); detail.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); detail.setSpan(new ForegroundColorSpan(muted), title.length(), detail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); detail.setSpan(new RelativeSizeSpan(0.86f), title.length(), detail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); row.setText(detail); row.setEnabled(!fromChannel); row.setOnCheckedChangeListener((b, on) -> { if (on) ids.add(articleId); else ids.remove(articleId); auto.setChecked(false); updateCount(); }); View divider = new View(this); divider.setBackgroundColor(line); articleBox.addView(divider, new LinearLayout.LayoutParams(-1, dp(1))); } if (visible == 0) hint(articleBox, articles.length() == 0 ? "Daftar artikel belum tersedia." : "Tidak ada judul yang cocok. Coba kata lain."); updateCount(); }
    /**
     * Checks run in order: cities are loaded, custom mode has at least one component or service,
     * and an article component has automatic on or some selection. Each failure is thrown with its
     * user message and shown by the catch at the end.
     */
    void save() { try { if (cities == null) throw new IOException("Tunggu pilihan kota selesai dimuat."); if (widgetMode.equals("custom") && chosenComponents.isEmpty() && chosenServices.isEmpty()) throw new IOException("Pilih setidaknya satu isi widget atau layanan."); if (chosenComponents.contains("articles") && !auto.isChecked() && ids.isEmpty() && channels.isEmpty()) throw new IOException("Pilih artikel, kanal, atau gunakan pilihan beranda."); if (pickedLogo != null) {
        // The logo is written to a ".tmp" sibling and renamed into place, so a failed compression
        // never leaves a partial destination file.
        File destination = WidgetTheme.logoFile(this, id), temporary = new File(destination.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            // A false return from compress is treated as a failure; the quality value does not
            // affect PNG output, which is lossless.
            if (!pickedLogo.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("Logo gagal disimpan.");
        }
        // A failed rename stops save before any preference is written.
        if (!temporary.renameTo(destination)) throw new IOException("Logo gagal disimpan.");
      } else if (clearLogo) WidgetTheme.logoFile(this, id).delete();
      // All values go through one editor with apply. rotationStart restarts at the current time,
      // "article" and "cache" are removed, and revision rises by one from its previous value,
      // which is 0 when absent.
      prefs.edit().putString("mode", widgetMode).putStringSet("components", new HashSet<>(chosenComponents)).putStringSet("services", new HashSet<>(chosenServices)).putString("city", cityId()).putString("zone", zone()).putInt("theme", theme.getSelectedItemPosition()).putStringSet("articles", new HashSet<>(ids)).putStringSet("channels", new HashSet<>(channels)).putBoolean("automatic", auto.isChecked()).putInt("minutes", SelectionRules.MINUTES[interval.getSelectedItemPosition()]).putLong("rotationStart", System.currentTimeMillis()).remove("article").putString("calendar", calendar.getSelectedItem().toString()).remove("cache").putInt("revision", prefs.getInt("revision", 0) + 1).apply();
      // The broadcast is explicit to HomeWidget with the REFRESH action and only this id;
      // RESULT_OK carries the id back to the host. Any exception keeps the activity open and shows
      // its message.
      sendBroadcast(new Intent(this, HomeWidget.class).setAction("com.normedor.widget.REFRESH").putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id})); setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)); finish(); } catch (Exception e) { message(e.getMessage(), true); }
    }
    /**
     * Only a successful result for request 44 with data is handled; decoding runs on its own
     * thread.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request != 44 || result != RESULT_OK || data == null) return; new Thread(() -> {
        try {
            // Copies a 128 by 128 pixel block from the top-left corner into an array on the
            // background thread, so theme matching on the UI thread needs no further bitmap reads.
            Bitmap loaded = LogoReader.load(this, data.getData()); int[] pixels = new int[128 * 128]; loaded.getPixels(pixels, 0, 128, 0, 0, 128, 128);
            // If the activity was destroyed meanwhile, the bitmap is recycled and dropped.
            // Otherwise it becomes the pending logo, cancels any pending reset, and sets the theme
            // from the pixels when matching is checked.
            runOnUiThread(() -> { if (isDestroyed()) { loaded.recycle(); return; } pickedLogo = loaded; clearLogo = false; logoPreview.setImageBitmap(loaded); if (matchLogo.isChecked()) theme.setSelection(ThemeRules.fromPixels(pixels)); message("Logo siap. Tekan Simpan widget.", false); });
        } catch (Exception e) { runOnUiThread(() -> message("Logo belum dapat dibuka. Pilih PNG, JPG, atau WebP.", true)); }
    }, "widget-logo").start(); }
}
