package id.elrenix.neiloong;

import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Antrean pengiriman jaringan di atas Room: pesan dikirim berurutan oleh satu utas pekerja.
 */
public class Net {

    /** Batas jumlah item yang boleh menunggu di antrean; item terlama dibuang bila penuh. */
    private static final int MAKS_ANTRE = 1000;

    /** Satu entri antrean keluar; dijalankan berurutan oleh utas pekerja. */
    private static final class Item {
        Runnable task;   // dijalankan utas pekerja saat item ini diambil dari antrean
        String line;     // isi baris final — dibaca tepat SEBELUM dikirim (yang terakhir menang)
        boolean startsP;
        boolean startsE;
    }

    public final ConcurrentLinkedQueue<String> in = new ConcurrentLinkedQueue<>();
    public volatile boolean connected;
    public volatile boolean hosting;
    public volatile boolean listing;     // sedang mengambil daftar ruangan terbuka
    public volatile String status = "";
    /** Daftar ruangan terbuka hasil listOnline(). */
    public final java.util.List<String[]> rooms = java.util.Collections.synchronizedList(new java.util.ArrayList<String[]>());
    public volatile String listStatus = "";

    private Room room;

    /** Antrean keluar (FIFO), dijaga oleh antreLock. */
    private final ArrayDeque<Item> antre = new ArrayDeque<>();
    private final Object antreLock = new Object();

    // Item P dan E yang masih menunggu di antrean, untuk digabung dengan baris baru; dijaga oleh antreLock.
    private Item pendP;  // item P yang masih menunggu
    private Item pendE;  // item E yang masih menunggu
    private Thread penulis;
    private volatile boolean latar; // mode latar, diteruskan ke Room

    /** Juga diterapkan ke Room aktif dan yang dibuat kemudian. */
    public void setLatar(boolean l) { latar = l; Room r = room; if (r != null) r.latar = l; }

    private void tambah(Item item) {
        synchronized (antreLock) {
            // When the queue is full the oldest item is dropped. A dropped pending P/E item is
            // forgotten so later lines are not merged into an item that will never run.
            if (antre.size() >= MAKS_ANTRE) {
                Item t = antre.pollFirst(); // buang item terlama
                if (t == pendP) pendP = null;
                if (t == pendE) pendE = null;
            }
            antre.addLast(item);
            // Only one worker is ever started. It lives for the life of this object and keeps
            // order strictly FIFO.
            if (penulis == null) {
                penulis = new Thread(new Runnable() { public void run() { jalankan(); } }, "net-tulis");
                penulis.setDaemon(true);
                penulis.start();
            }
            // Only the single worker waits on antreLock, so notify is enough.
            antreLock.notify();
        }
    }

    /** Utas pekerja: ambil item dari antrean lalu jalankan, berulang. */
    private void jalankan() {
        for (;;) {
            Item item;
            synchronized (antreLock) {
                while (antre.isEmpty()) {
                    try { antreLock.wait(); } catch (InterruptedException e) { return; }
                }
                item = antre.pollFirst();
                // Once taken, an item stops being pending. Later P/E lines then start a new item
                // instead of editing one that is already being sent.
                if (item == pendP) pendP = null;
                if (item == pendE) pendE = null;
            }
            // A failing task is swallowed so the worker keeps draining the queue.
            try { if (item.task != null) item.task.run(); } catch (Throwable t) {}
        }
    }

    /** Masukkan tugas ke antrean. */
    private void tugas(Runnable r) {
        Item i = new Item();
        i.task = r;
        tambah(i);
    }

    /** Menggabung dua baris E berkunci sama; entri baru menggantikan entri lama dengan kunci yang sama. */
    static String gabungE(String lama, String baru) {
        // Lines look like "E <key> <entry>|<entry>…", and each entry's name precedes its first
        // comma. The search starts at 2 to skip "E ".
        int s1 = lama.indexOf(' ', 2), s2 = baru.indexOf(' ', 2);
        // With a different key, or a malformed or empty old line, the old content is dropped and
        // the new line wins.
        if (s1 < 0 || s2 < 0 || !lama.substring(2, s1).equals(baru.substring(2, s2)) || s1 + 1 >= lama.length())
            return baru;
        java.util.LinkedHashMap<String, String> p = new java.util.LinkedHashMap<>();
        for (String t : lama.substring(s1 + 1).split("\\|")) { int c = t.indexOf(','); if (c > 0) p.put(t.substring(0, c), t); }
        // Removing before putting moves an updated entry to the end. "E k a,1|b,2" merged with "E
        // k b,3|c,4" gives "E k a,1|b,3|c,4". Entries without a name before a comma are dropped.
        for (String t : baru.substring(s2 + 1).split("\\|")) { int c = t.indexOf(','); if (c > 0) { p.remove(t.substring(0, c)); p.put(t.substring(0, c), t); } }
        StringBuilder r = new StringBuilder(baru.substring(0, s2 + 1));
        boolean awal = true;
        for (String t : p.values()) { if (!awal) r.append('|'); r.append(t); awal = false; }
        return r.toString();
    }

    /** Callback dari Room yang memperbarui status dan connected. */
    private Room.Cb callbacks() {
        return new Room.Cb() {
            @Override
            public void status(String s) { status = s; }
            @Override
            public void connected(boolean c) { connected = c; }
        };
    }

    public synchronized void bukaDunia(String kode, String user, String nama, String info) {
        close();
        hosting = true;
        // This resets the last-sent status so the first non-"L" setStatus on the new room is
        // actually sent.
        statusKirim = "L";
        room = new Room(in, callbacks());
        room.latar = latar;
        status = "Sedang menghubungi server...";
        room.buka(kode, user, nama, info);
    }

    public synchronized void masukDunia(String kode, String user, String info) {
        // close() first drops the previous Room and everything still queued for it.
        close();
        hosting = false;
        room = new Room(in, callbacks());
        room.latar = latar;
        status = "Sedang menghubungi server...";
        room.masuk(kode, user, info);
    }

    /** Ambil daftar ruangan terbuka dari server di utas latar. */
    public void listOnline() {
        if (listing) return;
        listing = true;
        listStatus = "Sedang menghubungi server...";
        rooms.clear();
        new Thread(new Runnable() { public void run() {
            try {
                java.util.List<String[]> r = Room.daftar();
                rooms.addAll(r);
                listStatus = r.isEmpty() ? "Belum ada ruangan terbuka" : "Ruangan terbuka:";
            } catch (Exception e) {
                listStatus = "Gagal menghubungi server";
            } finally {
                listing = false;
            }
        } }, "net-daftar").start();
    }

    public java.util.List<String[]> riwayat() { Room r = room; return r == null ? new java.util.ArrayList<String[]>() : r.riwayat(); }

    public void segarkan() { Room r = room; if (r != null) r.segarkan(); }

    public void ubahInfo(final String info) {
        final Room r = room;
        if (r == null) return;
        tugas(new Runnable() { public void run() { r.ubahInfo(info); } });
    }

    private volatile String statusKirim = "L"; // status terakhir yang dikirim
    public void setStatus(final String s) {
        final Room r = room;
        // The status is only sent while hosting and connected, and repeats of the last sent value
        // are skipped.
        if (r == null || !hosting || !connected || s.equals(statusKirim)) return;
        statusKirim = s;
        tugas(new Runnable() { public void run() { r.setStatus(s); } });
    }
    public int jumlah() { Room r = room; return r == null ? 0 : r.jumlahHadir(); }
    public String statusRuang() { Room r = room; return r == null ? "L" : r.rStatus; }
    public int seedRuang() { Room r = room; return r == null ? 0 : r.rSeed; }
    public int modeRuang() { Room r = room; return r == null ? 0 : r.rMode; }
    /** Nama admin ruangan; "" bila belum ada ruangan. */
    public String adminNama() { Room r = room; return r == null ? "" : r.adminNama(); }
    public String namaDunia() { Room r = room; return r == null ? "" : r.dunia; }

    /** Baris P dan E yang masih menunggu digabung dengan yang baru; baris lain diantrekan biasa. */
    public void send(final String line) {
        // Lines sent while disconnected are dropped, not queued.
        if (!connected) return;
        final Room r = room;
        if (r == null) return;
        final boolean isP = line.startsWith("P "), isE = line.startsWith("E ");
        synchronized (antreLock) {
            // Only the newest P line matters, so the waiting item's line is overwritten. The
            // worker reads it under the same lock just before sending.
            if (isP && pendP != null) { pendP.line = line; return; }           // P: baris terakhir yang menang
            // An E line with another key (level) is queued after the waiting one, not merged.
            if (isE && pendE != null && pendE.line.startsWith(line.substring(0, line.indexOf(' ', 2) + 1))) {
                pendE.line = gabungE(pendE.line, line); return; // E: gabungkan dengan yang menunggu
            }
            final Item item = new Item();
            item.line = line;
            item.task = new Runnable() { public void run() {
                String baris;
                synchronized (antreLock) { baris = item.line; } // baca isi terakhir tepat sebelum dikirim
                r.send(baris);
            } };
            // These are remembered as pending so the next P/E line can be merged into them until
            // the worker takes them.
            if (isP) pendP = item;
            if (isE) pendE = item;
            tambah(item);
        }
    }

    public synchronized void close() {
        connected = false;
        hosting = false;
        if (room != null) { room.close(); room = null; }
        // Incoming lines from the old room are discarded too, so a new room starts with an empty
        // inbox.
        in.clear();
        synchronized (antreLock) { antre.clear(); pendP = null; pendE = null; }
    }
}
