/*
 * Draws each home-screen widget of three providers from a cached JSON snapshot and per-widget
 * preferences, and schedules background refreshes. The refresh and render steps work as a pair:
 * refresh queues a RefreshService job keyed by the widget id, and render builds RemoteViews from
 * either a fresh JSON object or the stored "cache" string. render estimates the height the chosen
 * sections need, drops weather and then the clock when the widget is too short, and wires every
 * tap target with request codes kept apart per widget. The provider callbacks re-render on update,
 * resize and the custom refresh broadcast, and clean up jobs and stored state on deletion.
 */
package com.normedor.widget;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeWidget extends AppWidgetProvider {
  /**
   * The providers whose widget ids count as ours; both redrawAll and valid walk this list.
   */
  static final Class<?>[] PROVIDERS={HomeWidget.class,CompactWidget.class,CustomWidget.class};
  /**
   * A null cache makes render read the stored snapshot, so this redraws every placed widget
   * without any network work.
   */
  static void redrawAll(Context c){for(Class<?> p:PROVIDERS)for(int id:AppWidgetManager.getInstance(c).getAppWidgetIds(new ComponentName(c,p)))render(c,id,null);}
  /**
   * An id passes only if it is non-negative, the manager still knows it, and its provider is one
   * of PROVIDERS.
   */
  static boolean valid(Context c,int id){if(id<0)return false;AppWidgetProviderInfo i=AppWidgetManager.getInstance(c).getAppWidgetInfo(id);if(i==null)return false;for(Class<?> p:PROVIDERS)if(new ComponentName(c,p).equals(i.provider))return true;return false;}
  /**
   * The job id is the widget id, so scheduling again replaces any pending job for that widget, and
   * onDeleted can cancel it by the same id.
   */
  static void refresh(Context c,int id){
    // Nothing is queued while PlayMode reports the restricted state.
    if(PlayMode.restricted(c))return;
    if(!valid(c,id))return;
    PersistableBundle b=new PersistableBundle();b.putInt("widget",id);
    JobInfo j=new JobInfo.Builder(id,new ComponentName(c,RefreshService.class)).setExtras(b).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(0).build();
    c.getSystemService(JobScheduler.class).schedule(j);
  }
  /**
   * Opens MainActivity on a path under the fixed host; the request code r keeps each widget's
   * buttons from overwriting one another's PendingIntents.
   */
  static PendingIntent open(Context c,int r,String path){return PendingIntent.getActivity(c,r,new Intent(c,MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://widget-site.example"+path)),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
  /**
   * No data URI is set here, so only the request code and the action name keep these
   * PendingIntents apart.
   */
  static PendingIntent action(Context c,int r,String a){return PendingIntent.getActivity(c,r,new Intent(c,MainActivity.class).setAction("com.normedor.widget."+a),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
  static void visible(RemoteViews v,int id,boolean shown){v.setViewVisibility(id,shown?View.VISIBLE:View.GONE);}
  /**
   * Formats an ISO-8601 instant as day/month and 24-hour time in the given zone; an empty or
   * unparsable string yields "" rather than throwing.
   */
  static String localTime(String iso,String zone){try{long ms=Instant.parse(iso).toEpochMilli();SimpleDateFormat f=new SimpleDateFormat("dd/MM HH:mm",new Locale("id","ID"));f.setTimeZone(TimeZone.getTimeZone(zone));return f.format(new Date(ms));}catch(Exception e){return "";}}
  /**
   * The order matters because matching uses contains: "heavyrain" is tested before "rain" and
   * "partlycloudy" before "cloudy", and any symbol mentioning thunder wins over both.
   */
  static String weatherLabel(String symbol){
    if(symbol.contains("thunder"))return "Hujan petir";
    if(symbol.contains("heavyrain"))return "Hujan lebat";
    if(symbol.contains("rain"))return "Hujan";
    if(symbol.contains("fog"))return "Berkabut";
    if(symbol.contains("partlycloudy"))return "Cerah berawan";
    if(symbol.contains("cloudy"))return "Berawan";
    if(symbol.contains("clearsky")||symbol.contains("fair"))return "Cerah";
    return "Prakiraan cuaca";
  }
  /**
   * A non-null cache is fresh data from a refresh, and only in that case is the article collection
   * told to reload at the end.
   */
  static void render(Context c,int id,JSONObject cache){
    // Restricted mode replaces the whole widget with the child layout and stops here.
    if(PlayMode.restricted(c)){PlayMode.childWidget(c,id,open(c,id,"/belajar-anak"));return;}
    if(!valid(c,id))return;
    SharedPreferences p=WidgetPreferences.read(c,id);
    JSONObject d;
    if(cache!=null)d=cache;else {
    // A stored snapshot that is not valid JSON degrades to an empty object, so every text falls
    // back to its default.
    try{d=new JSONObject(p.getString("cache","{}"));}catch(Exception e){d=new JSONObject();}
    }
    String mode=WidgetModes.safe(p.getString("mode","full"));
    String tz=p.getString("zone","Asia/Jakarta");
    // Compact mode uses a fixed layout; other modes pick a layout from the rotation interval,
    // which defaults to 15 minutes.
    RemoteViews v=new RemoteViews(c.getPackageName(),mode.equals("clock_weather")?R.layout.widget_compact:WidgetLayouts.forMinutes(p.getInt("minutes",15)));
    // Landscape uses the minimum height and portrait the maximum; a missing or non-positive value
    // falls back to 460.
    Bundle o=AppWidgetManager.getInstance(c).getAppWidgetOptions(id);String dim=c.getResources().getConfiguration().orientation==android.content.res.Configuration.ORIENTATION_LANDSCAPE?AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT:AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT;int h=o.getInt(dim,460);if(h<1)h=460;
    Set<String> items=WidgetPreferences.components(p),services=WidgetPreferences.services(p);
    boolean clock=items.contains("clock"),weather=items.contains("weather"),articles=items.contains("articles"),prayers=items.contains("prayers");
    // Section heights are summed and multiplied by the font scale, which is never below 1, plus 82
    // for fixed chrome. With clock, prayers and articles, no services and scale 1, that gives
    // (76+60+64)+82=282. One service in custom mode reserves 135 for its card; several reserve 54
    // for the icon row.
    boolean serviceFlow=mode.equals("custom")&&services.size()==1;float scale=Math.max(1,c.getResources().getConfiguration().fontScale);int needed=(int)(((clock||weather?76:0)+(prayers?60:0)+(items.contains("search")?36:0)+(serviceFlow?135:services.isEmpty()?0:54)+(items.contains("memo")?80:0)+(articles?64:0))*scale)+82;boolean trimmed=false;
    // Weather is dropped first. Its 76 is subtracted only when the clock is off, because a visible
    // clock keeps the shared row. With h=250 and 282 needed, weather goes, 282 stays, and the next
    // step drops the clock.
    if(!mode.equals("clock_weather")&&needed>h&&weather){weather=false;trimmed=true;if(!clock)needed-=(int)(76*scale);}
    // The clock is dropped last, and the total is not recomputed after it; compact mode never
    // trims.
    if(!mode.equals("clock_weather")&&needed>h&&clock){clock=false;trimmed=true;}
    // serviceViews is matched to WidgetChoices.SERVICES by index, so both must keep the same
    // order; a single custom service is shown as a full card instead of the icon row.
    visible(v,R.id.clock_weather_row,clock||weather);visible(v,R.id.weather_source,weather);visible(v,R.id.widget_note,!mode.equals("clock_weather"));visible(v,R.id.clock_section,clock);visible(v,R.id.search_section,items.contains("search")||!services.isEmpty());visible(v,R.id.search,items.contains("search"));visible(v,R.id.weather_section,weather);visible(v,R.id.prayer_section,prayers);visible(v,R.id.article_flipper,articles);boolean single=mode.equals("custom")&&services.size()==1;visible(v,R.id.service_section,single);visible(v,R.id.services_row,!single&&!services.isEmpty());int[] serviceViews={R.id.market,R.id.writing,R.id.jobs,R.id.workers,R.id.saved,R.id.convert};for(int i=0;i<6;i++)visible(v,serviceViews[i],services.contains(WidgetChoices.SERVICES[i]));if(single)ServiceCards.apply(c,id,v,services.iterator().next());
    v.setTextViewText(R.id.brand,"WIDGETKU");
    // Fast actions
    int baseReq=id*20;
    // Each widget owns the request-code block id*20: offsets 0–4 for the service links and 10–13
    // for the others, so widget 3 uses 60–73.
    v.setOnClickPendingIntent(R.id.brand_row,open(c,baseReq+10,"/"));
    // The clock view is told the stored zone by name, defaulting to Asia/Jakarta.
    v.setString(R.id.clock,"setTimeZone",tz);
    // "Otomatis" shows the calendar view; any other choice shows one text line, the Hijri string
    // for "Hijriah" and the Gregorian date otherwise.
    JSONObject cityObj=d.optJSONObject("city");v.setTextViewText(R.id.city,cityObj==null?"Pilih kota":cityObj.optString("name"));v.setTextViewText(R.id.date,d.optString("date","Kalender belum dimuat"));v.setTextViewText(R.id.hijri,d.optString("hijri","Hijriah (perhitungan)"));String calendar=p.getString("calendar","Otomatis");boolean auto=calendar.equals("Otomatis");visible(v,R.id.calendar,auto);visible(v,R.id.manual_date,!auto);v.setTextViewText(R.id.manual_date,d.optString(calendar.equals("Hijriah")?"hijri":"date"));
    v.setOnClickPendingIntent(R.id.settings,PendingIntent.getActivity(c,id,new Intent(c,SettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,id),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
    // The refresh tap comes back to this provider's onReceive. The per-id data URI keeps each
    // widget's broadcast PendingIntent distinct, because intent matching compares data but not
    // extras.
    v.setOnClickPendingIntent(R.id.refresh,PendingIntent.getBroadcast(c,id,new Intent(c,HomeWidget.class).setAction("com.normedor.widget.REFRESH").setData(Uri.parse("normedor-widget://refresh/"+id)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,new int[]{id}),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
    v.setOnClickPendingIntent(R.id.search,action(c,baseReq+11,"search"));v.setOnClickPendingIntent(R.id.market,action(c,baseReq+12,"market"));
    // paths is matched by index to fillIds, and the request codes run from baseReq+0 to +4.
    int[] fillIds={R.id.writing,R.id.jobs,R.id.workers,R.id.saved,R.id.convert};String[] paths={"/kanal/karya-tulis","/kanal/info-loker","/ruang-talenta","/?tersimpan=1#newsList","/konversi-file"};
    for(int i=0;i<5;i++)v.setOnClickPendingIntent(fillIds[i],open(c,baseReq+i,paths[i]));
    // Weather counts as fresh only if it is flagged available and its forecast time is within
    // three hours (10,800,000 ms) of now in either direction: two hours old passes and four fails.
    // A parse failure leaves it stale.
    JSONObject cw=d.optJSONObject("weather");boolean fresh=false;try{fresh=cw!=null&&cw.optBoolean("available")&&Math.abs(System.currentTimeMillis()-Instant.parse(cw.optString("forecastAt")).toEpochMilli())<=10800000L;}catch(Exception e){}String city=cityObj==null?"":cityObj.optString("name");
    v.setTextViewText(R.id.weather,fresh?cw.optInt("temperature")+"°C":"Cuaca");
    v.setTextViewText(R.id.weather_detail,fresh?weatherLabel(cw.optString("symbol")):"Belum tersedia");
    v.setContentDescription(R.id.weather_section,fresh?cw.optInt("temperature")+" derajat Celsius, "+weatherLabel(cw.optString("symbol"))+", "+city+". Prakiraan "+localTime(cw.optString("forecastAt"),tz):"Cuaca belum tersedia, "+city);
    v.setTextViewText(R.id.weather_source,fresh?"Prakiraan · MET Norway · CC BY 4.0 · GeoNames":"Ketuk perbarui untuk mencoba lagi.");
    v.setOnClickPendingIntent(R.id.weather_section,open(c,baseReq+13,"/"));
    // Entries that are not JSON objects are skipped, so the label and time lists stay the same
    // length.
    JSONArray prayerArray=d.optJSONArray("prayers");
    List<String> prayerLabels=new ArrayList<>();
    List<String> prayerTimes=new ArrayList<>();
    if(prayerArray!=null)for(int i=0;i<prayerArray.length();i++){JSONObject prayer=prayerArray.optJSONObject(i);if(prayer!=null){prayerLabels.add(prayer.optString("label"));prayerTimes.add(prayer.optString("time"));}}
    // PrayerCard.times returns one string per slot; "--:--" marks a slot with no time, and the
    // loop below depends on that.
    String[] times=PrayerCard.times(prayerLabels,prayerTimes);
    int[] prayerIds={R.id.prayer_time_0,R.id.prayer_time_1,R.id.prayer_time_2,R.id.prayer_time_3,R.id.prayer_time_4};
    boolean knownPrayers=false;
    // A single known slot is enough to show the calculation notice instead of the "not available"
    // hint.
    for(int i=0;i<prayerIds.length;i++){v.setTextViewText(prayerIds[i],times[i]);v.setContentDescription(prayerIds[i],PrayerCard.LABELS[i]+" "+(times[i].equals("--:--")?"belum tersedia":times[i]));if(!times[i].equals("--:--"))knownPrayers=true;}
    String prayerDate=PrayerCard.date(d.optString("prayerDate",""));
    // The date prefix and its separator are left out when PrayerCard.date returns an empty string.
    v.setTextViewText(R.id.prayers,knownPrayers?(prayerDate.isEmpty()?"":prayerDate+" · ")+"Perhitungan AlAdhan · ikuti masjid setempat":"Belum tersedia · ketuk ikon perbarui");
    v.setContentDescription(R.id.prayer_section,"Jadwal salat "+city+", "+d.optString("prayerDate","")+". Perhitungan AlAdhan metode Kemenag. Ikuti masjid setempat.");
    
    // Article collection
    JSONArray arr=d.optJSONArray("articles");Intent svc=new Intent(c,ArticleCollection.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,id).setData(Uri.parse("normedor-collection:///"+id));v.setRemoteAdapter(R.id.article_flipper,svc);
    // Template
    Intent template=new Intent(c,MainActivity.class).setAction(Intent.ACTION_VIEW);int flags=PendingIntent.FLAG_UPDATE_CURRENT;if(Build.VERSION.SDK_INT>=31)flags|=PendingIntent.FLAG_MUTABLE;v.setPendingIntentTemplate(R.id.article_flipper,PendingIntent.getActivity(c,id,template,flags));
    // The shown article depends on the time elapsed since rotationStart, the interval and the
    // article count; the count is 0 when no article array is cached.
    v.setDisplayedChild(R.id.article_flipper,SelectionRules.position(System.currentTimeMillis(),p.getLong("rotationStart",0),p.getInt("minutes",15),arr==null?0:arr.length()));
    // The note is chosen in priority order. A trim hint comes first, then a search-mode hint, then
    // the last update time. Compact mode blanks it, and more than one article replaces it with the
    // rotation interval, keeping a short trim hint. The theme is applied last, over everything set
    // before.
    visible(v,R.id.memo,items.contains("memo"));v.setTextViewText(R.id.memo,ReminderStore.summary(c));v.setOnClickPendingIntent(R.id.memo,PendingIntent.getActivity(c,0,new Intent(c,ReminderActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));String last=localTime(d.optString("updatedAt"),tz);String note=trimmed?"Perbesar widget untuk menampilkan semua pilihan.":(mode.equals("search")?"Pilih layanan atau ketuk kolom pencarian.":"Data "+(last.isEmpty()?"belum dimuat":last));if(mode.equals("clock_weather"))note="";if(articles&&arr!=null&&arr.length()>1)note="Ganti artikel setiap "+p.getInt("minutes",15)+" menit"+(trimmed?" · Perbesar widget untuk isi lengkap.":"");v.setTextViewText(R.id.widget_note,note);WidgetTheme.apply(c,id,v,p.getInt("theme",0));
    // The collection reload is requested only for fresh data, so redraws from the stored cache do
    // not refetch the article list.
    AppWidgetManager.getInstance(c).updateAppWidget(id,v);if(cache!=null)AppWidgetManager.getInstance(c).notifyAppWidgetViewDataChanged(id,R.id.article_flipper);
  }
  /**
   * Each widget is drawn from its stored snapshot at once, then a refresh job fetches new data.
   */
  @Override public void onUpdate(Context c,AppWidgetManager m,int[] ids){for(int id:ids){render(c,id,null);refresh(c,id);} }
  /**
   * A resize changes the height budget, so trimming is redone.
   */
  @Override public void onAppWidgetOptionsChanged(Context c,AppWidgetManager m,int id,Bundle o){render(c,id,null);}
  /**
   * Only the custom REFRESH action is handled after the base dispatch, and each id must still pass
   * valid before it is redrawn or queued.
   */
  @Override public void onReceive(Context c,Intent i){super.onReceive(c,i);if("com.normedor.widget.REFRESH".equals(i.getAction())){int[]ids=i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);if(ids!=null)for(int id:ids)if(valid(c,id)){render(c,id,null);refresh(c,id);}}}
  /**
   * The job is cancelled by the same id that refresh used, and the widget's stored settings and
   * logo file are removed.
   */
  @Override public void onDeleted(Context c,int[] ids){for(int id:ids){c.getSystemService(JobScheduler.class).cancel(id);c.getSharedPreferences("widget-"+id,Context.MODE_PRIVATE).edit().clear().apply();WidgetTheme.logoFile(c,id).delete();}}
}
