package id.elrenix.neiloong;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import java.util.ArrayList;

/**
 * Antarmuka/HUD game: hitung mundur, MULAI!, pengumuman, kartu kalah/menang,
 * dan menu drawer.
 */
public class GameUi {

    /** Callback hasil ketik teks. */
    interface Teks { void ok(String v); }

    // ---- Tombol drawer / UI ----
    boolean drawer;                 // menu geser terbuka
    float drawerA;                  // animasi geser 0..1

    // ---- Menu emote ----
    boolean menuAktif;              // menu emote terbuka
    String menuTarget;              // id pemain; null = diri sendiri
    float menuCx, menuCy;           // posisi (piksel)
    double menuT0;                  // waktu buka

    final GameView g;
    final ArrayList<Btn> btns = new ArrayList<>();
    Btn press;

    // ---- Hitung mundur di dalam game (3-2-1-MULAI) ----
    int cdLast = -1;                    // hitungan terakhir yang dibunyikan
    /**
     * This is far in the past, so g.t-cdMulai<0.9 fails until a countdown has actually finished.
     */
    double cdMulai = -99;               // waktu hitung mundur habis: memicu "MULAI!"

    static class Btn { final RectF r=new RectF(); String id,label; boolean enabled=true; }

    /** Buka menu emote di (cx,cy). target null = sendiri; kalau punya gendong + sendiri → turun. */
    void bukaMenu(String target, float cx, float cy){
        menuAktif=true; menuTarget=target; menuCx=cx; menuCy=cy; menuT0=g.t;
        g.sfx.play("click",0.7f);
    }

    void drawMenuEmote(Canvas c){
        if(!menuAktif) return;
        // jaga-jaga tutup kalau keadaan tak valid lagi
        if(g.state!=1 || !g.multi.active || !g.multi.net.connected
                || g.multi.penonton || (menuTarget!=null && !g.multi.peers.containsKey(menuTarget))){
            menuAktif=false; return;
        }
        float vw=g.W, vh=g.H;
        Paint p=P();
        boolean diri = menuTarget==null;
        boolean punyaTurun = diri && g.multi.terhubungGendong();
        final int[] opsi = punyaTurun ? Multi.MENU_TURUN : (diri?Multi.MENU_DIRI:Multi.MENU_ORANG);
        int n=opsi.length;
        float pr=dp(27), radius=Math.min(vw*0.30f, dp(96));
        // jaga agar cluster tak keluar layar (sampai padding)
        float pad=radius+pr+dp(6);
        // If the screen is narrower than 2*pad, the max() wins and the centre sits at pad.
        float scx=Math.max(pad, Math.min(vw-pad, menuCx));
        float scy=Math.max(g.hudH+radius+pr+dp(34), Math.min(vh-radius-pr-dp(34), menuCy));
        // Grows 0→1 over 0.18 s after menuT0, so the options spread outward from the centre.
        float grow=(float)Math.min(1.0,(g.t-menuT0)/0.18);

        // redam layar
        p.setColor(0x66000000); c.drawRect(0,0,vw,vh,p);
        // cincin pusat
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(3)); p.setColor(0xCCFFFFFF);
        c.drawCircle(scx,scy,dp(30),p); p.setStyle(Paint.Style.FILL);
        // judul di atas
        String judul = punyaTurun?"Gendong": (diri?"Emote":"Interaksi dengan "+menuTarget);
        outlined(c,judul, vw/2f, Math.max(g.hudH+dp(24), scy-radius-pr-dp(16)), dp(15), 0xFFFFFFFF, 0xFF1B3A6B, Paint.Align.CENTER);

        for(int k=0;k<n;k++){
            int id=opsi[k];
            // The first option sits at the top, and the rest are evenly spaced clockwise. For
            // example, n=4 gives top, right, bottom, left.
            double ang=-Math.PI/2+2*Math.PI*k/n;
            float kx=(float)Math.cos(ang)*radius*grow+scx, ky=(float)Math.sin(ang)*radius*grow+scy;
            Btn b=new Btn(); b.id="emo"+id;
            // The hit area extends 6dp beyond the drawn circle.
            b.r.set(kx-pr-dp(6),ky-pr-dp(6),kx+pr+dp(6),ky+pr+dp(6));
            btns.add(b);
            // Buttons are rebuilt every frame, so the pressed one is matched by id, not by
            // identity.
            boolean tekan=press!=null && press.id.equals(b.id);
            float rr=pr*(tekan?0.92f:1f);
            p.setColor(0x55000000); c.drawCircle(kx,ky+dp(3),rr,p);
            g.useShader(new LinearGradient(0,ky-rr,0,ky+rr, 0xFFFFFFFF, 0xFFCFE4FF, Shader.TileMode.CLAMP));
            c.drawCircle(kx,ky,rr,p); p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2.5f)); p.setColor(0xFF1B3A6B);
            c.drawCircle(kx,ky,rr,p); p.setStyle(Paint.Style.FILL);
            g.text(c,Multi.IKON_EMOTE[id],kx,ky+rr*0.36f,rr*1.05f,0xFFFFFFFF,Paint.Align.CENTER);
            outlined(c,Multi.NAMA_EMOTE[id],kx,ky+rr+dp(14),dp(11),0xFFFFFFFF,0xFF1B3A6B,Paint.Align.CENTER);
        }
    }

    // ====================== HUD & HUBUNGAN ======================

    /** Overlay HUD: pengumuman, mulai, game over/win, drawer. */
    void drawOverlay(Canvas c, float dt){
        float vw=g.W, vh=g.H, hudH=g.hudH;
        Paint p=P();
        // BANNER LEVEL: hanya sekilas di awal level
        if(g.state==1 && g.banner>0){
            // While banner stays above 1 the banner is fully opaque. As it falls below 1 it fades
            // and shifts up by up to 12dp.
            float a=Math.min(1f,g.banner);
            float rise=(1-a)*dp(-12);
            float cy=hudH+dp(46)+rise;
            g.useShader(new LinearGradient(0,cy-dp(30),0,cy+dp(30),
                    ((int)(a*255)<<24)|0xFFC857,((int)(a*255)<<24)|0xF28C1B,Shader.TileMode.CLAMP));
            g.rf.set(vw*0.12f,cy-dp(30),vw*0.88f,cy+dp(30)); c.drawRoundRect(g.rf,dp(30),dp(30),p);
            p.setShader(null);
            // Levels above 10 reuse the 10th name. Level must be at least 1 or the index becomes
            // -1.
            outlined(c,"Level "+g.level+"  •  "+GameView.NAMA[Math.min(g.level,10)-1],
                    vw/2f,cy+dp(7),dp(21),((int)(a*255)<<24)|0xFFFFFF,((int)(a*255)<<24)|0x864300,Paint.Align.CENTER);
        }
        // === HITUNG MUNDUR DI DALAM GAME: 3-2-1 melayang di tengah ===
        if(g.netGame && g.state==1 && g.t<g.startAt){
            // Ceil keeps the digit from reaching 0 while t < startAt. For example, 2.4 s left
            // shows 3 and 0.01 s left shows 1.
            int hit=(int)Math.ceil(g.startAt-g.t);
            // cdLast holds the digit already announced, so the warning sound plays once per whole
            // second rather than every frame.
            if(hit!=cdLast){ cdLast=hit; g.sfx.play("warn",0.9f,1.3f); }
            // redam sedikit area tengah biar angka menonjol
            p.setColor(0x55000000); c.drawRect(0,vh*0.30f,vw,vh*0.56f,p);
            outlined(c,String.valueOf(hit),vw/2f,vh*0.455f,vw*0.30f,0xFFFFE066,0xFF8A4B00,Paint.Align.CENTER);
            outlined(c,"Bersiap... semua mulai bersamaan",vw/2f,vh*0.53f,dp(15),0xFFFFFFFF,0xFF1F5E9E,Paint.Align.CENTER);
        } else if(cdLast!=-1){ // hitung mundur baru habis → GO!
            // This runs on the first frame where the countdown block no longer applies. Resetting
            // cdLast to -1 makes the go sound and the cdMulai stamp happen only once.
            cdLast=-1; cdMulai=g.t; g.sfx.play("go",0.9f);
        }
        // "MULAI!" besar sesaat setelah hitungan habis
        if(g.netGame && g.state==1 && g.t>=g.startAt && g.t-cdMulai<0.9){
            outlined(c,"MULAI!",vw/2f,vh*0.46f,vw*0.16f,0xFFFFFFFF,0xFF2B7A28,Paint.Align.CENTER);
        }
        // alasan kalah
        if(g.state==2 && g.deadT>0.35f){
            // Fades in over 0.25 s after a 0.35 s delay. For example, deadT=0.475 gives af=0.5.
            float af=Math.min(1,(g.deadT-0.35f)*4);
            int a=(int)(af*255);
            outlined(c,g.deadWhy, vw/2f,hudH+dp(70), dp(26), (a<<24)|0xFFFFFF, (a<<24)|0xB71C1C, Paint.Align.CENTER);
        }
        // menunggu pemain lain (atau pengumuman pemenang versus)
        if(g.goalWait && g.state==1){
            String pesan = g.multi.mode==1 && g.multi.winner!=null
                    ? g.multi.notice : "Menunggu pemain lain...";
            p.setColor(0xDD141B3A); g.rf.set(vw*0.12f,vh*0.80f-dp(24),vw*0.88f,vh*0.80f+dp(24));
            c.drawRoundRect(g.rf,dp(24),dp(24),p);
            g.text(c,pesan,vw/2f,vh*0.80f+dp(7),dp(17),0xFFFFE066,Paint.Align.CENTER);
        }
        // pengumuman online sekilas
        if(g.multi.notice.length()>0 && g.t-g.multi.noticeT<3 && !g.goalWait){
            p.setColor(0xDD141B3A); g.rf.set(vw*0.15f,vh*0.86f-dp(20),vw*0.85f,vh*0.86f+dp(20));
            c.drawRoundRect(g.rf,dp(20),dp(20),p);
            g.text(c,g.multi.notice,vw/2f,vh*0.86f+dp(6),dp(15),0xFFFFFFFF,Paint.Align.CENTER);
        }
        // game over / win → kartu dengan bintang + aksi
        if(g.state==3 || g.state==4){
            boolean win=g.state==4;
            p.setColor(0xCC000000); c.drawRect(0,0,vw,vh,p); // redam lebih pekat
            // The card is at least 404dp tall, even on short screens.
            float kw=vw*0.84f, kh=Math.max(dp(404), vh*0.50f);
            float kx=vw/2f-kw/2f, ky=vh*0.47f-kh/2f, kbx=kx+kw, kby=ky+kh;
            panel(c,kx,ky,kbx,kby,dp(26), win?0xFFFFF3C4:0xFFFFFFFF, win?0xFFFFD27A:0xFFE3EAF5, win?0xFFFFA000:0xFF8FA6C8);
            outlined(c,win?"KAMU MENANG!":"GAME OVER", vw/2f,ky+dp(52), Math.min(vw*0.10f,dp(40)), win?0xFFFFD54F:0xFFFF6B6B, win?0xFF8A4B00:0xFF7A13F8, Paint.Align.CENTER);
            if(win){ // bintang menang
                for(int i=0;i<3;i++) star(c,vw/2f+(i-1)*dp(46),ky+dp(96)-(i==1?dp(8):0),dp(20),0xFFFFC107);
            }
            // baris skor, diposisikan relatif kartu
            float ly=ky+dp(win?150:124);
            coin(c,vw/2f-dp(80),ly-dp(8),dp(13)); outlined(c,"Skor "+g.score, vw/2f-dp(58),ly, dp(24),0xFF22364F,0x00FFFFFF,Paint.Align.LEFT);
            outlined(c,"Terbaik "+g.best+"   •   Sampai level "+g.level, vw/2f,ly+dp(28), dp(14),0xFF4A6080,0x00FFFFFF,Paint.Align.CENTER);
            // tombol di bagian bawah kartu
            boolean gendong = g.multi.active && !g.multi.host; // rematch dikomandoi admin
            float by=kby-dp(38), bw=kw*0.78f;
            button(c,"home","MENU UTAMA",       vw/2f, by, bw, dp(46), 6, true);
            button(c,"lobi","KEMBALI KE LOBI",  vw/2f, by-dp(58), bw, dp(46), 1, true);
            button(c,"again", gendong?"Menunggu admin...":"COBA LAGI", vw/2f, by-dp(58)-dp(66), bw, dp(54),
                   gendong?4:0, !gendong && g.t-g.overAt>0.6);
        }
        // menu drawer (burger)
        float drawerTarget = drawer?1f:0f;
        // Eases 1/12 s worth of dt toward the target each frame. At dt=1/60 it moves 20% of the
        // remaining gap, and the min(1,…) clamp snaps instead of overshooting on long frames.
        drawerA += (drawerTarget-drawerA)*Math.min(1,dt*12);
        // Below 0.01 the drawer counts as closed and nothing is drawn or removed.
        if(drawerA>0.01f){
            // The panel slides from x=-w (closed) to x=0 (fully open).
            float w=vw*0.74f, x=-w*(1-drawerA);
            // Dim alpha scales with openness, reaching 0x96 when fully open.
            p.setColor((int)(0x96*drawerA)<<24); c.drawRect(0,0,vw,vh,p);
            p.setColor(0xFF101725); c.drawRect(x,0,x+w,vh,p);
            p.setColor(0x2EFFFFFF); c.drawRect(x+w-dp(1.2f),0,x+w,vh,p); // garis tepi
            // header kartu: judul brand + garis pemisah
            g.tp.setFakeBoldText(true);
            g.text(c,"NEILOONG", x+w/2f, vh*0.085f, vw*0.075f, 0xFFFFC857, Paint.Align.CENTER); g.tp.setFakeBoldText(false);
            g.text(c,"Level "+g.level+"  •  Skor "+g.score, x+w/2f, vh*0.085f+dp(24), dp(12.5f), 0xFF8D99AE, Paint.Align.CENTER);
            p.setColor(0x1FFFFFFF); c.drawRect(x+w/2f-w*0.42f, vh*0.085f+dp(40), x+w/2f+w*0.42f, vh*0.085f+dp(41), p);

            float mw=w*0.84f, mh=Math.min(vh*0.062f, dp(50)), my=vh*0.20f;
            // hapus tombol burger dari daftar sentuh selama drawer terbuka
            for(int i=btns.size()-1;i>=0;i--){
                if(btns.get(i).id.equals("burger")) btns.remove(i);
            }
            // menu drawer: lanjutkan, ulang, bantuan, settings, menu utama
            tombolModern(c,"d_resume","LANJUTKAN",x+w/2f,my,mw,mh,true,true);
            // Restart is enabled only when offline or when this device is host.
            tombolModern(c,"d_restart","MULAI ULANG",x+w/2f,my+mh*1.24f,mw,mh,false,!g.multi.active || g.multi.host);
            tombolModern(c,"help","CARA MAIN",x+w/2f,my+mh*2.48f,mw,mh,false,true);
            tombolModern(c,"settings","PENGATURAN",x+w/2f,my+mh*3.72f,mw,mh,false,true);
            tombolModern(c,"home","MENU UTAMA",x+w/2f,my+mh*4.96f,mw,mh,false,true);
            // versi di footer
            g.text(c,"Pixel Lantern Studio  v3.25.1",x+w/2f,vh*0.96f,dp(11.5f),0xFF6F7C90,Paint.Align.CENTER);
        }
    }

}
