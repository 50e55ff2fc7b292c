/*
 * Static menu data for the app's pages.
 */
package com.normedor.widget;

/**
 * Each row holds four strings by position: group, title, description and relative path beginning
 * with "/". Rows are in display order. A group has no entry of its own; it is just the run of
 * consecutive rows with the same first string, so add a new row beside the others of its group.
 */
final class AppRoutes {
    /** Menu aplikasi: kelompok, judul, keterangan, dan jalur halaman. */
    static final String[][] ITEMS = {
            {"Baca & jelajahi", "Beranda & artikel", "Bacaan, kabar, dan perspektif terbaru", "/"},
            {"Baca & jelajahi", "Bola", "Jadwal, skor, dan informasi pertandingan", "/bola"},
            {"Baca & jelajahi", "Karya Tulis", "Jelajahi karya dan gagasan", "/kanal/karya-tulis"},
            {"Akun & komunikasi", "Email Normedor", "Masuk atau buat akun untuk seluruh layanan", "/email-internal"},
            {"Akun & komunikasi", "ApoChat", "Pesan, panggilan, dan kontak Anda", "/chat"},
            {"Belajar & alat bantu", "Belajar Anak", "Materi dan kegiatan belajar", "/belajar-anak"},
            {"Belajar & alat bantu", "Kalkulator", "Alat hitung untuk beragam kebutuhan", "/kalkulator"},
            {"Belajar & alat bantu", "Surat Resmi", "Susun surat sesuai kebutuhan", "/surat-resmi"},
            {"Belajar & alat bantu", "Konversi File", "Ubah dan siapkan dokumen", "/konversi-file"},
            {"Acara & usaha", "Undangan Digital", "Tema undangan dan pengelolaan acara", "/undangan-digital"},
            {"Acara & usaha", "Kelola", "Ruang pengelolaan sekolah dan toko", "/kelola"},
            {"Acara & usaha", "POS Profesional", "Kasir dan pengelolaan usaha", "/pos/"},
            {"Acara & usaha", "Marketplace", "Jelajahi barang dan jasa", "/marketplace"},
            {"Acara & usaha", "Info Pekerjaan", "Lowongan dan peluang kerja", "/kanal/info-loker"},
            {"Acara & usaha", "Info Pekerja", "Temukan talenta dan keahlian", "/ruang-talenta"},
            {"Acara & usaha", "Jasa Website", "Contoh website dan konsultasi proyek", "/jasa-website"},
    };

    /**
     * Only the static table is meant for use, so the constructor is private.
     */
    private AppRoutes() { }
}
