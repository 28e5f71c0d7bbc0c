package id.elrenix.neiloong;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import java.util.ArrayList;
import java.util.List;

public class GameUi {
    long lobiSegarT;
    Btn press;
    boolean shakeOn=true, fxOn=true, sndOn=true;
    int unlocked=1;
    final ArrayList<Btn> btns = new ArrayList<>();
    String accUser="";
    final GameView g;

    static class Btn {
        String id;
        String label;
        final RectF r = new RectF();
        boolean enabled = true;
    }

    void drawLobby(Canvas c) {
        float w=g.W, h=g.H; Multi m=g.multi;
        bgDay(c);
        String dunia = m.namaDunia(); if (dunia.length()<=0) dunia="DUNIA";
        title(c, fit(dunia, w*.12f, w*.9f), h*.10f, w*.12f);

        // daftar pemain
        boolean on = m.net.connected;
        // segarkan daftar tiap 4 detik selama di lobi
        if (on && System.currentTimeMillis()-lobiSegarT>4000) { lobiSegarT=System.currentTimeMillis(); m.net.segarkan(); }
        float bx=w*.06f, bw=w*.88f;
        // ukur tinggi kartu pemain (chip bisa turun baris, paling banyak 3)
        ArrayList<String> semua = new ArrayList<>();
        semua.add(m.myName); semua.addAll(m.peers.keySet());
        float cHpx=dp(30f), cGpx=dp(6f), cIn=cHpx-dp(6f), start=dp(16f), innerX=bx+start;
        float maxLx = bw-dp(32f);
        g.tp.setTextSize(dp(12.5f));
        int linesNow=1; float rx0=0;
        // Pre-measures the chips with the same text size and width formula as the drawing loop
        // below, so the card height fits the rows actually drawn. The limit is maxLx = bw-32dp,
        // which equals maxX-innerX in that loop. The rx0>0 test never wraps the first chip of a
        // row, even when it is too wide.
        for (String name:semua) {
            float cwv = g.tp.measureText(labelPemain(m, name)) + dp(24f) + cIn;
            if (rx0>0 && rx0+cwv > maxLx) { linesNow++; rx0=0; }
            rx0 += cwv+cGpx;
        }
        // Capped at 3 rows to match the break in the drawing loop.
        linesNow = Math.min(3, linesNow);
        float cardTop = h*.135f, headerH = dp(44f);
        // Offline, a single 20dp line holds the status text instead of the chip rows.
        float cardH = headerH + (on ? linesNow*(cHpx+cGpx) : dp(20f)) + dp(10f);
        panel(c, bx, cardTop, bx+bw, cardTop+cardH, dp(18f),
              0xF2FFFFFF, 0xF2E8F4FF, 0xFF8FB9E8);
        Paint tp = g.tp; tp.setStyle(Paint.Style.FILL); tp.setShader(null); tp.setTextAlign(Paint.Align.LEFT);
        if (!on) {
            tp.setTextSize(dp(13.5f)); tp.setColor(0xFFB36200);
            c.drawText(fit(m.net.status,dp(13.5f),bw-dp(32f)), innerX, cardTop+dp(30f), tp);
        } else {
            tp.setTextSize(dp(13.5f)); tp.setColor(0xFF0F7A3A);
            // Shows the larger of the local and network player counts, out of 8.
            c.drawText(L.t("Pemain di dunia")+"  "+Math.max(m.jumlahPemain(), m.net.jumlah())+"/8", innerX, cardTop+dp(26f), tp);
            tp.setTextAlign(Paint.Align.RIGHT); tp.setTextSize(dp(12f)); tp.setColor(0xFF4A6080);
            c.drawText(fit(m.host?"Anda admin":"Admin: "+m.adminName,dp(12f),bw*.45f), bx+bw-dp(16f), cardTop+dp(26f), tp);
            // satu chip per pemain dengan foto, warna pemain, dan tanda admin
            float cy=cardTop+dp(42f), cx=innerX, cyLn=cy+cHpx*.72f, maxX=bx+bw-dp(16f), lines=0;
            final float radius = cHpx*.5f;
            Paint bg = P();
            for (int i=0;i<semua.size();i++) {
                String name=semua.get(i);
                String lab = labelPemain(m, name);
                tp.setTextSize(dp(12.5f));
                float cwv = tp.measureText(lab) + dp(24f) + cIn;
                // Stops at the third wrap, so at most 3 rows are drawn. Chips past that get no
                // button.
                if (cx>innerX && cx+cwv>maxX) { lines++; if (lines>=3) break; cx=innerX; cyLn+=cHpx+cGpx; }
                // The index after "pm" is the position in semua, where 0 is always the own name.
                Btn b=new Btn(); b.id="pm"+i;
                // The chip is cHpx tall: 0.72 of it sits above the row baseline cyLn and 0.28
                // below it.
                b.r.set(cx, cyLn-cHpx+cHpx*.28f, cx+cwv, cyLn+cHpx*.28f);
                btns.add(b);
                bg.setColor(0x33000000); g.rf.set(b.r.left, b.r.top+dp(1.5f), b.r.right, b.r.bottom+dp(1.5f)); c.drawRoundRect(g.rf, radius, radius, bg);
                bg.setColor(m.warnaOf(name)); c.drawRoundRect(b.r, radius, radius, bg);
                float av=cIn*.5f; fotoKecil(c, b.r.left+dp(3f)+av, b.r.centerY(), av, Tampil.skinNama(g, name), 0xFFFFFFFF);
                tp.setTextAlign(Paint.Align.LEFT); tp.setColor(0xFFFFFFFF);
                c.drawText(lab, b.r.left+cIn+dp(10f), b.r.centerY()+dp(4.3f), tp);
                cx+=cwv+cGpx;
            }
        }

        // kotak chat lobi di bawah daftar pemain
        float chatTop = cardTop+cardH+dp(10f), chatBot = h*(m.host?.715f:.80f);
        panel(c, bx, chatTop, bx+bw, chatBot, dp(18f), 0xF2FFFFFF, 0xF2E8F4FF, 0xFF8FB9E8);
        tp.setStyle(Paint.Style.FILL); tp.setShader(null); tp.setTextAlign(Paint.Align.LEFT);
        tp.setTextSize(dp(14f)); tp.setColor(0xFF1F5E9E);
        c.drawText(L.t("Chat Lobi"), innerX, chatTop+dp(26f), tp);

        // kolom ketik + tombol kirim
        float rowH=dp(40f), rowY=chatBot-dp(12f)-rowH;
        Btn ib=new Btn(); ib.id="lchat"; ib.enabled=on;
        ib.r.set(bx+dp(12f), rowY, bx+bw-dp(12f), rowY+rowH); btns.add(ib);
        Paint bg=P(); bg.setColor(press!=null&&press.id.equals("lchat")?0xFFE3E9F2:0xFFF1F4F9);
        c.drawRoundRect(ib.r, rowH/2, rowH/2, bg);
        bg.setStyle(Paint.Style.STROKE); bg.setStrokeWidth(dp(1.2f)); bg.setColor(0x33101725);
        c.drawRoundRect(ib.r, rowH/2, rowH/2, bg); bg.setStyle(Paint.Style.FILL);
        tp.setTextSize(dp(13f)); tp.setColor(0xFF8A97A8);
        c.drawText(L.t("Ketik pesan..."), ib.r.left+dp(18f), ib.r.centerY()+dp(4.5f), tp);
        float br=rowH/2-dp(5f);
        float bcx=ib.r.right-dp(5f)-br, bcy=ib.r.centerY();
        bg.setColor(on?0xFFFFC857:0xFFD5DBE3);
        c.drawCircle(bcx, bcy, br, bg);
        bg.setColor(0xFF1B1F2B);
        g.path.reset(); g.path.moveTo(bcx-br*.35f, bcy-br*.45f); g.path.lineTo(bcx+br*.5f, bcy); g.path.lineTo(bcx-br*.35f, bcy+br*.45f); g.path.close();
        c.drawPath(g.path, bg); // panah kirim

        // tombol CEPAT 3x2, tinggi tetap di atas kolom ketik
        float qh=dp(28f), qg=dp(6f), qw=(bw-dp(24f)-qg*2)/3, ky=rowY-dp(8f);
        String[] cepat = Tampil.CEPAT;
        // Only the first 6 quick messages fit the 3x2 grid.
        for (int i=0;i<cepat.length && i<6;i++) {
            // Row 0 gets qy = ky-2qh-qg and row 1 gets qy = ky-qh, so the second row's bottom edge
            // sits at ky, 8dp above the input row.
            int row=i/3, col=i%3; float qx=bx+dp(12f)+col*(qw+qg), qy=ky-(2-row)*qh-(1-row)*qg;
            Btn b=new Btn(); b.id="cc"+i; b.enabled=on;
            b.r.set(qx, qy, qx+qw, qy+qh); btns.add(b);
            bg.setColor(press!=null&&press.id.equals(b.id)?0xFFFFE08A:0xFFFFF3C4);
            c.drawRoundRect(b.r, qh/2, qh/2, bg);
            bg.setStyle(Paint.Style.STROKE); bg.setStrokeWidth(dp(1f)); bg.setColor(0x55FFA000);
            c.drawRoundRect(b.r, qh/2, qh/2, bg); bg.setStyle(Paint.Style.FILL);
            String label=L.t(cepat[i]); float fsz=dp(12f); tp.setTextSize(fsz);
            // Shrinks the font in 0.5px steps until the label fits qw-10dp. It stops at 9dp even
            // if the label is still too wide.
            while (tp.measureText(label)>qw-dp(10f) && fsz>dp(9f)) { fsz-=.5f; tp.setTextSize(fsz); }
            tp.setTextAlign(Paint.Align.CENTER); tp.setColor(0xFF22364F);
            c.drawText(label, b.r.centerX(), b.r.centerY()+fsz*.36f, tp);
        }

        // area riwayat chat (terbaru di bawah), memberi ruang agar tidak menyentuh tombol
        float hTop = chatTop+dp(38f), hBot = ky-qh*2-qg-dp(8f);
        List<String[]> riwayat = on ? m.net.riwayat() : new ArrayList<String[]>();
        if (riwayat.isEmpty()) {
            tp.setTextAlign(Paint.Align.CENTER); tp.setTextSize(dp(12.5f)); tp.setColor(0xFF6A7A8C);
            c.drawText(L.t(on ? "Belum ada chat." : ""), w/2f, (hTop+hBot)/2f, tp);
        }
        // gelembung chat (terbaru di bawah). Pesan orang lain bisa diterjemahkan.
        float as=dp(13f), maxBw=bw*.66f, bfs=dp(13f), lh=bfs*1.32f, pad=dp(9f);
        float bot=hBot;
        // Walks from the newest message upward from the bottom. Once a bubble would cross hTop, it
        // and all older messages are skipped.
        for (int i=riwayat.size()-1;i>=0;i--) {
            String[] r=riwayat.get(i); boolean dariSaya=r[1].equals(m.myName);
            if (!dariSaya) muatProfil(r[1]);
            String asli=r[2], utama=dariSaya?null:Terjemah.lokal(asli);
            ArrayList<String> la=bungkus(utama!=null?utama:asli, bfs, maxBw-pad*2);
            // tanpa terjemahan lokal: tampilkan hasil terjemahan atau statusnya
            ArrayList<String> lt=null; String trlLabel=null; boolean trlOn=false;
            if (!dariSaya && utama==null) {
                int st=Terjemah.status(asli);
                if (st==2 && Terjemah.hasil(asli)!=null) { lt=bungkus(Terjemah.hasil(asli), bfs, maxBw-pad*2); }
                else {
                    // Only status 0 gives a tappable "Terjemahkan" label. The other labels only
                    // show the state.
                    trlLabel = st==1?"Menerjemahkan...":st==3?"Sudah dalam bahasa Anda":st==4?"Tidak bisa diterjemahkan":"Terjemahkan";
                    trlOn = st==0;
                }
            }
            float nameH = dariSaya?0:lh*.9f;
            // The translation block adds a 7dp separator gap plus its lines, or one line for a
            // status label.
            float trbH = lt!=null ? dp(7f)+lt.size()*lh : trlLabel!=null ? (lh+dp(7f)) : 0;
            float bubbleH = pad*2 + nameH + la.size()*lh + trbH;
            float btop=bot-bubbleH; if (btop<hTop) break; // ruang habis
            tp.setTextSize(bfs); float w0=0;
            for (String s:la) w0=Math.max(w0,tp.measureText(s));
            if (lt!=null) for (String s:lt) w0=Math.max(w0,tp.measureText(s));
            if (trlLabel!=null) w0=Math.max(w0, tp.measureText(L.t(trlLabel)));
            // The sender name is drawn at 0.85 size, so the bubble is widened enough for the name
            // too.
            if (!dariSaya){tp.setTextSize(bfs*.85f); w0=Math.max(w0,tp.measureText(r[1]));tp.setTextSize(bfs);} // lebar min agar nama muat
            // Lines were wrapped to maxBw-2*pad, so capping at maxBw still fits every line.
            float wB=Math.min(maxBw, w0+pad*2);
            float bl;
            // Own bubbles are right-aligned beside a right-side avatar. Other people's bubbles
            // start after a left-side avatar.
            if (dariSaya){bl=bx+bw-dp(12f)-as*2-dp(6f)-wB;bg.setColor(0xFFFFE9A8);} else {bl=bx+dp(12f)+as*2+dp(6f);bg.setColor(0xFFEEF2F8);}
            g.rf.set(bl,btop,bl+wB,bot); c.drawRoundRect(g.rf,dp(14f),dp(14f),bg);
            float acx = dariSaya?bx+bw-dp(12f)-as:bx+dp(12f)+as;
            fotoKecil(c, acx, bot-as, as, Tampil.skinNama(g, r[1]), m.warnaOf(r[1]));
            float ty=btop+pad+lh*.72f;
            tp.setTextAlign(Paint.Align.LEFT);
            if (!dariSaya) {
                tp.setTextSize(bfs*.85f); tp.setColor(m.warnaOf(r[1]));
                c.drawText(r[1], bl+pad, btop+pad+lh*.62f, tp);
                ty=btop+pad+nameH+lh*.72f; // sisakan baris nama agar tidak menempel ke isi
                tp.setTextSize(bfs);
            }
            tp.setColor(0xFF22364F);
            for (String l:la){ c.drawText(l, bl+pad, ty, tp); ty+=lh; }
            if (lt!=null) {
                bg.setColor(0x26000000); // batas terjemahan
                float sy=ty-lh*.55f; c.drawRect(bl+pad, sy+dp(1f), bl+wB-pad, sy+dp(2f), bg);
                float ty2=ty-lh*.1f+dp(7f); tp.setColor(0xFF1F5E9E);
                for (String l:lt){ c.drawText(l, bl+pad, ty2, tp); ty2+=lh; }
            } else if (trlLabel!=null) {
                bg.setColor(0x26000000); // batas
                float sy=ty-lh*.55f; c.drawRect(bl+pad, sy+dp(1f), bl+wB-pad, sy+dp(2f), bg);
                float ty2=ty-lh*.1f+dp(7f);
                tp.setColor(trlOn?0xFF1F6FD0:0xFF778899); tp.setTextSize(trlOn?bfs*.95f:bfs*.88f);
                c.drawText(L.t(trlLabel), bl+pad, ty2, tp);
                // The index after "tr" is the position in riwayat. The touch area spans from above
                // the label to the bubble bottom.
                if (trlOn){Btn t=new Btn();t.id="tr"+i;t.r.set(bl,ty2-lh,bl+wB,bot);btns.add(t);}
                tp.setTextSize(bfs);
            }
            // 7dp gap before the next older bubble.
            bot=btop-dp(7f);
        }

        if (m.host) {
            float cbw=w*.40f, cbh=Math.min(h*.060f,dp(48f));
            button(c,"mode0",  "KERJA SAMA",w*.29f,h*.757f,cbw,cbh, m.mode==0?0:1, true);
            button(c,"mode1",  "BALAPAN",   w*.71f,h*.757f,cbw,cbh, m.mode==1?0:1, true);
            button(c,"start", on?"MULAI!":"Membuka dunia...", w/2f,h*.84f,w*.78f,Math.min(h*.075f,dp(62f)), on?0:4, on);
        } else {
            String lblS = on ? "Menunggu admin memulai permainan..." : "";
            outlined(c, lblS, w/2f, h*.845f, dp(14f), 0xFFFFFFFF, 0xFF1F5E9E, Paint.Align.CENTER);
        }
        button(c,"back","KELUAR", w/2f, h*.93f, w*.50f, Math.min(h*.070f,dp(54f)), 5, true);
    }

    // Awalan bintang untuk admin; nama sendiri diganti "Anda"
    String labelPemain(Multi m, String name) {
        // The admin gets a star prefix. The own name is shown translated as "Anda".
        String adm = name.equals(m.adminName)?"\u2605 ":"";
        return adm + (name.equals(m.myName)?L.t("Anda"):name);
    }

    // --- Bantuan ----------------------------------------------------------------
    void drawHelp(Canvas c) {
        float w=g.W, h=g.H;
        bgDay(c);
        title(c, "CARA MAIN", h*.10f, w*.13f);
        // hitung tinggi isi agar muat di panel, lalu skala font bila perlu
        float bx=w*.05f, bw=w*.90f, top=h*.14f, bh=h*.745f; float pad=dp(20f);
        panel(c, bx, top, bx+bw, top+bh, dp(20f), 0xFFFFFFFF, 0xFFFFFFFF, 0);
        float fs=dp(14.5f), lh=fs*1.42f, maxw=bw-pad*2-dp(14f);
        ArrayList<Object[]> lines=new ArrayList<>();
        float need=bh-dp(34f);
        // Rebuilds the lines each pass and lowers the font 0.5dp per pass until the estimated
        // height fits need, or the font reaches 9.5dp.
        while (true) {
            lines.clear(); float used=0;
            for (String raw:ISI_BANTUAN) {
                // Lines without a bullet prefix are headings and count as 2*fs, matching the
                // 0.35fs + 1.65fs used when drawing. Kind 0 is a heading, 1 is the first line of a
                // bullet, 2 is a continuation line.
                if (!raw.startsWith("\u2022")) {               // judul
                    lines.add(new Object[]{L.t(raw),0}); used+=fs*2f; continue;
                }
                // The bullet is removed after translation because the text is drawn with its own
                // dot.
                String t=L.t(raw); if (t.startsWith("\u2022 ")) t=t.substring(2);
                ArrayList<String> hw=bungkus(t, fs, maxw);
                for (int i=0;i<hw.size();i++){ lines.add(new Object[]{hw.get(i), i==0?1:2}); used+=lh; }
                used+=fs*.18f;
            }
            if (used<=need || fs<=dp(9.5f)) break;
            fs-=dp(0.5f); lh=fs*1.42f; maxw=bw-pad*2-dp(14f);
        }
        Paint bg=P(); Paint tp=g.tp;
        float ty=top+dp(22f)+fs*.80f;
        for (Object[] ln:lines) {
            String s=(String)ln[0]; int kind=(Integer)ln[1];
            tp.setStyle(Paint.Style.FILL); tp.setShader(null); tp.setTextAlign(Paint.Align.LEFT);
            if (kind==0){ // judul bagian
                ty+=fs*.35f;
                bg.setColor(0xFFFFC857); g.rf.set(bx+pad, ty-fs*.95f, bx+pad+dp(4f), ty+fs*.15f);
                c.drawRoundRect(g.rf, dp(2f), dp(2f), bg);
                tp.setTextSize(fs*1.12f); tp.setColor(0xFF1B2A55);
                c.drawText(s, bx+pad+dp(12f), ty, tp);
                ty+=fs*1.65f;
            } else {    // paragraf
                tp.setTextSize(fs); tp.setColor(0xFF3A4458);
                // The dot is drawn only on a bullet's first line.
                if (kind==1){ bg.setColor(0xFFFFC857); c.drawCircle(bx+pad+dp(4f), ty-fs*.30f, dp(2.6f), bg); }
                c.drawText(s, bx+pad+dp(14f), ty, tp);
                ty+=lh;
            }
        }
        button(c,"back","KEMBALI", w/2f, h*.945f, w*.50f, Math.min(h*.060f,dp(50f)), 4, true);
    }

    // --- Pengaturan -------------------------------------------------------------
    void drawSettings(Canvas c) {
        float w=g.W, h=g.H;
        bgDay(c);
        title(c, "PENGATURAN", h*.10f, w*.12f);
        float bw=w*.86f, bh=Math.min(h*.072f,dp(58f));
        float y=h*.235f, gap=bh*1.22f;
        barisPengaturan(c,"t_shake","Getar layar",   0, shakeOn, "", y, bw, bh);
        barisPengaturan(c,"t_fx",   "Partikel & efek",0, fxOn,   "", y+gap, bw, bh);
        barisPengaturan(c,"t_snd",  "Efek suara",    0, sndOn,   "", y+gap*2, bw, bh);
        String loca = L.en?"English":"Indonesia";
        barisPengaturan(c,"t_lang","Bahasa", 1, false, loca, y+gap*3, bw, bh);
        barisPengaturan(c,"profil","Profil saya", 1, false, accUser, y+gap*4, bw, bh);
        String info = L.t("Level terbuka")+" "+unlocked+"/10   \u2022   "
                     +L.t("Skor terbaik")+" "+g.best;
        g.tp.setTextSize(dp(12.5f));
        float iw=g.tp.measureText(info)+dp(36f);
        // A 34dp pill centered on the info row; its width is the text width plus 36dp.
        pil(c, w/2f-iw/2, y+gap*5+dp(6f)-dp(17f), w/2f+iw/2, y+gap*5+dp(6f)+dp(17f),
                 dp(17f), 0xB3101725, false);
        Paint tp=g.tp; tp.setStyle(Paint.Style.FILL); tp.setShader(null); tp.setTextAlign(Paint.Align.CENTER);
        tp.setTextSize(dp(12.5f)); tp.setColor(0xFFFFFFFF);
        c.drawText(info, w/2f, y+gap*5+dp(6f)+dp(4.5f), tp);
        button(c,"back","KEMBALI", w/2f, h*.93f, w*.50f, Math.min(h*.070f,dp(54f)), 4, true);
    }

}
