package id.elrenix.neiloong;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import java.util.ArrayList;

// Draws the settings rows and the heads-up display (burger menu, level, hearts, score, keys,
// timer, action buttons, multiplayer list and hints).
public class GameUi {
    float dispScore;
    boolean menuAktif;
    Btn press;
    String skinBaru = "";
    /**
     * Starts far in the past so the 5-second new-skin notice stays hidden until a skin is
     * unlocked.
     */
    double skinBaruT = -99.0;
    final GameView g;
    final ArrayList<Btn> btns = new ArrayList<Btn>();

    /**
     * Tap target. id is matched against press to draw the pressed look.
     */
    static class Btn {
        String id, label;
        final RectF r = new RectF();
        boolean enabled = true;
    }

    // --- Baris pengaturan: label di kiri, sakelar atau nilai di kanan ------
    void barisPengaturan(Canvas canvas, String id, String label, int type,
                         boolean value, String valueText, float centerY,
                         float width, float height) {
        // Draws one settings row. Type 0 shows an on/off switch; any other type shows value text
        // with a chevron.
        Btn row = button(canvas, id, "", g.W / 2f, centerY, width, height,
                1, true);
        Paint paint = P();
        Paint text = g.tp;
        // A pressed row shifts its contents down 2dp.
        float press = this.press != null && this.press.id.equals(id) ? dp(2) : 0;
        float size = height * 0.30f;
        text.setStyle(Paint.Style.FILL); text.setShader(null);
        text.setTextAlign(Paint.Align.LEFT); text.setTextSize(size);
        text.setColor(0xFFFFFFFF);
        canvas.drawText(L.t(label), row.r.left + dp(18),
                centerY + press + size * .35f, text);
        if (type == 0) {
            float switchWidth = dp(50), switchHeight = dp(28);
            float sx = row.r.right - dp(18) - switchWidth;
            float sy = centerY + press - switchHeight / 2f;
            paint.setColor(value ? 0xFFFFC857 : 0x55FFFFFF);
            g.rf.set(sx, sy, sx + switchWidth, sy + switchHeight);
            canvas.drawRoundRect(g.rf, switchHeight / 2f, switchHeight / 2f, paint);
            paint.setColor(value ? 0xFF1B1F2B : 0xFFFFFFFF);
            float knob = switchHeight / 2f;
            // Knob sits right when on, left when off.
            float knobX = value ? sx + switchWidth - knob : sx + knob;
            canvas.drawCircle(knobX, sy + switchHeight / 2f, knob - dp(3.5f), paint);
        } else {
            size *= .92f;
            // Value text is fitted to 40% of the row width.
            String shown = fit(valueText, size, width * .40f);
            text.setTextAlign(Paint.Align.RIGHT); text.setColor(0xFFFFC857);
            text.setTextSize(size);
            canvas.drawText(shown, row.r.right - dp(40),
                    centerY + press + size * .35f, text);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.2f));
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(0xFFFFC857);
            canvas.drawLine(row.r.right - dp(26), centerY + press - dp(6),
                    row.r.right - dp(19), centerY + press,
                    paint);
            canvas.drawLine(row.r.right - dp(19), centerY + press,
                    row.r.right - dp(26), centerY + press + dp(6),
                    paint);
            // Resets fill and cap after the stroked chevron.
            paint.setStyle(Paint.Style.FILL); paint.setStrokeCap(Paint.Cap.BUTT);
        }
    }

    void drawHud(Canvas canvas, float delta) {
        float hudWidth = g.W;
        float hudHeight = g.hudH;
        Paint paint = P();
        // Hit areas are rebuilt every frame, so only buttons drawn in this pass can be tapped.
        btns.clear();
        paint.setColor(0xF2101725);
        // The panel extends past the top and sides so only the bottom corners show rounded.
        g.rf.set(-dp(10), -dp(14),
                hudWidth + dp(10), hudHeight);
        canvas.drawRoundRect(g.rf, dp(20), dp(20), paint);
        paint.setColor(0x14FFFFFF);
        g.rf.set(0, 0, hudWidth, hudHeight * .46f);
        canvas.drawRect(g.rf, paint);
        paint.setColor(0x2EFFFFFF);
        canvas.drawRect(0, hudHeight - dp(1.2f), hudWidth, hudHeight, paint);
        float centerY = hudHeight * .30f;
        float rowY = hudHeight * .74f;
        float x = dp(30), y = centerY, bsz = dp(19);
        {
            Btn row = new Btn(); row.id = "burger";
            row.r.set(x - dp(26), y - dp(26), x + dp(26), y + dp(26)); btns.add(row);
            boolean press = this.press != null && this.press.id.equals("burger");
            pil(canvas, x - bsz, y - bsz, x + bsz, y + bsz, dp(12), press ? 0xFF2C3852 : 0xFF1C2535, false);
            paint.setColor(0xFFE8ECF4);
            // Three bars, with the middle one shorter.
            for (int i = -1; i <= 1; i++) {
                g.rf.set(x - dp(9), y + i * dp(6) - dp(1.5f),
                        x + (i == 0 ? dp(5) : dp(9)),
                        y + i * dp(6) + dp(1.5f));
                canvas.drawRoundRect(g.rf, dp(2), dp(2), paint);
            }
        }
        x = dp(64); float pillWidth = hudWidth * .40f, pillHeight = dp(20);
        pil(canvas, x, y - pillHeight, x + pillWidth, y + pillHeight, dp(20), 0xFF1C2535, false);
        paint.setColor(0xFFFFC857); canvas.drawCircle(x + dp(20), y, dp(16), paint);
        g.text(canvas, String.valueOf(g.level), x + dp(20), y + dp(6.5f),
                dp(17), 0xFF1B1F2B, Paint.Align.CENTER);
        g.text(canvas, "LEVEL", x + dp(45), y - dp(3), dp(9.5f), 0xFF8D99AE, Paint.Align.LEFT);
        // Levels above 10 reuse the tenth name; level must be at least 1 or the index is -1.
        g.text(canvas, GameView.NAMA[Math.min(g.level, 10) - 1], x + dp(45), y + dp(13),
                dp(14), 0xFFFFFFFF, Paint.Align.LEFT);
        // Five hearts in multiplayer mode 0, three otherwise.
        int hearts = g.multi.active && g.multi.mode == 0 ? 5 : 3;
        float hs = dp(11), gap = dp(28);
        float startX = hudWidth - dp(14) - 1.6f * hs;
        for (int i = 0; i < hearts; i++) {
            // Hearts are drawn right to left from startX, so sim gives the rightmost heart the
            // highest index and lost lives empty from the right. With 3 hearts and 2 lives the
            // rightmost is empty and the other two are full; only at 1 life does the last heart
            // pulse.
            int sim = hearts - 1 - i;
            heart(canvas, startX - i * gap, y, hs, sim < g.lives,
                    sim < g.lives && g.lives == 1 ? 1f + (float) Math.sin(g.t * 9) * .12f : 1f);
        }
        // Displayed score eases toward the real score. The step is capped at the whole gap, so a
        // long frame never overshoots; at delta 0.016 it closes about 13% of the gap per frame.
        dispScore += (g.score - dispScore) * Math.min(1, delta * 8);
        // Snaps once within 1 point, so the rounded number always settles on the exact score.
        if (Math.abs(g.score - dispScore) < 1) dispScore = g.score;
        float coinX = dp(14), coinWidth = hudWidth * .30f;
        pil(canvas, coinX, rowY - dp(16), coinX + coinWidth,
                rowY + dp(16), dp(16), 0xFF1C2535, false);
        coin(canvas, coinX + dp(17), rowY, dp(10.5f));
        g.text(canvas, String.valueOf(Math.round(dispScore)), coinX + dp(34), rowY + dp(6),
                dp(16.5f), 0xFFFFFFFF, Paint.Align.LEFT);
        // The key pill is at least 84dp wide; the timer takes whatever width is left.
        float keyX = coinX + coinWidth + dp(8), keyWidth = Math.max(hudWidth * .21f, dp(84));
        pil(canvas, keyX, rowY - dp(16), keyX + keyWidth,
                rowY + dp(16), dp(16), 0xFF1C2535, g.kunciDapat >= 3);
        for (int i = 0; i < 3; i++) {
            // Keys sit at 20%, 50% and 80% of the pill width.
            float kx = keyX + keyWidth * (.2f + i * .30f);
            if (i < g.kunciDapat) { paint.setColor(0x40FFC857); canvas.drawCircle(kx, rowY, dp(12), paint); }
            g.ikonKunci(canvas, kx, rowY, dp(23), i < g.kunciDapat);
        }
        float timerX = keyX + keyWidth + dp(8), timerWidth = hudWidth - timerX - dp(14);
        // A denominator of at least 1 avoids division by zero; frac is clamped to 0..1.
        float frac = Math.max(0, Math.min(1, g.timeLeft / Math.max(1, g.timeMax)));
        // Teal above 45% time left, yellow above 20%, red below that.
        int warna = frac > .45f ? 0xFF5EEAD4 : frac > .2f ? 0xFFFFC857 : 0xFFFF6B6B;
        paint.setColor(0xFF1C2535);
        g.rf.set(timerX, rowY - dp(5), timerX + timerWidth, rowY + dp(5));
        canvas.drawRoundRect(g.rf, dp(5), dp(5), paint);
        // Below 20% the bar blinks, with alpha swinging between 0.30 and 1.0 of full.
        float blink = frac < .2f ? .65f + .35f * (float) Math.sin(g.t * 8) : 1;
        paint.setColor(warna); paint.setAlpha((int) (255 * blink));
        // The minimum width keeps a visible stub at zero time and keeps the highlight on the next
        // lines from getting a negative width.
        g.rf.set(timerX, rowY - dp(5), timerX + Math.max(dp(10), timerWidth * frac), rowY + dp(5));
        canvas.drawRoundRect(g.rf, dp(5), dp(5), paint);
        paint.setAlpha(255); paint.setColor(0x40FFFFFF);
        g.rf.set(timerX + dp(3), rowY - dp(3.5f),
                timerX + Math.max(dp(10), timerWidth * frac) - dp(3), rowY - dp(1.2f));
        canvas.drawRoundRect(g.rf, dp(2), dp(2), paint);
        // Dark disc covers the bar's left end so the clock icon sits on a clean background.
        paint.setColor(0xFF101725); canvas.drawCircle(timerX - dp(1), rowY, dp(11), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(warna);
        canvas.drawCircle(timerX - dp(1), rowY, dp(9), paint);
        paint.setStrokeWidth(dp(1.8f));
        canvas.drawLine(timerX - dp(1), rowY, timerX - dp(1), rowY - dp(5), paint);
        canvas.drawLine(timerX - dp(1), rowY, timerX + dp(3), rowY + dp(1), paint);
        paint.setStyle(Paint.Style.FILL);
        // Spectator banner, capped at 94% of the HUD width.
        if (g.multi.penonton) {
            Multi.Remote focus = g.multi.fokus();
            String focusText = focus == null ? "Menonton  \u2022  menunggu pemain..."
                    : "Menonton: " + focus.name + "  \u2022  ketuk layar untuk berganti";
            g.tp.setTextSize(dp(12));
            float panelWidth = Math.min(hudWidth * .94f, g.tp.measureText(focusText)
                    + dp(28));
            paint.setColor(0xDD1B3A6B);
            g.rf.set(hudWidth / 2f - panelWidth / 2f, g.H - dp(64),
                    hudWidth / 2f + panelWidth / 2f, g.H - dp(34));
            canvas.drawRoundRect(g.rf, dp(15), dp(15), paint);
            g.text(canvas, focusText, hudWidth / 2f, g.H - dp(44),
                    dp(12), 0xFFFFFFFF, Paint.Align.CENTER);
        }
        if (g.multi.active && !g.multi.penonton && g.senjata.total() > 0
                && g.state == 1) {
            // This runs every frame while the buttons show. A zero or emptied slot is reset to 0
            // and ganti() is called before s is read, so the throw button reflects that result.
            if (g.senjata.slot == 0 || g.senjata.stok[g.senjata.slot] <= 0) {
                g.senjata.slot = 0; g.senjata.ganti();
            }
            int s = g.senjata.slot;
            int owned = (g.senjata.stok[1] > 0 ? 1 : 0)
                    + (g.senjata.stok[2] > 0 ? 1 : 0)
                    + (g.senjata.stok[3] > 0 ? 1 : 0);
            if (owned > 1) {
                int next = s;
                for (int i = 1; i <= 3; i++) {
                    // Walks slots 1..3 in order, starting after s and wrapping back to s itself
                    // last. For s=3 it tries 1, 2, 3. With more than one stocked weapon, next is
                    // always a different one.
                    int cand = 1 + (s - 1 + i) % 3;
                    if (g.senjata.stok[cand] > 0) { next = cand; break; }
                }
                // The swap button shows the weapon it would switch to, not the current one.
                float swapX = hudWidth - dp(124), swapY = g.H - dp(116);
                float r = dp(26);
                Btn b = new Btn(); b.id = "ganti";
                b.r.set(swapX - r - dp(6), swapY - r - dp(6),
                        swapX + r + dp(6), swapY + r + dp(6)); btns.add(b);
                boolean press = this.press != null && this.press.id.equals("ganti");
                paint.setColor(press ? 0xFF3A4C8C : 0xDD141B3A); canvas.drawCircle(swapX, swapY, r, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
                paint.setColor(Senjata.WARNA[next]); canvas.drawCircle(swapX, swapY, r, paint);
                paint.setStyle(Paint.Style.FILL);
                g.senjata.ikon(canvas, next, swapX, swapY - dp(1), dp(34), false);
                outlined(canvas, "x" + g.senjata.stok[next], swapX,
                        swapY + r + dp(12), dp(11), 0xFFFFFFFF, 0xFF141B3A, Paint.Align.CENTER);
            }
            float throwX = hudWidth - dp(52), throwY = g.H - dp(124);
            float r = dp(42);
            Btn throwButton = new Btn(); throwButton.id = "lempar";
            // The hit area reaches further down than up so the label under the button also counts.
            throwButton.r.set(throwX - r - dp(6), throwY - r - dp(6),
                    throwX + r + dp(6), throwY + r + dp(14)); btns.add(throwButton);
            // Button radius pulses by ±6%.
            float pulse = 1f + (float) Math.sin(g.t * 6) * .06f;
            boolean press = this.press != null && this.press.id.equals("lempar");
            paint.setColor(0x44000000);
            canvas.drawCircle(throwX, throwY + dp(4), r * pulse, paint);
            paint.setColor(press ? 0xFF3A4C8C : 0xEE141B3A);
            canvas.drawCircle(throwX, throwY, r * pulse, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3));
            paint.setColor(Senjata.WARNA[s]); canvas.drawCircle(throwX, throwY, r * pulse, paint);
            paint.setStyle(Paint.Style.FILL);
            g.senjata.ikon(canvas, s, throwX, throwY - dp(2), dp(60), true);
            outlined(canvas, "LEMPAR", throwX, throwY + r + dp(14), dp(12),
                    0xFFFFFFFF, 0xFF141B3A, Paint.Align.CENTER);
            paint.setColor(0xFFE53435);
            canvas.drawCircle(throwX + r * .72f, throwY - r * .72f, dp(12), paint);
            g.text(canvas, String.valueOf(g.senjata.stok[s]), throwX + r * .72f,
                    throwY - r * .72f + dp(4.5f), dp(13), 0xFFFFFFFF, Paint.Align.CENTER);
        }
        // Tombol obrolan melayang (hanya kalau online).
        if (g.multi.active && g.multi.net.connected) {
            Btn chat = new Btn(); chat.id = "chat";
            float cx = hudWidth - dp(34), cy = hudHeight + dp(40), r = dp(22);
            chat.r.set(cx - r - dp(4), cy - r - dp(4), cx + r + dp(4), cy + r + dp(4));
            btns.add(chat);
            boolean press = this.press != null && this.press.id.equals("chat");
            paint.setColor(press ? 0xFF3A4C8C : 0xDD2B3B78); canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
            paint.setColor(0x88FFFFFF); canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF);
            g.rf.set(cx - dp(11), cy - dp(9), cx + dp(11), cy + dp(6));
            canvas.drawRoundRect(g.rf, dp(5), dp(5), paint);
            Path tail = g.path; tail.reset();
            tail.moveTo(cx - dp(6), cy + dp(5));
            tail.lineTo(cx - dp(9), cy + dp(12));
            tail.lineTo(cx + dp(1), cy + dp(5));
            tail.close(); canvas.drawPath(tail, paint);
            paint.setColor(0xFF2B3B78);
            for (int i = -1; i <= 1; i++) canvas.drawCircle(cx + i * dp(5), cy - dp(1.5f), dp(1.7f), paint);
        }
        if (g.multi.active) {
            float pillY = hudHeight + dp(8);
            g.tp.setTextSize(dp(13));
            int idx = 0;
            // Spectators get no pill, and at most four pills are drawn; idx counts only drawn
            // pills.
            for (Multi.Remote remote : g.multi.peers.values()) {
                if (remote.penonton) continue;
                if (idx >= 4) break;
                // At least 150dp wide; the extra 100dp leaves room for the colour dot and the
                // progress bar.
                float width = Math.max(dp(150), g.tp.measureText(remote.name) + dp(100));
                float y0 = pillY + idx * dp(30);
                int userColor = Multi.warnaDari(remote.name);
                paint.setColor(0xCC141B3A); g.rf.set(dp(10), y0, dp(10) + width, y0 + dp(26));
                canvas.drawRoundRect(g.rf, dp(13), dp(13), paint);
                paint.setColor(userColor);
                canvas.drawCircle(dp(24), y0 + dp(13), dp(7), paint);
                g.text(canvas, remote.name, dp(38), y0 + dp(18), dp(13), 0xFFFFFFFF, Paint.Align.LEFT);
                // Progress is the peer's row over N-1, clamped to 0..1. With N=21 and row 10 it is
                // 0.5, filling 27dp of the 54dp track.
                float progress = Math.max(0, Math.min(1, remote.row / Math.max(1, g.N - 1)));
                paint.setColor(0x55FFFFFF);
                g.rf.set(dp(10) + width - dp(64), y0 + dp(10), dp(10) + width - dp(10), y0 + dp(16));
                canvas.drawRoundRect(g.rf, dp(3), dp(3), paint);
                paint.setColor(userColor);
                g.rf.set(dp(10) + width - dp(64), y0 + dp(10),
                        dp(10) + width - dp(64) + dp(54) * progress, y0 + dp(16));
                canvas.drawRoundRect(g.rf, dp(3), dp(3), paint);
                idx++;
            }
            // The overflow line sits under the last drawn pill, using idx for its height.
            if (g.multi.peers.size() > 4)
                g.text(canvas, "+" + (g.multi.peers.size() - 4) + " pemain lagi", dp(14),
                        pillY + idx * dp(30) + dp(16), dp(12), 0xFFFFFFFF, Paint.Align.LEFT);
        }
        // Notifikasi skin baru yang baru saja terbuka, tampil selama 5 detik.
        if (g.state == 1 && g.t - skinBaruT < 5.0 && skinBaru.length() > 0) {
            g.tp.setTextSize(dp(13));
            float nw = Math.min(hudWidth - dp(20),
                    g.tp.measureText(L.t(skinBaru)) + dp(36));
            paint.setColor(0xEE1B3A6B);
            g.rf.set(hudWidth / 2f - nw / 2f, hudHeight + dp(8),
                    hudWidth / 2f + nw / 2f, hudHeight + dp(42));
            canvas.drawRoundRect(g.rf, dp(17), dp(17), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
            paint.setColor(0xFFFFD43B);
            canvas.drawRoundRect(g.rf, dp(17), dp(17), paint);
            paint.setStyle(Paint.Style.FILL);
            g.text(canvas, skinBaru, hudWidth / 2f, hudHeight + dp(30),
                    dp(13), 0xFFFFFFFF, Paint.Align.CENTER);
        }
        // Hint panel is hidden while the menu is open.
        if (g.state == 1 && !menuAktif) {
            // Petunjuk kunci dan gerbang (kiri bawah).
            boolean pintuBuka = g.pintuBuka; boolean lengkap = g.kunciDapat >= 3;
            String gateText = pintuBuka ? "Gerbang terbuka!" : lengkap ? "Kunci lengkap!"
                    : "Kunci " + g.kunciDapat + "/3";
            String hint = pintuBuka ? "Masuk lewat gerbang di akhir peta"
                    : lengkap ? "Pergi ke gerbang untuk memasang kunci"
                    : "Kumpulkan 3 kunci untuk membuka gerbang di akhir";
            g.tp.setTextSize(dp(10.5f));
            float hw = Math.min(hudWidth - dp(20),
                    g.tp.measureText(L.t(hint)) + dp(58));
            float top = g.H - dp(74), bottom = g.H - dp(26);
            paint.setColor(0xCC141B3A);
            g.rf.set(dp(10), top, dp(10) + hw, bottom);
            canvas.drawRoundRect(g.rf, dp(12), dp(12), paint);
            // Bingkai hijau kalau gerbang sudah terbuka, kuning redup kalau belum.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f));
            paint.setColor(pintuBuka ? 0xFF69F0AE : 0x55FFD43B);
            canvas.drawRoundRect(g.rf, dp(12), dp(12), paint);
            paint.setStyle(Paint.Style.FILL);
            g.ikonKunci(canvas, dp(32), (top + bottom) / 2f, dp(34), g.kunciDapat > 0);
            g.text(canvas, gateText, dp(52), top + dp(19), dp(13),
                    pintuBuka ? 0xFF69F0AE : 0xFFFFD43B, Paint.Align.LEFT);
            g.text(canvas, hint, dp(52), top + dp(36), dp(10.5f),
                    0xFFFFFFFF, Paint.Align.LEFT);
        }
        // Drawn last so the emote menu sits on top of the HUD.
        drawMenuEmote(canvas);
    }

}
