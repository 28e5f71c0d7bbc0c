package id.elrenix.neiloong;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Layar UI permainan dan tata letaknya.
 *
 * Memakai sistem tombol bersama Btn. Ukuran komponen memakai dp().
 * Teks dipangkas memakai fit() agar tidak melampaui batas komponen.
 */
public class GameUi {

	static class Btn {
		final RectF r = new RectF();
		String id;
		String label;
		boolean enabled = true;
	}

	final GameView g;
	// Tombol yang sedang ditekan, untuk efek tekan
	Btn press;

	// =========================================================
	// DUNIA ONLINE
	// =========================================================

	int page;
	int tab;

	volatile boolean dunAuto;

	volatile boolean dunBusy;
	long dunTerakhir;

	volatile String dunStatus = "";
	final ArrayList<Dunia.W> dunSaya = new ArrayList<>();
	final ArrayList<Dunia.W> dunLain = new ArrayList<>();
	final HashMap<String, Integer> dunOnline = new HashMap<>();
	/** Peta kode dunia -> "B" jika sedang bermain, selain itu di lobi. */
	final HashMap<String, String> dunMain = new HashMap<>();

	// =========================================================
	// AKUN
	// =========================================================

	volatile boolean accBusy;
	String accUser = "";
	String accStatus = "";

	/** Cache kepala per skin agar Tampil tidak dipanggil setiap frame. */
	final java.util.HashMap<Integer, Bitmap> kepalaCache = new java.util.HashMap<>();

	// =========================================================

	void drawOnline(Canvas c) {
		float w = g.W;
		float h = g.H;

		// With no user, nothing is drawn and the screen switches to 9.
		if (accUser.length() == 0) {
			go(9);
			return;
		}

		bgDay(c);

		// Perbarui otomatis tiap ~4 detik saat di layar ini.
		if (!dunBusy && !dunAuto && System.currentTimeMillis() - dunTerakhir > 4000L) {
			// This runs inside the draw pass, so it fires on the first frame more than 4000 ms
			// after dunTerakhir.
			refreshWorlds(true);
		}

		title(c, "DUNIA", 0.10f * h, 0.15f * w);

		String status;
		// The busy text takes priority over both status messages, and accStatus is shown before
		// dunStatus.
		boolean dunSedang = accBusy || dunBusy;
		if (dunSedang) {
			status = "Sedang menghubungi server...";
		} else if (accStatus.length() > 0) {
			status = accStatus;
		} else if (dunStatus.length() > 0) {
			status = dunStatus;
		} else {
			status = tab == 0 ? "Pilih dunia atau buat dunia baru" : "Pilih dunia atau gabung dunia acak";
		}
		// Pangkas teks panjang agar tidak pernah melampaui lebar komponennya.
		status = fit(status, dp(13), w * 0.9f);
		// Saat menunggu server, teks berwarna oranye tanpa garis tepi.
		outlined(c, status, w / 2f, h * 0.155f, dp(13), dunSedang ? 0xFFB36200 : 0xFFFFFFFF, dunSedang ? 0x00FFFFFF : 0xFF1F5E9E, Paint.Align.CENTER);

		// Dua tab: dunia sendiri di kiri, dunia online yang lain di kanan.
		float tbH = Math.min(0.07f * h, dp(56)) * 0.8f;
		float tbY = h * 0.225f;
		button(c, "tab0", "DUNIA SAYA", w * 0.28f, tbY, w * 0.42f, tbH, tab == 0 ? 0 : 4, true);
		button(c, "tab1", "DUNIA LAIN", w * 0.72f, tbY, w * 0.42f, tbH, tab == 1 ? 2 : 4, true);

		ArrayList<Dunia.W> daftar = tab == 0 ? dunSaya : dunLain;
		float lc = w * 0.5f;
		float ly0 = tbY + tbH + dp(12);
		float lh = Math.min(0.07f * h, dp(56));
		int maks;
		// Daftar dibaca di bawah kunci dunSaya.
		synchronized (dunSaya) {
			// The dunLain list, dunOnline and dunMain are also read under the dunSaya lock, not
			// under a lock of their own.
			boolean kosong = daftar.size() == 0;
			// Page count is a ceiling division by 3, and never below 1, so an empty list still has
			// page 0. For example, 7 worlds give (7+2)/3 = 3 pages.
			maks = Math.max(1, (daftar.size() + 2) / 3);
			// Pulls the page back when the list has shrunk since the last frame, for example after
			// a refresh.
			if (page >= maks) page = maks - 1;
			if (kosong) {
				String msg = tab == 0 ? "Belum ada dunia. Buat dunia barumu!" : "Belum ada dunia aktif dari pemain lain";
				outlined(c, msg, lc, ly0 + lh * 0.9f, dp(13.5f), 0xFFFFFFFF, 0xFF1F5E9E, Paint.Align.CENTER);
			}
			// Tiap halaman tampil 3 kartu dunia.
			int awal = page * 3, sisa = daftar.size() - awal, per = Math.min(3, Math.max(0, sisa));
			// With 7 worlds on page 2, awal is 6 and per is 1. The max(0, …) keeps per at 0 if
			// awal ever passes the list size.
			for (int i = 0; i < per; i++) {
			    // Button ids carry the absolute list index di rather than the row i, so each id
			    // still names the same list position on every page.
			    int di = awal + i;
				Dunia.W dw = daftar.get(di);
				Integer onl = dunOnline.get(dw.id);
				boolean online = onl != null;
				// Rows are spaced 0.95 × lh apart. Row 2 sits 1.9 × lh below ly0, plus half the
				// tab height.
				float ry = ly0 + i * lh * 0.95f + tbH / 2f;
				if (tab == 0) {
					// Dunia sendiri - tombol kartu lebar, tombol X terpisah di kanan
					Btn kartu = button(c, "dbuka" + di, "", w * 0.44f, ry, w * 0.64f, tbH, 1, true);
					// Nama dipangkas agar tidak melampaui kartu.
					String namaTampil = fit(dw.nama, dp(15), kartu.r.width() - dp(36));
					String kode = L.t("Kode") + " " + dw.id + (online ? "   \u2022   " + onl + " " + L.t("orang") : "   \u2022   " + L.t("Tertutup"));
					kartuDunia(c, kartu, namaTampil, kode, online, null);
					if (online) lencanaDunia(c, kartu, dunMain.get(dw.id));
					button(c, "dhapus" + di, "X", w * 0.86f, ry, dp(46), tbH, 5, true);
				} else {
					// Dunia online pemain lain
					boolean mainkan = online && "B".equals(dunMain.get(dw.id));
					// Cards of closed worlds are drawn disabled.
					Btn kartu = button(c, "dlain" + di, "", lc, ry, w * 0.80f, tbH, 1, online);
					// Ruang di sisi kanan disisihkan untuk lencana GABUNG/LIHAT.
					String labelLencana = mainkan ? "LIHAT" : "GABUNG";
					// The extra dp(80) matches the space kartuDunia reserves on the right whenever
					// a badge is passed.
					String namaTampil = fit(dw.nama, dp(15), kartu.r.width() - dp(36) - dp(80));
					String info = dw.pemilik + (online ? "   \u2022   " + onl + " " + L.t("orang") : "   \u2022   " + L.t("Tertutup"));
					kartuDunia(c, kartu, namaTampil, info, online, online ? labelLencana : null);
					if (online) lencanaDunia(c, kartu, dunMain.get(dw.id));
				}
			}
		}
		// The footer is always placed after three rows, so the pager does not move on a short last
		// page.
		float foot = ly0 + 3 * lh * 0.95f + dp(6);
		if (maks > 1) {
			float pagerW = w * 0.16f;
			button(c, "pprev", "<", w * 0.30f, foot, pagerW, lh * 0.65f, 3, page > 0);
			button(c, "pnext", ">", w * 0.70f, foot, pagerW, lh * 0.65f, 3, page < maks - 1);
			outlined(c, "Hal " + (page + 1) + "/" + maks, lc, foot + dp(5), dp(13), 0xFFFFFFFF, 0xFF1F5E9E, Paint.Align.CENTER);
		}

		boolean busy = dunBusy;
		if (tab == 0) {
			button(c, "dbuat", "BUAT DUNIA", lc, h * 0.80f, w * 0.62f, lh * 0.95f, 0, !busy);
		} else {
			// Joining a random world stays disabled while dunLain is empty. This read happens
			// outside the lock.
			button(c, "dacak", "GABUNG DUNIA ACAK", lc, h * 0.80f, w * 0.62f, lh * 0.95f, 0, !busy && !dunLain.isEmpty());
		}
		button(c, "back", "KEMBALI", lc, h * 0.93f, w * 0.5f, Math.min(0.07f * h, dp(54)), 4, true);
	}

	/**
	 * Kartu dunia dengan nama, kode + hitungan, dan opsional lencana
	 * di sisi kanan (GABUNG untuk dunia orang lain yang masih di lobi; LIHAT
	 * untuk dunia yang sudah bertanding). Lencana mati bila badge==null.
	 */
	void kartuDunia(Canvas c, Btn btn, String nama, String info, boolean hidup, String badge) {
		Paint p = P();
		Paint tp = g.tp;
		// A pressed card shifts all of its text and the badge down by 2dp.
		float sink = press != null && press.id.equals(btn.id) ? dp(2) : 0f;
		float pad = dp(18);
		float left = btn.r.left + pad;
		float bw = btn.r.height();
		// Nama di baris atas.
		tp.setStyle(Paint.Style.FILL);
		tp.setShader(null);
		tp.setTextAlign(Paint.Align.LEFT);
		tp.setTextSize(dp(15));
		// The name is dimmed only for a closed world that also has a badge. On tab 0 the badge is
		// always null, so the name stays white.
		tp.setColor(hidup || badge == null ? 0xFFFFFFFF : 0x99FFFFFF);
		c.drawText(nama, left, btn.r.top + sink + bw * 0.45f, tp);
		// Kode dunia dan hitungan, lebih kecil di baris bawah.
		tp.setTextSize(dp(11));
		tp.setColor(hidup ? 0xFFFFC857 : 0xFF8D99AE);
		c.drawText(fit(info, dp(11), btn.r.width() - dp(36) - (badge != null ? dp(80) : 0)), left, btn.r.top + sink + bw * 0.8f, tp);
		// Lencana opsional di sisi kanan - hanya tampil bila diminta.
		if (badge != null) {
			// Lencana memakai teks yang sama untuk lebar kapsul dan teks gambar.
			String label = L.t(badge);
			tp.setTextSize(dp(11.5f));
			// The capsule is the text width plus 11dp of padding on each side.
			float lebar = tp.measureText(label) + dp(22);
			float tinggi = dp(26);
			float kanan = btn.r.right - dp(12);
			float lCy = btn.r.centerY() + sink;
			p.setColor(0xFFFFC857);
			g.rf.set(kanan - lebar, lCy - tinggi / 2, kanan, lCy + tinggi / 2);
			c.drawRoundRect(g.rf, tinggi / 2, tinggi / 2, p);
			tp.setTextAlign(Paint.Align.CENTER);
			tp.setColor(0xFF1B1F2B);
			c.drawText(label, kanan - lebar / 2, lCy + dp(4.2f), tp);
		}
	}

	/**
	 * Lencana di sudut kanan atas kartu yang menyatakan status host di
	 * dunia itu: SEDANG BERMAIN bila status "B", selebihnya DI LOBI. Hanya
	 * digambar bila dunia sedang online.
	 */
	void lencanaDunia(Canvas c, Btn btn, String status) {
		final boolean main = "B".equals(status);
		String teks = main ? "SEDANG BERMAIN" : "DI LOBI";
		Paint tp = g.tp;
		float ukuran = dp(9.5f);
		tp.setTextSize(ukuran);
		float lebar = tp.measureText(teks) + dp(16);
		float tinggi = dp(17);
		float kanan = btn.r.right - dp(4);
		// The badge starts 9dp above the card so it overlaps the card's top edge.
		float atas = btn.r.top - dp(9);
		Paint p = P();
		p.setColor(0x55000000);
		// A darker copy 2dp lower is drawn first, so it shows as a shadow under the badge.
		g.rf.set(kanan - lebar, atas + dp(2), kanan, atas + tinggi + dp(2));
		c.drawRoundRect(g.rf, tinggi / 2, tinggi / 2, p);
		p.setColor(main ? 0xFFE0573A : 0xFF2FA24A);
		g.rf.set(kanan - lebar, atas, kanan, atas + tinggi);
		c.drawRoundRect(g.rf, tinggi / 2, tinggi / 2, p);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(dp(1.5f));
		p.setColor(0xCCFFFFFF);
		c.drawRoundRect(g.rf, tinggi / 2, tinggi / 2, p);
		p.setStyle(Paint.Style.FILL);
		outlined(c, teks, kanan - lebar / 2, atas + tinggi / 2 + 0.35f * ukuran, ukuran, 0xFFFFFFFF, 0x00FFFFFF, Paint.Align.CENTER);
	}

	static int posisiSkin(int skin) {
		for (int i = 0; i < GameView.URUT_SKIN.length; i++) {
			if (GameView.URUT_SKIN[i] == skin) {
				return i;
			}
		}
		// A skin missing from URUT_SKIN falls back to position 0.
		return 0;
	}

	// =========================================================
	// GEMBOK - digambar lewat kode (bayangan + gagang + badan + lubang kunci)
	// =========================================================

	void gembok(Canvas c, float cx, float cy, float r) {
		Paint p = P();
		p.setColor(0x66000000);
		c.drawCircle(cx, cy + r * 0.06f, r * 0.9f, p);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(r * 0.17f);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setColor(0xFFE8EDF3);
		g.rf.set(cx - r * 0.32f, cy - r * 0.62f, cx + r * 0.32f, cy + r * 0.10f);
		// Starting at 180° with a 180° sweep draws only the upper half, which forms the shackle.
		c.drawArc(g.rf, 180, 180, false, p);
		c.drawLine(cx - r * 0.32f, cy - r * 0.26f, cx - r * 0.32f, cy - r * 0.06f, p);
		c.drawLine(cx + r * 0.32f, cy - r * 0.26f, cx + r * 0.32f, cy - r * 0.06f, p);
		p.setStyle(Paint.Style.FILL);
		p.setStrokeCap(Paint.Cap.BUTT);
		p.setColor(0xFFFFC107);
		g.rf.set(cx - r * 0.5f, cy - r * 0.08f, cx + r * 0.5f, cy + r * 0.56f);
		c.drawRoundRect(g.rf, r * 0.12f, r * 0.12f, p);
		p.setColor(0xFFFFE082);
		g.rf.set(cx - r * 0.5f, cy - r * 0.08f, cx + r * 0.5f, cy + r * 0.12f);
		c.drawRoundRect(g.rf, r * 0.12f, r * 0.12f, p);
		p.setColor(0xFF5A3A00);
		c.drawCircle(cx, cy + r * 0.22f, r * 0.1f, p);
		g.rf.set(cx - r * 0.04f, cy + r * 0.22f, cx + r * 0.04f, cy + r * 0.42f);
		c.drawRect(g.rf, p);
	}

	// =========================================================
	// FOTO KECIL - kepala skin di dalam bingkai lingkaran
	// =========================================================

	void fotoKecil(Canvas c, float cx, float cy, float r, int skin, int warna) {
		Paint p = P();
		p.setColor(warna);
		c.drawCircle(cx, cy, r, p);
		p.setColor(0xFFFFF3C4);
		c.drawCircle(cx, cy, r - dp(1.5f), p);
		Bitmap bmp = kepalaCache.get(skin);
		// A null head is not cached, so Tampil.kepala is called again on every frame until it
		// returns a bitmap.
		if (bmp == null) {
			bmp = Tampil.kepala(g, skin);
			if (bmp != null) kepalaCache.put(skin, bmp);
		}
		if (bmp == null) return;
		g.rf.set(cx - r, cy - r, cx + r, cy + r);
		c.save();
		// The clip radius matches the inner circle, so the outer 1.5dp colour ring stays visible.
		c.clipPath(circleClip(cx, cy, r - dp(1.5f)));
		// A null source rectangle scales the whole bitmap into rf.
		c.drawBitmap(bmp, null, g.rf, p);
		c.restore();
	}

}
