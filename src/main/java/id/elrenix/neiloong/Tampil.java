/*
 * Builds the app's styled dialogs and lobby chat views entirely in code. Small helpers (dp, bulat,
 * papan, tekan, teks, tombol, kolom, lp) make the sized drawables, labels, buttons and fields that
 * every dialog reuses, and kartu wraps a vertical layout in a dimmed, rounded window 90% of the
 * screen wide. The public entry points input, konfirmasi, akun, chat and profilKartu post their
 * work through runOnUiThread, so they can be called from any thread; akun and profilKartu then run
 * their slow call (ap.proses or Profil.ambil) on a new thread and post the result back. The chat
 * polls the GameView's multiplayer state every 500 ms and rebuilds its rows with baris only when
 * the last message or the translation version changes; each row gets its picture from avatar,
 * which crops heads through the shared kepala cache.
 */
package id.elrenix.neiloong;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Tampil {
    /**
     * Scales by the display density and rounds to the nearest pixel by adding 0.5 before
     * truncating. For example, density 2.75 with v = 20 gives 55.5, cast to 55, and v = 1.3 gives
     * 3.575 + 0.5 = 4.075, cast to 4.
     */
    static int dp(Context c, float v) {
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The radius is given in dp and converted here. A stroke colour of 0 means no border; any
     * other value draws a fixed 2 dp border in that colour. avatar passes the view's full size as
     * the radius, which rounds the background into a circle.
     */
    static GradientDrawable bulat(Context c, int warna, float rDp, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(warna);
        d.setCornerRadius(dp(c, rDp));
        if (stroke != 0) d.setStroke(dp(c, 2), stroke);
        return d;
    }

    /**
     * The shared ARGB palette. ABU is also the disabled-state colour in tekan, so a disabled
     * button matches the grey cancel buttons.
     */
    static final int NAVY1 = 0xFF1B2A55, NAVY2 = 0xFF27407F, TEKS = 0xFF22364F;
    static final int EMAS = 0xFFFFC857, MERAH = 0xFFD83A3A, BIRU = 0xFF1E7BD8, HIJAU = 0xFF3FA535;
    static final int ABU = 0xFF6B7A90;

    // atas=true: hanya sudut atas yang membulat (bawah menempel layar); selain itu semua sudut
    static GradientDrawable papan(Context c, boolean atas) {
        // Vertical gradient from NAVY2 at the top to NAVY1 at the bottom.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{NAVY2, NAVY1});
        float r = dp(c, 24);
        // setCornerRadii takes x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left. The first four values therefore round only the two top corners when atas is
        // true.
        d.setCornerRadii(atas
                ? new float[]{r, r, r, r, 0, 0, 0, 0}
                : new float[]{r, r, r, r, r, r, r, r});
        d.setStroke(dp(c, 2), 0x55FFFFFF);
        return d;
    }

    // tombol dengan efek tekan (warna gelap saat ditekan)
    static StateListDrawable tekan(Context c, int warna, float rDp) {
        // StateListDrawable uses the first state set that matches, in the order they were added.
        // Pressed is checked before disabled, and the empty set has to be added last because it
        // matches every state.
        StateListDrawable s = new StateListDrawable();
        // Each channel is scaled by 0.78 and truncated: red 200 becomes 156, and green 100 becomes
        // 78. Color.rgb makes the result fully opaque, so any alpha in warna is dropped for the
        // pressed state.
        int gelap = Color.rgb((int) (Color.red(warna) * .78f),
                (int) (Color.green(warna) * .78f), (int) (Color.blue(warna) * .78f));
        s.addState(new int[]{android.R.attr.state_pressed}, bulat(c, gelap, rDp, 0));
        // ABU, so disabled buttons look like the grey cancel buttons.
        s.addState(new int[]{-android.R.attr.state_enabled}, bulat(c, ABU, rDp, 0));
        s.addState(new int[]{}, bulat(c, warna, rDp, 0));
        return s;
    }

    /**
     * Nearly every label in this class is built here, so its text goes through L.t before it is
     * set. The size is in sp.
     */
    static TextView teks(Context c, String s, float sp, int warna, boolean tebal) {
        TextView t = new TextView(c);
        t.setText(L.t(s));
        t.setTextSize(sp);
        t.setTextColor(warna);
        if (tebal) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Buttons are clickable TextViews whose backgrounds come from tekan with a 22 dp radius. aksi
     * may be null; the chat send button is created that way and gets its listener later.
     */
    static TextView tombol(Context c, String label, int warna, final View.OnClickListener aksi) {
        TextView b = teks(c, label, 15, 0xFFFFFFFF, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 16), dp(c, 11), dp(c, 16), dp(c, 11));
        b.setBackground(tekan(c, warna, 22));
        b.setClickable(true);
        b.setOnClickListener(aksi);
        return b;
    }

    /**
     * A maks of 0 or less means no limit. Otherwise a LengthFilter caps both typed and
     * programmatically set text at maks characters.
     */
    static EditText kolom(Context c, String hint, int tipe, int maks) {
        EditText e = new EditText(c);
        e.setHint(L.t(hint));
        e.setHintTextColor(0xFF8A97A8);
        e.setTextColor(TEKS);
        e.setTextSize(16);
        e.setSingleLine(true);
        e.setInputType(tipe);
        e.setPadding(dp(c, 14), dp(c, 11), dp(c, 14), dp(c, 11));
        e.setBackground(bulat(c, 0xFFFFFFFF, 14, 0xFFB7C6DD));
        if (maks > 0) e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maks)});
        return e;
    }

    /**
     * Callers pass -1 (MATCH_PARENT) or -2 (WRAP_CONTENT) for the sizes. The top margin is already
     * in pixels, usually from dp.
     */
    static LinearLayout.LayoutParams lp(int lebar, int tinggi, int atas) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lebar, tinggi);
        lp.topMargin = atas;
        return lp;
    }

    /**
     * The flags go on the dialog's own decor view, and every dialog here calls this right after
     * show. Any exception, such as a missing window, is swallowed so the dialog still appears.
     */
    static void imersif(Dialog d) {
        try { d.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE); }
        catch (Exception ignored) {}
    }

    /**
     * Does not show the dialog; callers keep adding children to konten and then call show
     * themselves. The transparent window background lets papan's rounded corners show, and
     * ADJUST_RESIZE lets the keyboard shrink the window. Example: a 1080 px wide screen gives a
     * 972 px dialog.
     */
    static Dialog kartu(final Activity a, LinearLayout konten) {
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = d.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setDimAmount(0.6f);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        konten.setBackground(papan(a, false));
        int p = dp(a, 20);
        konten.setPadding(p, p, p, p);
        d.setContentView(konten);
        d.getWindow().setLayout(
                (int) (a.getResources().getDisplayMetrics().widthPixels * 0.9f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return d;
    }

    /** Dialog input dengan styling aplikasi.
     *  cb.ok dipanggil di thread UI; teks yang diberikan sudah di-trim. */
    public interface Hasil { void ok(String teks); }

    public static void input(final Activity a, final String judul, final String hint,
                             final String awal, final int tipe, final int maks,
                             final String okLabel, final Hasil cb) {
        // Everything runs on the UI thread, so callers on worker threads can use this method
        // directly.
        a.runOnUiThread(new Runnable() { public void run() {
            LinearLayout isi = new LinearLayout(a);
            isi.setOrientation(LinearLayout.VERTICAL);

            isi.addView(teks(a, judul, 19, EMAS, true));

            // The field starts with awal, and select-all on focus means typing replaces the preset
            // text instead of appending to it.
            final EditText e = kolom(a, hint, tipe, maks);
            e.setText(awal);
            e.setSelectAllOnFocus(true);
            isi.addView(e, lp(-1, -2, dp(a, 12)));

            // The counter shows the current length over maks and updates on every edit; awal "abc"
            // with maks 12 starts at "3/12". It is added only when a limit exists.
            final TextView hitung = teks(a, "", 12, 0xFFB9C6FF, false);
            hitung.setGravity(Gravity.END);
            if (maks > 0) {
                hitung.setText(awal.length() + "/" + maks);
                e.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {}
                    public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
                    public void onTextChanged(CharSequence s, int i, int b, int c) {
                        hitung.setText(s.length() + "/" + maks);
                    }
                });
                isi.addView(hitung, lp(-1, -2, dp(a, 4)));
            }

            LinearLayout aksi = new LinearLayout(a);
            aksi.setOrientation(LinearLayout.HORIZONTAL);

            // The dialog is created before the buttons because the cancel and submit handlers
            // close over d. Views added to isi after this still show, because the dialog displays
            // isi itself.
            final Dialog d = kartu(a, isi);

            TextView batal = tombol(a, "BATAL", ABU, new View.OnClickListener() {
                public void onClick(View v) { d.dismiss(); }
            });
            // Shared by the OK button and the keyboard Done action. It dismisses first and then
            // passes the trimmed text, which can be an empty string; cb runs on the UI thread
            // because both triggers are UI events.
            final Runnable kirim = new Runnable() { public void run() {
                d.dismiss();
                cb.ok(e.getText().toString().trim());
            }};
            TextView ok = tombol(a, okLabel, HIJAU, new View.OnClickListener() {
                public void onClick(View v) { kirim.run(); }
            });

            // Both buttons have weight 1 and width 0, so they split the row evenly with a 10 dp
            // gap.
            LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(0, -2, 1);
            LinearLayout.LayoutParams lo = new LinearLayout.LayoutParams(0, -2, 1);
            lo.leftMargin = dp(a, 10);
            aksi.addView(batal, lb);
            aksi.addView(ok, lo);
            isi.addView(aksi, lp(-1, -2, dp(a, 14)));

            e.setImeOptions(EditorInfo.IME_ACTION_DONE);
            e.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int act, KeyEvent ev) {
                    if (act == EditorInfo.IME_ACTION_DONE) { kirim.run(); return true; }
                    return false;
                }
            });
            // Focus and SOFT_INPUT_STATE_VISIBLE are applied after show, so the keyboard opens
            // with the field active.
            d.show();
            imersif(d);
            e.requestFocus();
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }});
    }

    /** Dialog konfirmasi ya/batal dengan styling aplikasi. */
    public static void konfirmasi(final Activity a, final String judul, final String pesan,
                                  final String ya, final Runnable aksi) {
        // aksi runs only when the confirm button is tapped, after the dialog has closed; cancel
        // just dismisses.
        a.runOnUiThread(new Runnable() { public void run() {
            LinearLayout isi = new LinearLayout(a);
            isi.setOrientation(LinearLayout.VERTICAL);
            isi.addView(teks(a, judul, 19, EMAS, true));
            isi.addView(teks(a, pesan, 14.5f, 0xFFFFFFFF, false),
                    lp(-1, -2, dp(a, 10)));
            // A LinearLayout defaults to horizontal, so the two buttons sit side by side without
            // setting the orientation.
            LinearLayout aksiBar = new LinearLayout(a);
            final Dialog d = kartu(a, isi);
            TextView batal = tombol(a, "BATAL", ABU, new View.OnClickListener() {
                public void onClick(View v) { d.dismiss(); }
            });
            TextView yaBtn = tombol(a, ya, MERAH, new View.OnClickListener() {
                public void onClick(View v) { d.dismiss(); aksi.run(); }
            });
            LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(0, -2, 1);
            LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(0, -2, 1);
            ly.leftMargin = dp(a, 10);
            aksiBar.addView(batal, lb);
            aksiBar.addView(yaBtn, ly);
            isi.addView(aksiBar, lp(-1, -2, dp(a, 16)));
            d.show();
            imersif(d);
        }});
    }

    /** Proses akun: proses dijalankan di thread latar, berhasil dipanggil di thread UI. */
    public interface AkunProses {
        /**
         * Runs on the "akun-proses" thread. The dialog then reads r.ok and r.pesan from the
         * returned value on the UI thread.
         */
        Akun.Hasil proses(boolean daftar, String user, String sandi);
        /**
         * Called on the UI thread after the dialog is dismissed, with the trimmed, lowercased
         * username.
         */
        void berhasil(Akun.Hasil h, String user);
    }

    /** Dialog akun (daftar atau masuk). Proses login/daftar berjalan di thread latar
        lalu hasilnya ditampilkan di thread UI. */
    public static void akun(final Activity a, final boolean daftar,
                            final AkunProses ap) {
        a.runOnUiThread(new Runnable() { public void run() {
            LinearLayout isi = new LinearLayout(a);
            isi.setOrientation(LinearLayout.VERTICAL);

            TextView judul = teks(a, daftar ? "Buat akun baru" : "Masuk ke akun",
                    20, EMAS, true);
            isi.addView(judul);
            TextView info = teks(a, daftar
                    ? "Pilih username dan kata sandi. Akun tersimpan di HP ini untuk masuk otomatis."
                    : "Masukkan username dan kata sandi akunmu.", 13, 0xFFB9C6FF, false);
            isi.addView(info, lp(-1, -2, dp(a, 4)));

            // Usernames are capped at 12 characters, with keyboard suggestions turned off.
            final EditText eu = kolom(a, "username (huruf kecil/angka, 3-12)",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 12);
            isi.addView(eu, lp(-1, -2, dp(a, 14)));

            // The FrameLayout overlays the LIHAT toggle on the right end of the password field.
            // The 56 dp right padding below keeps typed text from running under the toggle.
            FrameLayout bungkus = new FrameLayout(a);
            final EditText ep = kolom(a, "kata sandi (minimal 4)",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 30);
            ep.setPadding(dp(a, 14), dp(a, 11), dp(a, 56), dp(a, 11));
            bungkus.addView(ep, new FrameLayout.LayoutParams(-1, -2));
            final TextView mata = teks(a, "LIHAT", 11, BIRU, true);
            mata.setPadding(dp(a, 8), dp(a, 8), dp(a, 14), dp(a, 8));
            mata.setClickable(true);
            bungkus.addView(mata, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL | Gravity.END));
            mata.setOnClickListener(new View.OnClickListener() {
                // Per-listener toggle state. It starts false, matching the field's initial
                // hidden-password type.
                boolean tampak;
                public void onClick(View v) {
                    tampak = !tampak;
                    ep.setInputType(InputType.TYPE_CLASS_TEXT | (tampak
                            ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    // Moves the cursor back to the end of the text after the input type changes,
                    // so typing continues where the user left off.
                    ep.setSelection(ep.getText().length());
                    mata.setText(L.t(tampak ? "SEMBUNYI" : "LIHAT"));
                }
            });
            isi.addView(bungkus, lp(-1, -2, dp(a, 10)));

            // Hidden until validation fails or a request starts. It reuses one view with a
            // different colour for errors and progress.
            final TextView status = teks(a, "", 13, 0xFFFFB4B4, true);
            status.setVisibility(View.GONE);
            isi.addView(status, lp(-1, -2, dp(a, 10)));

            final Dialog d = kartu(a, isi);

            final LinearLayout aksiBar = new LinearLayout(a);
            final TextView batal = tombol(a, "BATAL", ABU, new View.OnClickListener() {
                public void onClick(View v) { d.dismiss(); }
            });
            // A one-element array, because proses must reach the submit button, and that button is
            // created after proses since its click listener calls proses.
            final TextView[] kirimRef = new TextView[1];
            final Runnable proses = new Runnable() { public void run() {
                // The username is trimmed and lowercased before validation and submission; the
                // password is used exactly as typed.
                final String u = eu.getText().toString().trim().toLowerCase();
                final String pw = ep.getText().toString();
                // Akun.cekNama returns an error message or null. The password length is checked
                // only when the name passes, so one message shows at a time; for example, name
                // "ab" with password "1" shows only the name error.
                String salah = Akun.cekNama(u);
                if (salah == null && pw.length() < 4) salah = "Kata sandi minimal 4 karakter";
                if (salah != null) {
                    status.setTextColor(0xFFFFB4B4);
                    status.setText(L.t(salah));
                    status.setVisibility(View.VISIBLE);
                    return;
                }
                // Disables submit, cancel and both fields until the worker reports back, so a
                // second request can't start from the dialog's buttons.
                status.setTextColor(0xFFFFE066);
                status.setText(L.t("Sedang menghubungi server..."));
                status.setVisibility(View.VISIBLE);
                kirimRef[0].setEnabled(false);
                batal.setEnabled(false);
                eu.setEnabled(false);
                ep.setEnabled(false);
                new Thread(new Runnable() { public void run() {
                    // proses di thread latar; UI tetap responsif
                    final Akun.Hasil r = ap.proses(daftar, u, pw);
                    // On success the dialog closes before berhasil runs. On failure it shows
                    // r.pesan and re-enables every control so the user can retry.
                    a.runOnUiThread(new Runnable() { public void run() {
                        if (r.ok) {
                            d.dismiss();
                            ap.berhasil(r, u);
                        } else {
                            status.setTextColor(0xFFFFB4B4);
                            status.setText(L.t(r.pesan));
                            kirimRef[0].setEnabled(true);
                            batal.setEnabled(true);
                            eu.setEnabled(true);
                            ep.setEnabled(true);
                        }
                    }});
                }}, "akun-proses").start();
            }};
            kirimRef[0] = tombol(a, daftar ? "DAFTAR" : "MASUK", HIJAU,
                    new View.OnClickListener() { public void onClick(View v) { proses.run(); } });

            LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(0, -2, 1);
            LinearLayout.LayoutParams lo = new LinearLayout.LayoutParams(0, -2, 1);
            lo.leftMargin = dp(a, 10);
            aksiBar.addView(batal, lb);
            aksiBar.addView(kirimRef[0], lo);
            isi.addView(aksiBar, lp(-1, -2, dp(a, 14)));

            // Done on the password keyboard takes the same path as the submit button.
            ep.setImeOptions(EditorInfo.IME_ACTION_DONE);
            ep.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int act, KeyEvent ev) {
                    if (act == EditorInfo.IME_ACTION_DONE) { proses.run(); return true; }
                    return false;
                }
            });
            d.show();
            imersif(d);
            eu.requestFocus();
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }});
    }

    /**
     * Quick-chat phrases, shown as tappable chips; each tap sends the phrase through sendChat and
     * refreshes the list.
     */
    static final String[] CEPAT = {"Halo! 👋", "Ayo mulai!", "Tunggu aku", "Keren! 🔥", "Bantu aku!", "GG 🎉"};

    // cache kepala (potongan 108x108 dari sprite) per skin; slot 7 untuk sprite bawaan
    private static final android.graphics.Bitmap[] kepalaCache = new android.graphics.Bitmap[Profil.JML_SKIN + 1];
    /**
     * Records which source bitmap each cached head was cut from. A cached head is reused only
     * while the skin's bitmap is the same object, so a reloaded sprite sheet forces a fresh crop.
     */
    private static final android.graphics.Bitmap[] kepalaSheet = new android.graphics.Bitmap[Profil.JML_SKIN + 1];

    /**
     * Uses the skin's own bitmap when the index is in range and loaded, and falls back to g.nl
     * otherwise. An out-of-range skin, such as -1, uses the extra last slot. A valid skin whose
     * bitmap is not loaded yet is cached under its own slot with g.nl as the source; once the real
     * bitmap arrives, the identity check fails and the head is cropped again.
     */
    static android.graphics.Bitmap kepala(GameView g, int skin) {
        android.graphics.Bitmap sumber = (skin >= 0 && skin < Profil.JML_SKIN && g.skinBm[skin] != null)
                ? g.skinBm[skin] : g.nl;
        if (sumber == null) return null;
        int slot = (skin >= 0 && skin < Profil.JML_SKIN) ? skin : Profil.JML_SKIN;
        synchronized (kepalaCache) {
            if (kepalaSheet[slot] == sumber && kepalaCache[slot] != null)
                return kepalaCache[slot];
        }
        // The crop runs outside the lock, which guards only the cache read and write. If the sheet
        // is too small or memory runs out, it returns null and caches nothing, so the next call
        // tries again.
        android.graphics.Bitmap k;
        try {
            k = android.graphics.Bitmap.createBitmap(sumber, 26, 6, 108, 108);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
        // Both arrays are updated in one locked block, so a reader never pairs a head with the
        // wrong source sheet.
        synchronized (kepalaCache) { kepalaSheet[slot] = sumber; kepalaCache[slot] = k; }
        return k;
    }

    /**
     * The background radius equals the full size in dp, more than half the side, so the ring is a
     * circle; a warnaRing of 0 gives no ring. The outline provider clips the head image to an oval
     * of the view's current size. When kepala returns null, only the ring background shows.
     */
    static ImageView avatar(Context c, GameView g, int skin, int warnaRing, int sizeDp) {
        ImageView iv = new ImageView(c);
        int s = dp(c, sizeDp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        iv.setLayoutParams(lp);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable d = bulat(c, 0xFFFFF3C4, sizeDp, warnaRing);
        iv.setBackground(d);
        android.graphics.Bitmap k = kepala(g, skin);
        if (k != null) iv.setImageBitmap(k);
        iv.setClipToOutline(true);
        iv.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View v, Outline o) {
                o.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        return iv;
    }

    /**
     * The palette index wraps with a modulo; for example, index 9 with 8 colours gives colour 1.
     */
    static int warnaNama(GameView g, String nama) {
        return Multi.WARNA[g.multi.warnaIdx(nama) % Multi.WARNA.length];
    }

    /**
     * Lookup order is the local player's own skin, then a live peer, then a cached profile, and
     * finally skin 0.
     */
    static int skinNama(GameView g, String nama) {
        if (nama.equals(g.multi.myName)) return g.mySkin;
        Multi.Remote r = g.multi.peers.get(nama);
        if (r != null) return r.skin;
        Profil p = Profil.cache.get(nama);
        return p != null ? p.skin : 0;
    }

    public static void chat(final Activity a, final GameView g) {
        a.runOnUiThread(new Runnable() { public void run() {
            // A translucent full-screen theme, so the dark overlay and the bottom-anchored card
            // can cover the whole screen.
            final Dialog d = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
            Window w = d.getWindow();
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            FrameLayout dasar = new FrameLayout(a);
            dasar.setBackgroundColor(0x77000000);
            // Tapping the dimmed area outside the card closes the chat.
            dasar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); } });

            int tinggiL = a.getResources().getDisplayMetrics().heightPixels;

            LinearLayout kartu = new LinearLayout(a);
            kartu.setOrientation(LinearLayout.VERTICAL);
            kartu.setBackground(papan(a, true));
            // Making the card clickable lets it consume taps, so taps on the card don't fall
            // through to dasar and close the dialog.
            kartu.setClickable(true);
            int p = dp(a, 14);
            kartu.setPadding(p, p, p, p);
            // The card fills 74% of the screen height and sits at the bottom; a 2400 px tall
            // screen gives a 1776 px card.
            dasar.addView(kartu, new FrameLayout.LayoutParams(-1, (int) (tinggiL * 0.74f), Gravity.BOTTOM));

            LinearLayout header = new LinearLayout(a);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView judul = teks(a, "Chat Lobi", 19, EMAS, true);
            header.addView(judul, new LinearLayout.LayoutParams(0, -2, 1));
            final TextView jumlah = teks(a, "", 12, 0xFFFFFFFF, true);
            jumlah.setPadding(dp(a, 10), dp(a, 4), dp(a, 10), dp(a, 4));
            jumlah.setBackground(bulat(a, 0x44FFFFFF, 14, 0));
            header.addView(jumlah);
            TextView tutup = teks(a, "✕", 18, 0xFFFFFFFF, true);
            tutup.setPadding(dp(a, 14), dp(a, 4), dp(a, 4), dp(a, 4));
            tutup.setClickable(true);
            tutup.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); } });
            header.addView(tutup);
            kartu.addView(header, lp(-1, -2, 0));

            final ScrollView sv = new ScrollView(a);
            final LinearLayout daftar = new LinearLayout(a);
            daftar.setOrientation(LinearLayout.VERTICAL);
            sv.addView(daftar);
            sv.setBackground(bulat(a, 0x22000000, 16, 0));
            sv.setPadding(dp(a, 8), dp(a, 6), dp(a, 8), dp(a, 6));
            // Height 0 with weight 1 makes the message list take whatever space the header, chips
            // and input row leave.
            kartu.addView(sv, lp(-1, 0, dp(a, 10)));
            ((LinearLayout.LayoutParams) sv.getLayoutParams()).weight = 1;

            // baris chip cepat
            HorizontalScrollView hsv = new HorizontalScrollView(a);
            hsv.setHorizontalScrollBarEnabled(false);
            final LinearLayout chipBar = new LinearLayout(a);
            hsv.addView(chipBar);
            kartu.addView(hsv, lp(-1, -2, dp(a, 8)));

            LinearLayout baris = new LinearLayout(a);
            baris.setGravity(Gravity.CENTER_VERTICAL);
            final EditText e = kolom(a, "Ketik pesan...", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_CLASS_TEXT, 40);
            baris.addView(e, new LinearLayout.LayoutParams(0, -2, 1));
            TextView kirim = tombol(a, "➤", HIJAU, null);
            kirim.setTextSize(18);
            kirim.setPadding(dp(a, 16), dp(a, 9), dp(a, 16), dp(a, 9));
            LinearLayout.LayoutParams lk = new LinearLayout.LayoutParams(-2, -2);
            lk.leftMargin = dp(a, 8);
            baris.addView(kirim, lk);
            kartu.addView(baris, lp(-1, -2, dp(a, 8)));

            final Runnable segarkanDaftar = new Runnable() {
                // gambar ulang daftar hanya kalau isi chat atau versi terjemahan berubah
                int terakhirN = -1;
                String terakhirKunci = "";
                public void run() {
                    List<String[]> chat = g.multi.net.riwayat();
                    // The key combines the last message's fields 0 and 2 with Terjemah.versi. A
                    // new message changes the size or the key, and a finished translation changes
                    // the version, so either one triggers a redraw.
                    String pesanAkhir = chat.isEmpty() ? ""
                            : chat.get(chat.size() - 1)[0] + chat.get(chat.size() - 1)[2];
                    // The player count is refreshed on every call, even when the list is
                    // unchanged. It shows the larger of the two counts.
                    jumlah.setText(L.t(
                            Math.max(g.multi.jumlahPemain(), g.multi.net.jumlah()) + " pemain"));
                    String kunci = pesanAkhir + "|" + Terjemah.versi;
                    if (chat.size() == terakhirN
                            && kunci.equals(terakhirKunci)) return;
                    terakhirN = chat.size();
                    terakhirKunci = kunci;
                    // Checks whether the view is within 60 dp of the bottom before the rebuild.
                    // For example, content bottom 2000, scroll 1200 and height 700 leave 100 px,
                    // and 60 dp at density 2.75 is 165, so it auto-scrolls. A user reading older
                    // messages further up is not yanked down.
                    boolean diBawah = (sv.getChildAt(0).getBottom()
                            - (sv.getScrollY() + sv.getHeight())) < dp(a, 60);
                    daftar.removeAllViews();
                    if (chat.isEmpty()) {
                        TextView kosong = teks(a,
                                "Belum ada chat.\nJadilah yang pertama menyapa!", 13.5f, 0xFFB9C6FF, false);
                        kosong.setGravity(Gravity.CENTER);
                        daftar.addView(kosong, lp(-1, -2, dp(a, 40)));
                    }
                    for (String[] m : chat) daftar.addView(baris(a, g, m));
                    // The scroll is posted so it runs after the new rows are laid out. It also
                    // fires when there is at most one message.
                    if (diBawah || terakhirN <= 1) sv.post(new Runnable() { public void run() {
                        sv.fullScroll(View.FOCUS_DOWN); } });
                }
            };
            // Blank input is ignored. After sending, the field is cleared and the list is redrawn
            // at once instead of waiting for the next 500 ms poll.
            final Runnable kirimPesan = new Runnable() { public void run() {
                String s = e.getText().toString().trim();
                if (s.length() == 0) return;
                g.sendChat(s);
                e.setText("");
                segarkanDaftar.run();
            }};
            kirim.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { kirimPesan.run(); } });
            e.setImeOptions(EditorInfo.IME_ACTION_SEND);
            e.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int act, KeyEvent ev) {
                    if (act == EditorInfo.IME_ACTION_SEND) { kirimPesan.run(); return true; }
                    return false;
                }
            });
            for (final String cp : CEPAT) {
                TextView ch = teks(a, cp, 13, 0xFFFFFFFF, true);
                ch.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
                ch.setBackground(bulat(a, 0x55FFFFFF, 16, 0));
                ch.setClickable(true);
                ch.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    g.sendChat(L.t(cp));
                    segarkanDaftar.run();
                }});
                LinearLayout.LayoutParams lc = new LinearLayout.LayoutParams(-2, -2);
                lc.rightMargin = dp(a, 6);
                chipBar.addView(ch, lc);
            }

            // Polls on the main looper, so the refresh can touch views directly.
            final Handler h = new Handler(android.os.Looper.getMainLooper());
            final Runnable o = new Runnable() { public void run() {
                // Stops rescheduling once the dialog is gone. It also closes the chat when the
                // connection is down and there is no history to show.
                if (!d.isShowing()) return;
                if (!g.multi.net.connected && g.multi.net.riwayat().isEmpty()) { d.dismiss(); return; }
                segarkanDaftar.run();
                h.postDelayed(this, 500);
            }};
            d.setContentView(dasar);
            // The window must fill the screen so the card can anchor to the bottom and the overlay
            // can cover everything.
            d.getWindow().setLayout(-1, -1);
            // Fills the list once before showing, so the dialog never opens empty while waiting
            // for the first poll.
            segarkanDaftar.run();
            d.show();
            imersif(d);
            h.postDelayed(o, 500);
            // Drops any pending poll when the dialog closes, so no refresh outlives the view.
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface di) { h.removeCallbacksAndMessages(null); }
            });
        }});
    }

    /**
     * Each m holds the time in epoch milliseconds as text in m[0], the sender in m[1] and the
     * message in m[2].
     */
    static View baris(final Activity a, final GameView g, String[] m) {
        final String nama = m[1];
        final boolean saya = nama.equals(g.multi.myName);
        int warna = warnaNama(g, nama);

        if (!saya) g.ui.muatProfil(nama); // muat profil pemain lain

        LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(saya ? Gravity.END : Gravity.START);
        b.setLayoutParams(lp(-1, -2, dp(a, 6)));

        ImageView av = avatar(a, g, skinNama(g, nama), warna, 38);
        av.setClickable(true);
        av.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { profilKartu(a, g, nama); }
        });

        LinearLayout kolomTeks = new LinearLayout(a);
        kolomTeks.setOrientation(LinearLayout.VERTICAL);

        LinearLayout atas = new LinearLayout(a);
        atas.setGravity(Gravity.CENTER_VERTICAL);
        // The local player is labelled "Anda". Other names use their palette colour lightened by
        // lebihTerang, or white when that colour is 0.
        TextView tNama = teks(a, saya ? "Anda" : nama, 12, warna == 0 ? 0xFFFFFFFF : lebihTerang(warna), true);
        String waktu = "";
        // Formats the time as HH:mm in the default locale. If m[0] is not a number, the time stays
        // empty.
        try { waktu = new SimpleDateFormat("HH:mm",
                Locale.getDefault()).format(new Date(Long.parseLong(m[0]))); } catch (Exception ignored) {}
        TextView tWaktu = teks(a, waktu, 10.5f, 0xFF9FB3FF, false);
        tWaktu.setPadding(dp(a, 6), 0, 0, 0);
        atas.addView(tNama);
        atas.addView(tWaktu);

        final String asli = m[2];
        // Own messages are never translated. For others, a non-null Terjemah.lokal result replaces
        // the original text in the bubble.
        String hasilT = saya ? null : Terjemah.lokal(asli);

        // Caps the bubble text at 62% of the screen width; 1080 px gives 669 px.
        int maksLebar = (int) (a.getResources().getDisplayMetrics().widthPixels * 0.62f);
        LinearLayout gel = new LinearLayout(a);
        gel.setOrientation(LinearLayout.VERTICAL);
        gel.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
        gel.setBackground(bulat(a, saya ? 0xFFFFE9A8 : 0xFFFFFFFF, 16, 0));

        TextView tIsi = teks(a, hasilT != null ? hasilT : asli, 14.5f, 0xFF22364F, false);
        tIsi.setMaxWidth(maksLebar);
        gel.addView(tIsi);

        if (!saya) {
            // The divider and status line appear only for other players' messages that have no
            // local translation yet.
            if (hasilT == null) {
                View pemisah = new View(a);
                pemisah.setBackgroundColor(0x33000000);
                gel.addView(pemisah, lp(-1, Math.max(1, dp(a, 1)), dp(a, 6)));
                int st = Terjemah.status(asli);
                // Any status other than MEMUAT, SAMA and TIDAK shows the request label.
                String label = st == Terjemah.MEMUAT ? "Menerjemahkan..."
                        : st == Terjemah.SAMA ? "Sudah dalam bahasa Anda"
                        : st == Terjemah.TIDAK ? "Tidak bisa diterjemahkan" : "🌐 Terjemahkan";
                // Only BELUM is bold and blue; SELESAI uses the larger 13.5 sp size.
                TextView tTrans = teks(a, label, st == Terjemah.SELESAI ? 13.5f : 12,
                        st == Terjemah.BELUM ? 0xFF1F6FD0 : 0xFF778899, st == Terjemah.BELUM);
                // When a SELESAI translation exists, its text replaces the status label, shown in
                // a darker blue.
                if (st == Terjemah.SELESAI && Terjemah.hasil(asli) != null) {
                    tTrans.setText(Terjemah.hasil(asli));
                    tTrans.setTextColor(0xFF1F5E9E);
                }
                tTrans.setMaxWidth(maksLebar);
                tTrans.setPadding(0, dp(a, 6), 0, 0);
                // Only status BELUM makes the label tappable to request a translation.
                if (st == Terjemah.BELUM) {
                    tTrans.setClickable(true);
                    tTrans.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) { Terjemah.minta(asli); }
                    });
                }
                gel.addView(tTrans);
            }
        }

        kolomTeks.addView(atas, new LinearLayout.LayoutParams(-2, -2));
        kolomTeks.addView(gel, lp(-2, -2, dp(a, 2)));

        LinearLayout.LayoutParams lAv = new LinearLayout.LayoutParams(dp(a, 38), dp(a, 38));
        // Own messages put the text first and the avatar last and align the row to the right.
        // Everyone else's rows put the avatar on the left.
        if (saya) {
            LinearLayout.LayoutParams lt = new LinearLayout.LayoutParams(-2, -2);
            lt.rightMargin = dp(a, 8);
            atas.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            b.addView(kolomTeks, lt);
            b.addView(av, lAv);
        } else {
            lAv.rightMargin = dp(a, 8);
            b.addView(av, lAv);
            b.addView(kolomTeks, new LinearLayout.LayoutParams(-2, -2));
        }
        return b;
    }

    /**
     * Adds 60 to each channel and clamps at 255, so red 230 becomes 255 and green 100 becomes 160.
     * The result is fully opaque.
     */
    static int lebihTerang(int w) {
        return Color.rgb(Math.min(255, Color.red(w) + 60),
                Math.min(255, Color.green(w) + 60), Math.min(255, Color.blue(w) + 60));
    }

    /** Kartu detail pemain: avatar besar + statistik (dimuat di thread latar kalau belum ada). */
    public static void profilKartu(final Activity a, final GameView g, final String nama) {
        a.runOnUiThread(new Runnable() { public void run() {
            final LinearLayout isi = new LinearLayout(a);
            isi.setOrientation(LinearLayout.VERTICAL);
            isi.setGravity(Gravity.CENTER_HORIZONTAL);
            final Dialog d = kartu(a, isi);
            // Counts as the player's own profile when the name matches either the multiplayer name
            // or the account user.
            final boolean punyaSaya = nama.equals(g.multi.myName)
                    || nama.equals(g.ui.accUser);
            // One-element arrays let the loader thread hand its result to the gambar runnable,
            // which reads both arrays each time it redraws.
            final Profil[] pf = new Profil[1];
            pf[0] = punyaSaya ? g.ui.profilSaya() : Profil.cache.get(nama);
            // selesai separates "still loading" from "no profile". It starts true only when a
            // profile is already at hand.
            final boolean[] selesai = new boolean[]{pf[0] != null};
            // Rebuilds all of isi from the current state. It runs once before show and again when
            // the background load finishes.
            final Runnable gambar = new Runnable() { public void run() {
                isi.removeAllViews();
                Profil p = pf[0];
                // Without a profile, the skin and ring colour fall back to what the live session
                // knows about the player.
                int skin = p != null ? p.skin : skinNama(g, nama);
                int warna = p != null ? Multi.WARNA[p.warna % Multi.WARNA.length]
                        : warnaNama(g, nama);
                ImageView av = avatar(a, g, skin, warna, 96);
                isi.addView(av, new LinearLayout.LayoutParams(dp(a, 96), dp(a, 96)));

                TextView tNama = teks(a, nama, 22, 0xFFFFFFFF, true);
                tNama.setGravity(Gravity.CENTER);
                isi.addView(tNama, lp(-2, -2, dp(a, 10)));

                // The admin badge shows only when the name matches adminName and the session is in
                // the lobby or active.
                String peran = nama.equals(g.multi.adminName)
                        && (g.multi.lobby | g.multi.active) ? "Admin dunia" : "";
                if (peran.length() > 0) {
                    TextView tAdm = teks(a, peran, 11.5f, NAVY1, true);
                    tAdm.setPadding(dp(a, 10), dp(a, 3), dp(a, 10), dp(a, 3));
                    tAdm.setBackground(bulat(a, EMAS, 12, 0));
                    isi.addView(tAdm, lp(-2, -2, dp(a, 6)));
                }

                if (p == null) {
                    TextView tk = teks(a, selesai[0]
                            ? "Pemain ini belum membuat profil." : "Memuat profil...",
                            13.5f, 0xFFB9C6FF, false);
                    isi.addView(tk, lp(-2, -2, dp(a, 10)));
                } else {
                    if (p.bio.length() > 0) {
                        TextView tBio = teks(a, "“" + p.bio + "”", 14.5f, 0xFFFFFFFF, false);
                        tBio.setGravity(Gravity.CENTER);
                        tBio.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                        isi.addView(tBio, lp(-2, -2, dp(a, 10)));
                    }
                    LinearLayout statBar = new LinearLayout(a);
                    statBar.setGravity(Gravity.CENTER);
                    statBar.addView(statKecil(a, "Skor terbaik", String.valueOf(p.skor)));
                    // Join dates use the L.loc() locale, for example "3 Mar 2024" style; a value
                    // of 0 or less shows "-".
                    String bergabung = p.bergabung > 0 ? new SimpleDateFormat("d MMM yyyy",
                            L.loc()).format(new Date(p.bergabung)) : "-";
                    statBar.addView(statKecil(a, "Bergabung", bergabung));
                    isi.addView(statBar, lp(-2, -2, dp(a, 12)));
                }

                LinearLayout tombolBar = new LinearLayout(a);
                tombolBar.setGravity(Gravity.CENTER);
                // The edit button appears only for the player's own profile, and then the close
                // button gets a 10 dp left margin.
                if (punyaSaya) {
                    TextView ubah = tombol(a, "UBAH PROFIL", BIRU, new View.OnClickListener() {
                        public void onClick(View v) { d.dismiss(); g.ui.bukaProfil(); }
                    });
                    tombolBar.addView(ubah, new LinearLayout.LayoutParams(0, -2, 1));
                }
                TextView tutup = tombol(a, "TUTUP", ABU, new View.OnClickListener() {
                    public void onClick(View v) { d.dismiss(); }
                });
                LinearLayout.LayoutParams lt = new LinearLayout.LayoutParams(0, -2, 1);
                if (punyaSaya) lt.leftMargin = dp(a, 10);
                tombolBar.addView(tutup, lt);
                isi.addView(tombolBar, lp(-1, -2, dp(a, 16)));
            }};
            gambar.run();
            d.show();
            imersif(d);
            // Fetches only when nothing was cached and the profile is someone else's. The result
            // is applied on the UI thread through gambar.
            if (pf[0] == null && !punyaSaya) {
                new Thread(new Runnable() { public void run() {
                    Profil p = null;
                    // A failed fetch is treated like a missing profile: pf stays null with selesai
                    // true, so the card reads "Pemain ini belum membuat profil."
                    try { p = Profil.ambil(nama); } catch (Exception ignored) {}
                    final Profil hasil = p;
                    a.runOnUiThread(new Runnable() { public void run() {
                        // If the card was closed before the fetch finished, the result is
                        // discarded.
                        if (!d.isShowing()) return;
                        pf[0] = hasil;
                        selesai[0] = true;
                        gambar.run();
                    }});
                }}, "profil-kartu").start();
            }
        }});
    }

    /**
     * Shows the value above its label, with 4 dp left and right margins.
     */
    static View statKecil(Context c, String label, String nilai) {
        // The margins are set on the box's own layout params, so statBar.addView without params
        // keeps them.
        LinearLayout kotak = new LinearLayout(c);
        kotak.setOrientation(LinearLayout.VERTICAL);
        kotak.setGravity(Gravity.CENTER);
        kotak.setPadding(dp(c, 14), dp(c, 6), dp(c, 14), dp(c, 6));
        kotak.setBackground(bulat(c, 0x33FFFFFF, 14, 0));
        TextView tNilai = teks(c, nilai, 16, EMAS, true);
        tNilai.setGravity(Gravity.CENTER);
        TextView tLabel = teks(c, label, 10.5f, 0xFFB9C6FF, false);
        tLabel.setGravity(Gravity.CENTER);
        kotak.addView(tNilai);
        kotak.addView(tLabel);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = dp(c, 4);
        lp.rightMargin = dp(c, 4);
        kotak.setLayoutParams(lp);
        return kotak;
    }
}
