/*
 * Fills a service card's views from a fixed table. WidgetChoices.serviceIndex turns the service
 * string into a row index, and that index picks the icon, title, description, two link labels and
 * their paths. Each link gets a click intent from HomeWidget.open. An unrecognized service leaves
 * the views untouched.
 */
package com.normedor.widget;

import android.content.Context;
import android.widget.RemoteViews;

final class ServiceCards {
  /**
   * Each row is title, description, first label, first path, second label, second path, and row
   * order must match the icons array below.
   */
  static final String[][] CONTENT = {
    {"Marketplace", "Jelajahi produk dan layanan Normedor.", "Komoditas →", "/marketplace", "Jasa →", "/marketplace/jasa"},
    {"Karya Tulis", "Temukan ide, cerita, dan karya akademis.", "Ilmiah →", "/kanal/karya-tulis/ilmiah", "Nonilmiah →", "/kanal/karya-tulis/nonilmiah"},
    {"Info Pekerjaan", "Temukan peluang kerja atau bagikan lowongan.", "Lihat lowongan →", "/kanal/info-loker", "Pasang lowongan →", "/pasang-lowongan"},
    {"Info Pekerja", "Temukan talenta dan keahlian yang Anda perlukan.", "Jelajahi pekerja →", "/ruang-talenta", "Lihat website →", "/"},
    {"Tersimpan", "Buka koleksi bacaan pada akun atau browser Anda.", "Buka tersimpan →", "/?tersimpan=1#newsList", "Cari bacaan →", "/#search"},
    {"Konversi File", "Ubah dokumen atau perkecil gambar Anda.", "Buka konversi →", "/konversi-file", "Lihat website →", "/"}
  };

  static void apply(Context c, int id, RemoteViews v, String service) {
    int index = WidgetChoices.serviceIndex(service);
    // A negative index means the service is not recognized, so nothing is set.
    if (index < 0) return;
    String[] row = CONTENT[index];
    int[] icons = {
      R.drawable.nav_marketplace, R.drawable.nav_writing, R.drawable.nav_jobs,
      R.drawable.nav_workers, R.drawable.nav_saved, R.drawable.nav_convert
    };
    v.setImageViewResource(R.id.service_icon, icons[index]);
    v.setTextViewText(R.id.service_title, row[0]);
    v.setTextViewText(R.id.service_description, row[1]);
    v.setTextViewText(R.id.service_first, row[2]);
    v.setTextViewText(R.id.service_second, row[4]);
    // Request codes id * 20 + 14 and + 15 keep the two links apart for each widget; widget 3 gets
    // 74 and 75.
    v.setOnClickPendingIntent(R.id.service_first, HomeWidget.open(c, id * 20 + 14, row[3]));
    v.setOnClickPendingIntent(R.id.service_second, HomeWidget.open(c, id * 20 + 15, row[5]));
  }
}
