/*
 * Translates Indonesian interface strings into English while the English flag is on, and returns
 * them unchanged otherwise. The static initializer fills two tables once. Fixed strings go into an
 * exact-match map. Templates with placeholders are compiled into regex patterns and then sorted.
 * Each lookup through t checks a shared memo cache, then the exact map, then the patterns; each
 * captured fragment is looked up again recursively, to a fixed depth, before it is spliced into
 * the English template. The memo, maps and pattern list are shared static state guarded by the
 * class lock in set and terjemah, while the flag itself is read without that lock.
 */
package id.elrenix.neiloong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static; the tables below are filled once by the static block at the end of the
 * class, which runs during class initialisation before any method here can run.
 */
public final class L {

    /**
     * Read by t without locking; volatile makes a value written by set visible to other threads
     * without them taking the class lock.
     */
    public static volatile boolean en;

    public static Locale loc() {
        // English returns the shared Locale.US constant while Indonesian builds a new locale
        // object on each call; the choice follows the flag at the moment of the call.
        return en ? Locale.US : new Locale("id", "ID");
    }

    /**
     * Indonesian strings without any '{' mapped straight to their English text; filled only during
     * class initialisation.
     */
    private static final HashMap<String, String> exact = new HashMap<>();
    /**
     * Compiled placeholder templates; the static block sorts them, and polaCocok returns the first
     * one that fully matches.
     */
    private static final ArrayList<Pat> pats = new ArrayList<>();
    /**
     * Cache of finished lookups, including strings with no translation, which map to themselves so
     * a repeated miss skips the pattern scan; touched only under the class lock.
     */
    private static final HashMap<String, String> memo = new HashMap<>();

    /**
     * Shares the class lock with terjemah, so the memo is never cleared in the middle of a lookup;
     * it is emptied on every call, whichever way the flag moves.
     */
    public static synchronized void set(boolean toEnglish) {
        en = toEnglish;
        memo.clear();
    }

    public static String t(String s) {
        // Null, empty and one-character strings, and every string while Indonesian is active, come
        // back as the same reference without taking the lock or touching the tables.
        if (!en || s == null || s.length() < 2) return s;
        return terjemah(s, 0);
    }

    /**
     * Lookup order is memo, exact map, then patterns. depth counts how many pattern captures deep
     * this call sits, so pattern matching runs only at depths 0, 1 and 2, and a capture reached at
     * depth 3 gets only the memo and exact map. Java's reentrant locking lets polaCocok call back
     * in on the same thread.
     */
    private static synchronized String terjemah(String s, int depth) {
        String menjadi = memo.get(s);
        // A miss stores the input itself as its value, so a null here means the string has not
        // been cached since the last clear.
        if (menjadi != null) return menjadi;
        String hasil = exact.get(s);
        // Exact entries win over patterns, and the depth check bounds recursion through captured
        // text.
        if (hasil == null && depth < 3) hasil = polaCocok(s, depth);
        // Text nothing matched falls back to the original string.
        if (hasil == null) hasil = s;
        // Clears the whole cache rather than evicting single entries: the map can reach 4001
        // entries, and the next miss empties it before storing, so its size never exceeds 4001.
        if (memo.size() > 4000) memo.clear();
        memo.put(s, hasil);
        return hasil;
    }

    /**
     * True only for a non-empty run of digits; Character.isDigit also accepts digits from other
     * scripts, not just 0-9. Empty text returns false, so an empty fill-in is sent to terjemah
     * rather than copied.
     */
    private static boolean angka(String isi) {
        for (int i = 0; i < isi.length(); i++) {
            if (!Character.isDigit(isi.charAt(i))) return false;
        }
        return isi.length() > 0;
    }

    /**
     * Walks the sorted patterns and returns the English text for the first whose regex matches the
     * whole string, or null when none does. The hint test is a cheap substring check that skips
     * the regex for templates whose longest literal is absent. Example: "Mode: Balapan" matches
     * "Mode: {}", the capture "Balapan" is found in the exact map as "Race", giving "Mode: Race".
     */
    private static String polaCocok(String s, int depth) {
        for (Pat p : pats) {
            if (!s.contains(p.hint)) continue;
            Matcher m = p.re.matcher(s);
            // matches requires the entire string to fit, so a template is never applied to just
            // part of a sentence.
            if (!m.matches()) continue;
            StringBuilder sb = new StringBuilder();
            // Slots in the English template are filled left to right with groups 1, 2 and so on;
            // both {} and {n} on the Indonesian side become a plain {} on the English side, so
            // their order must line up.
            int gIdx = 1;
            int from = 0;
            while (from < p.out.length()) {
                // Finds the next slot; the text after the last slot is copied verbatim before the
                // loop ends.
                int ph = p.out.indexOf("{}", from);
                if (ph < 0) {
                    sb.append(p.out, from, p.out.length());
                    break;
                }
                sb.append(p.out, from, ph);
                String isi = "";
                // A slot with no group left is filled with empty text instead of throwing.
                if (gIdx <= m.groupCount()) { isi = m.group(gIdx); gIdx++; }
                // Captured text that is not a plain number is translated too
                if (!angka(isi)) isi = terjemah(isi, depth + 1);
                sb.append(isi);
                // Skips the two characters of {} so scanning resumes right after the slot.
                from = ph + 2;
            }
            // Stops at the first matching pattern; later patterns are not tried even if they would
            // also match.
            return sb.toString();
        }
        // null tells terjemah to fall back to the input.
        return null;
    }

    // "{}" matches any text, "{n}" only digits; the longest literal part becomes the quick-check hint
    private static void register(String idn, String eng) {
        // Any '{' sends the entry to the pattern list; entries without one are stored verbatim,
        // and an exact key registered twice keeps the later value.
        if (idn.indexOf('{') < 0) { exact.put(idn, eng); return; }
        Pat p = new Pat();
        p.out = eng;
        StringBuilder re = new StringBuilder();
        String hint = "";
        int i = 0;
        while (i < idn.length()) {
            int ph = idn.indexOf("{}", i);
            int pn = idn.indexOf("{n}", i);
            // Picks whichever placeholder comes first; when one kind is absent its index is -1 and
            // the other index is used.
            int at = (ph < 0) ? pn : (pn < 0 ? ph : Math.min(ph, pn));
            if (at < 0) {
                // Trailing literal after the last placeholder; it is empty when the template ends
                // with a placeholder, and the quoted empty string adds nothing to the match.
                String lit = idn.substring(i);
                re.append(Pattern.quote(lit));
                if (lit.length() > hint.length()) hint = lit;
                break;
            }
            String lit = idn.substring(i, at);
            if (lit.length() > 0) {
                // Quoting keeps characters such as '(', '[', '.', '+', '#' or '?' in the
                // Indonesian text literal instead of letting them act as regex syntax.
                re.append(Pattern.quote(lit));
                // Only a strictly longer literal replaces the hint, so among literals of equal
                // length the first one stays.
                if (lit.length() > hint.length()) hint = lit;
            }
            // {n} becomes a digits-only group and {} a lazy any-text group, and i skips the 3 or 2
            // characters of the placeholder. Example: "Hal {n}/{n}" compiles to quoted "Hal ",
            // (\d+), quoted "/", (\d+), plus a quoted empty tail, with hint "Hal ".
            if (at == pn) { re.append("(\\d+)"); i = at + 3; }
            else { re.append("(.+?)"); i = at + 2; }
        }
        p.hint = hint;
        // DOTALL lets a {} capture run across line breaks.
        p.re = Pattern.compile(re.toString(), Pattern.DOTALL);
        pats.add(p);
    }

    /**
     * One compiled template: hint is its longest literal for the contains pre-check, re is the
     * regex that must match the whole string, and out is the English text with {} slots.
     */
    private static final class Pat {
        String hint;
        Pattern re;
        String out;
    }

    static {
        // Order matters only for repeated exact keys and for patterns with equal hint length,
        // because the sort at the end reorders patterns by hint length.
        register("Menyiapkan dunia Neiloong...", "Preparing the Neiloong world...");
        register("Server lambat merespons, mohon tunggu...", "The server is slow to respond, please wait...");
        register("Memeriksa akun...", "Checking account...");
        register("Memeriksa pembaruan...", "Checking for updates...");
        register("Siap!", "Ready!");

        register("Petualangan si Naga Gemoy", "The Adventure of Gemoy the Dragon");
        register("BERMAIN", "PLAY");
        register("PERINGKAT GLOBAL", "GLOBAL RANKING");
        register("PROFIL", "PROFILE");
        register("CARA MAIN", "HOW TO PLAY");
        register("PENGATURAN", "SETTINGS");
        // Two any-text captures: "Masuk sebagai abc   •   Skor terbaik 120" gives "Signed in as
        // abc   •   Best score 120"; the non-digit name is also looked up and comes back unchanged
        // when unknown.
        register("Masuk sebagai {}   •   Skor terbaik {}", "Signed in as {}   •   Best score {}");
        register("KEMBALI", "BACK");
        register("PILIH LEVEL", "SELECT LEVEL");
        // Very broad: digits, two spaces, then any text; the text part is translated recursively,
        // so "3  Kali Kecil" becomes "3  Little Creek".
        register("{n}  {}", "{}  {}");
        register("Level {n}  •  {}", "Level {}  •  {}");
        // Both groups are digit-only, so "Level 3 • Skor 120" becomes "Level 3 • Score 120" with
        // the numbers copied unchanged.
        register("Level {n} • Skor {n}", "Level {} • Score {}");
        register("Taman Pagi", "Morning Garden");
        register("Jalan Kampung", "Village Road");
        register("Jam Berangkat", "Rush Hour");
        register("Kali Kecil", "Little Creek");
        register("Banjir Pertama", "First Flood");
        register("Macet Parah", "Terrible Traffic");
        register("Arus Deras", "Strong Current");
        register("Kura-kura Selam", "Diving Turtles");
        register("Malam Hari", "Nighttime");
        register("Raja Jalanan", "King of the Road");
        register("PEMBARUAN", "UPDATE");
        register("Aplikasi perlu diperbarui", "App update required");
        register("Versi Anda:  {}", "Your version:  {}");
        register("Versi terbaru:  {}", "Latest version:  {}");
        register("Bermain hanya bisa dilakukan dengan versi terbaru.", "Playing is only possible with the latest version.");
        register("Unduh, lalu pasang di atas aplikasi lama (data tetap aman).", "Download it, then install it over the old app (your data stays safe).");
        register("UNDUH PEMBARUAN", "DOWNLOAD UPDATE");
        register("Setelah selesai, buka berkas APK yang diunduh.", "When finished, open the downloaded APK file.");
        register("Belum ada pengumuman versi", "No version announcement yet");
        register("Aplikasi sudah versi terbaru", "The app is up to date");
        register("Tidak bisa memeriksa pembaruan", "Can't check for updates");
        register("Alamat unduhan tidak valid", "Invalid download address");
        register("Tidak ada peramban untuk membuka tautan", "No browser available to open the link");
        register("Masuk atau buat akun untuk bermain", "Sign in or create an account to play");
        register("Akun: {}", "Account: {}");
        register("Neiloong dimainkan lewat internet", "Neiloong is played over the internet");
        register("MASUK", "SIGN IN");
        register("DAFTAR AKUN BARU", "CREATE NEW ACCOUNT");
        register("COBA LAGI", "TRY AGAIN");
        register("Akun tersimpan di HP ini untuk masuk otomatis.", "Your account is saved on this phone for automatic sign-in.");
        register("Tidak bisa menghubungi server. Periksa internet Anda.", "Can't reach the server. Check your internet connection.");
        register("Akun tidak ditemukan. Silakan daftar atau masuk lagi.", "Account not found. Please register or sign in again.");
        register("Kata sandi akun berubah. Silakan masuk lagi.", "Your account password has changed. Please sign in again.");
        register("Anda sudah keluar", "You have signed out");
        register("Username 3-12 karakter: huruf kecil, angka, atau _", "Username: 3-12 characters, lowercase letters, numbers or _");
        register("Kata sandi minimal 4 karakter", "Password must be at least 4 characters");
        register("Server tidak menjawab", "The server isn't responding");
        register("Username \"{}\" sudah dipakai", "The username \"{}\" is already taken");
        register("Akun \"{}\" berhasil dibuat", "Account \"{}\" created successfully");
        register("Akun \"{}\" tidak ditemukan", "Account \"{}\" not found");
        register("Data akun rusak", "Account data is corrupted");
        register("Kata sandi salah", "Wrong password");
        register("Berhasil masuk sebagai {}", "Signed in as {}");
        register("Dibatalkan", "Cancelled");
        register("Buat akun baru", "Create a new account");
        register("Masuk ke akun", "Sign in to your account");
        register("Pilih username dan kata sandi. Akun tersimpan di HP ini untuk masuk otomatis.", "Choose a username and password. Your account is saved on this phone for automatic sign-in.");
        register("Masukkan username dan kata sandi akunmu.", "Enter your account's username and password.");
        register("username (huruf kecil/angka, 3-12)", "username (lowercase letters/numbers, 3-12)");
        register("kata sandi (minimal 4)", "password (at least 4)");
        register("LIHAT", "SHOW");
        register("GABUNG", "JOIN");
        register("SEMBUNYI", "HIDE");
        register("DAFTAR", "REGISTER");
        register("BATAL", "CANCEL");
        register("HAPUS", "DELETE");

        register("DUNIA", "WORLDS");
        register("Masuk sebagai: {}", "Signed in as: {}");
        register("Pilih dunia atau buat dunia baru", "Choose a world or create a new one");
        register("KELUAR AKUN", "SIGN OUT");
        register("DUNIA SAYA", "MY WORLDS");
        register("DUNIA LAIN", "OTHER WORLDS");
        register("Belum ada dunia. Buat dunia barumu!", "No worlds yet. Create your own!");
        register("Belum ada dunia aktif dari pemain lain", "No active worlds from other players yet");
        // Lazy groups under a full match: "Kebun  [AB12]  (3 org)" splits into "Kebun", "AB12" and
        // "3"; the first two are looked up as text, and the count is copied as it is.
        register("{}  [{}]  ({n} org)", "{}  [{}]  ({} people)");
        register("{}  ({n})  GABUNG", "{}  ({})  JOIN");
        register("{}  ({n})  LIHAT", "{}  ({})  WATCH");
        register("{}  (tutup)", "{}  (closed)");
        register("Hal {n}/{n}", "Page {}/{}");
        register("BUAT DUNIA", "CREATE WORLD");
        register("SEGARKAN", "REFRESH");
        register("SEDANG BERMAIN", "NOW PLAYING");
        register("DI LOBI", "IN LOBBY");

        register("Nama dunia baru", "New world name");
        register("mis. Dunia Seru", "e.g. Fun World");
        register("Hapus dunia?", "Delete world?");
        register("Dunia \"{}\" (kode {}) akan dihapus dari akunmu.", "World \"{}\" (code {}) will be deleted from your account.");
        register("Nama dunia \"{}\" sudah dipakai", "The world name \"{}\" is already taken");
        register("Dunia dibuat (kode {})", "World created (code {})");
        register("Gagal membuat dunia", "Failed to create the world");
        register("Dunia dihapus", "World deleted");
        register("Gagal menghapus dunia", "Failed to delete the world");
        register("Gagal menghubungi server", "Can't reach the server");
        register("Dunia ini sedang tidak dibuka admin", "This world isn't open by its admin right now");
        register("Nama dunia tidak boleh kosong", "The world name can't be empty");
        register("Kode dunia penuh, coba lagi", "World codes are full, try again");

        register("PERINGKAT", "RANKING");
        register("Skor terbaik semua pemain", "Best scores of all players");
        register("{} (Anda)", "{} (You)");
        register("Belum ada skor. Mainkan dunia dan jadilah yang pertama!", "No scores yet. Play a world and be the first!");
        register("Belum ada skor", "No scores yet");
        // Three digit groups: "Peringkat Anda: #2 dari 15   •   skor 900" becomes "Your rank: #2
        // of 15   •   score 900".
        register("Peringkat Anda: #{n} dari {n}   •   skor {n}", "Your rank: #{} of {}   •   score {}");
        register("Peringkat Anda: belum ada skor", "Your rank: no score yet");

        register("Bergabung {}", "Joined {}");
        register("baru bergabung", "just joined");
        register("Baru bergabung", "Just joined");
        register("Ketuk untuk menulis bio...", "Tap to write a bio...");
        register("UBAH", "EDIT");
        register("WARNA NAMA", "NAME COLOR");
        register("Skor terbaik", "Best score");
        register("Dunia dibuat", "Worlds created");
        register("PILIH KARAKTER", "CHOOSE CHARACTER");
        register("Naga Gemoy", "Gemoy Dragon");
        register("Naga Pita", "Ribbon Dragon");
        register("Kucing Oren", "Orange Cat");
        register("Kelinci Mint", "Mint Bunny");
        register("Beruang Madu", "Honey Bear");
        register("Naga Ungu", "Purple Dragon");
        register("Panda Bulat", "Round Panda");

        register("Bio profil", "Profile bio");
        register("tulis sesuatu tentang dirimu", "write something about yourself");
        register("Nama pemain", "Player name");
        register("nama", "name");
        register("Bergabung", "Joined");
        register("UBAH PROFIL", "EDIT PROFILE");
        register("TUTUP", "CLOSE");
        register("Pemain ini belum membuat profil.", "This player hasn't created a profile yet.");
        register("Memuat profil...", "Loading profile...");

        register("Admin dunia", "World admin");
        register("Anda admin", "You are the admin");
        register("Anda", "You");
        register("Kode: {}   •   Anda admin", "Code: {}   •   You are the admin");
        register("Kode: {}   •   Admin: {}", "Code: {}   •   Admin: {}");
        register("Pemain di dunia: {n}/{n}", "Players in the world: {}/{}");
        register("Mode: {}", "Mode: {}");
        register("Kerja Sama", "Co-op");
        register("Balapan", "Race");
        register("KERJA SAMA", "CO-OP");
        register("BALAPAN", "RACE");
        register("Chat Lobi", "Lobby Chat");
        register("Belum ada chat.", "No chat yet.");
        // Holds a line break but no '{', so it is an exact entry that matches only the full
        // two-line text.
        register("Belum ada chat.\nJadilah yang pertama menyapa!", "No chat yet.\nBe the first to say hi!");
        register("Ketik pesan...", "Type a message...");
        register("GABUNG DUNIA ACAK", "JOIN RANDOM WORLD");
        register("Pilih dunia atau gabung dunia acak", "Choose a world or join a random one");
        register("PILIH", "SELECT");
        register("KIRIM", "SEND");
        // The prefix is a surrogate pair of two UTF-16 units; it is an exact key like any other.
        register("\uD83C\uDF10 Terjemahkan", "\uD83C\uDF10 Translate");
        register("Terjemahkan", "Translate");
        register("Menerjemahkan...", "Translating...");
        register("Sudah dalam bahasa Anda", "Already in your language");
        register("Tidak bisa diterjemahkan", "Can't be translated");
        register("KREDIT", "CREDITS");
        register("• Kamus terjemahan dilatih dari data Tatoeba (CC BY 2.0).", "• The translation dictionary is trained on Tatoeba data (CC BY 2.0).");

        register("{n} pemain", "{} players");
        register("MULAI!", "START!");
        register("Membuka dunia...", "Opening the world...");
        register("Menunggu admin memulai permainan...", "Waiting for the admin to start the game...");
        register("Dunia tetap hidup selama admin terhubung.", "The world stays alive as long as the admin is connected.");
        register("KELUAR", "LEAVE");

        register("Halo! \uD83D\uDC4B", "Hello! \uD83D\uDC4B");
        register("Ayo mulai!", "Let's start!");
        register("Tunggu aku", "Wait for me");
        register("Keren! \uD83D\uDD25", "Cool! \uD83D\uDD25");
        register("Bantu aku!", "Help me!");

        register("GERAK", "MOVEMENT");
        register("• Geser jari = lompat ke arah geseran. Ketuk = maju.", "• Swipe = hop in the swipe direction. Tap = move forward.");
        register("• Karakter menghadap arah lompatnya.", "• The character faces the direction it hops.");
        register("BAHAYA", "DANGERS");
        register("• Mobil: bagian depan yang menabrak membuat nyawa berkurang.", "• Cars: being hit by the front costs you a life.");
        register("   Menabrak bagian belakang mobil hanya membuat pusing.", "   Bumping into the back of a car only makes you dizzy.");
        register("• Sungai: berdiri di kayu/kura-kura. Kura-kura bisa selam!", "• River: stand on logs/turtles. Turtles can dive!");
        register("• Pohon, semak, batu itu padat: menabrak = pusing.", "• Trees, bushes and rocks are solid: bumping = dizzy.");
        register("• Pemain lain juga padat: tidak bisa ditembus.", "• Other players are solid too: you can't pass through them.");
        register("• Musuh menggigit! Awas tanda seru dan panah merah/ungu:", "• Enemies bite! Watch for the exclamation mark and red/purple arrows:");
        register("   panah bernomor 1-3 = 3 langkah berikutnya mereka.", "   numbered arrows 1-3 = their next 3 steps.");
        register("ITEM", "ITEMS");
        register("• Botol susu +50, paha ayam +100. Ambil semua = bonus +200.", "• Milk bottle +50, chicken drumstick +100. Collect them all = +200 bonus.");
        register("• Baris rumput = tempat kembali bila jatuh. Selesaikan sebelum waktu habis.", "• Grass rows are where you return to if you fall. Finish before time runs out.");
        register("• Kerja sama: nyawa dan item dipakai bersama, semua harus sampai.", "• Co-op: lives and items are shared; everyone must reach the goal.");
        register("• Balapan: yang pertama sampai gerbang menang level.", "• Race: the first to reach the gate wins the level.");

        // These templates are completed by the exact entries aktif and nonaktif below: "Efek
        // suara: nonaktif" becomes "Sound effects: off" through one recursive lookup.
        register("Getar layar: {}", "Screen shake: {}");
        register("Partikel & efek: {}", "Particles & effects: {}");
        register("Efek suara: {}", "Sound effects: {}");
        register("aktif", "on");
        register("nonaktif", "off");
        register("Profil saya: {}", "My profile: {}");
        // The literal "/10" sits in both templates, so only text with exactly that maximum
        // matches.
        register("Level terbuka: {}/10   •   Skor terbaik: {}", "Unlocked levels: {}/10   •   Best score: {}");
        register("Bahasa: Indonesia", "Language: English");

        register("Menonton  •  menunggu pemain...", "Watching  •  waiting for players...");
        register("Menonton: {}  •  ketuk layar untuk berganti", "Watching: {}  •  tap the screen to switch");
        register("+{n} pemain lagi", "+{} more players");
        register("LEMPAR", "THROW");
        register("Interaksi dengan {}", "Interact with {}");
        register("Bersiap... semua mulai bersamaan", "Get ready... everyone starts together");
        register("Menunggu pemain lain...", "Waiting for other players...");
        register("KAMU MENANG!", "YOU WIN!");
        // "Skor {}" would also match "Skor 10   Terbaik 20" whole, with "10   Terbaik 20" as its
        // capture; the sort tries "Skor {}   Terbaik {}" first because its hint "   Terbaik " is
        // longer than "Skor ".
        register("Skor {}", "Score {}");
        register("Terbaik {}   •   Sampai level {}", "Best {}   •   Reached level {}");
        register("MENU UTAMA", "MAIN MENU");
        register("KEMBALI KE LOBI", "BACK TO LOBBY");
        register("Menunggu admin...", "Waiting for the admin...");
        register("LANJUTKAN", "RESUME");
        register("MULAI ULANG", "RESTART");
        register("Skor {}   Terbaik {}", "Score {}   Best {}");
        register("Lambai", "Wave");
        register("Joget", "Dance");
        register("Tawa", "Laugh");
        register("Cinta", "Love");
        register("Marah", "Angry");
        register("Terkejut", "Surprised");
        register("Putar", "Spin");
        register("Salto", "Flip");
        register("Goyang", "Groove");
        register("Tos", "High five");
        register("Peluk", "Hug");
        register("Colek", "Poke");
        register("Tantang", "Challenge");
        register("Semangat", "Cheer");
        // The name capture goes through terjemah, so a name equal to an exact key such as Teman is
        // replaced as well.
        register("{} bergabung", "{} joined");
        register("{} keluar", "{} left");
        register("Kamu menang level ini!", "You won this level!");
        register("{} menang level ini!", "{} won this level!");
        register("{} jatuh!", "{} fell!");
        register("{} ambil item", "{} took an item");
        register("Terputus dari dunia", "Disconnected from the world");
        register("Digigit!", "Bitten!");
        register("Aduh! Pusing", "Ouch! Dizzy");
        register("Pusing!", "Dizzy!");
        register("Terhalang oleh {}", "Blocked by {}");
        register("Waktu habis", "Time's up");
        register("Tenggelam!", "Drowned!");
        register("Terbawa arus!", "Swept away!");
        register("Tertabrak!", "Run over!");
        register("Nyam! +100", "Yum! +100");
        register("SEBERANG", "OTHER SIDE");
        register("SUSU", "MILK");
        register("Dapat {}!", "Got {}!");
        // The key count is a {} capture rather than {n}, but the digit check runs on the captured
        // text, so "2" is still copied without a lookup.
        register("Gerbang terkunci! Kunci {}/3", "The gate is locked! Key {}/3");
        register("Kunci {}/3  +150", "Key {}/3  +150");
        register("Gerbang sedang terbuka...", "The gate is opening...");
        register("Gerbang terbuka!", "The gate is open!");
        register("GERBANG", "GATE");
        register("TERBUKA", "OPEN");
        // Cannot collide with "Kunci {}/3  +150", because a full match on "Kunci {}/3" requires
        // the text to end right after "/3".
        register("Kunci {}/3", "Keys {}/3");

        register("Kumpulkan 3 kunci untuk membuka gerbang di akhir", "Collect 3 keys to open the gate at the end");
        register("Masuk lewat gerbang di akhir peta", "Enter through the gate at the end of the map");

        register("Petualangan Seru di Taman", "A Fun Adventure in the Park");
        register("Terkunci: selesaikan {} level", "Locked: clear {} levels");
        register("Dipakai", "In use");
        register("Dipilih", "Selected");

        register("Memasang kunci...", "Inserting the keys...");
        register("Kunci lengkap!", "All keys found!");
        register("Pergi ke gerbang untuk memasang kunci", "Go to the gate to insert the keys");
        register("Semua kunci terkumpul! Menuju gerbang", "All keys collected! Head to the gate");

        register("Halaman", "Page");
        register("Kode", "Code");
        register("orang", "people");
        register("Tertutup", "Closed");
        register("Getar layar", "Screen shake");
        register("Partikel & efek", "Particles & effects");
        register("Efek suara", "Sound effects");
        register("Bahasa", "Language");
        register("Profil saya", "My profile");
        register("Level terbuka", "Unlocked levels");
        register("Level", "Level");

        register("KUNCI DAN GERBANG", "KEYS AND GATE");
        register("KARAKTER", "CHARACTERS");
        register("• Geser jari untuk melompat ke arah geseran. Ketuk untuk maju.", "• Swipe to hop in the swipe direction. Tap to move forward.");
        register("• Karakter menghadap arah lompatannya.", "• Your character faces the direction it hops.");
        register("• Tahan karakter (sentuhan lama) untuk emote dan interaksi.", "• Press and hold your character for emotes and interactions.");
        register("• Mobil: bagian depan yang menabrak mengurangi nyawa. Menabrak bagian belakang hanya membuat pusing.", "• Cars: being hit by the front costs a life. Bumping into the back only makes you dizzy.");
        register("• Sungai: berdirilah di kayu atau kura-kura. Kura-kura bisa menyelam!", "• River: stand on logs or turtles. Turtles can dive!");
        register("• Pohon, semak, dan batu itu padat. Menabraknya membuat pusing.", "• Trees, bushes, and rocks are solid. Bumping into them makes you dizzy.");
        register("• Pemain lain juga padat dan tidak bisa ditembus.", "• Other players are solid too and cannot be walked through.");
        register("• Musuh menggigit! Awasi tanda seru dan panah merah atau ungu: panah bernomor 1 sampai 3 menunjukkan tiga langkah berikutnya.", "• Enemies bite! Watch for the exclamation mark and the red or purple arrows: numbered arrows 1 to 3 show their next three steps.");
        register("• Kumpulkan tiga kunci yang tersebar di peta, lalu pergi ke gerbang di ujung peta.", "• Collect the three keys scattered across the map, then head to the gate at the end of the map.");
        register("• Kunci dimasukkan satu per satu dari kiri ke kanan. Setelah gerbang terbuka, karakter masuk dan level berikutnya dimulai.", "• The keys go in one by one from left to right. Once the gate opens, your character walks in and the next level begins.");
        register("• Botol susu +50 dan paha ayam +100 hanya menambah skor.", "• Milk bottles +50 and chicken drumsticks +100 only add to your score.");
        register("• Item lempar (botol, kotoran, bom asap) bisa ditumpuk tanpa batas dan dilempar ke arah hadap. Lemparan berhenti bila menabrak benda padat.", "• Throwable items (bottle, poop, smoke bomb) stack without limit and are thrown the way you face. Throws stop when they hit something solid.");
        register("• Baris rumput adalah tempat kembali bila jatuh. Selesaikan sebelum waktu habis.", "• Grass rows are where you respawn after a fall. Finish before time runs out.");
        register("• Mulai sebagai Beruang Madu. Selesaikan level untuk membuka karakter lain.", "• You start as the Honey Bear. Clear levels to unlock other characters.");
        register("• Kerja sama: nyawa dibagi bersama dan semua harus sampai.", "• Co-op: lives are shared and everyone must make it.");
        register("• Balapan: yang pertama masuk gerbang menang.", "• Race: the first one through the gate wins.");

        register("Karakter baru terbuka: {}!", "New character unlocked: {}!");
        register("Level {} selesai!", "Level {} complete!");
        register("Menuju level berikutnya...", "On to the next level...");
        register("Terkena botol dari {}!", "Hit by a bottle from {}!");
        register("Terpeleset kotoran dari {}!", "Slipped on droppings from {}!");
        register("Terkena bom asap dari {}!", "Hit by a smoke bomb from {}!");

        register("Menghampiri {}", "Heading to {}");
        register("Gendong", "Carry");
        register("Turunkan", "Put down");
        register("Sedang menggendong atau digendong", "Already carrying or being carried");
        register("Dekati {} dulu", "Get next to {} first");
        register("Menggendong {}...", "Carrying {}...");
        register("Turun di rumput saja", "Get down on grass only");
        register("Turunkan di rumput saja", "Put down on grass only");
        register("Menurunkan {}", "Putting {} down");
        register("{} menggendongmu. Tahan karakter untuk turun", "{} is carrying you. Hold your character to get down");
        // "abc ambil kunci 2/3" gives "abc took a key 2/3"; its hint " ambil kunci " is longer
        // than the hint of "{} ambil item", so it is tried first.
        register("{} ambil kunci {}/3", "{} took a key {}/3");
        register("Teman", "A friend");
        // Countdown seconds: "Tidak terlihat!  5s" becomes "Can't see!  5s".
        register("Tidak terlihat!  {}s", "Can't see!  {}s");
        register("Botol", "Bottle");
        register("Kotoran", "Poop");
        register("Bom Asap", "Smoke Bomb");

        register("Sedang menghubungi server...", "Contacting the server...");
        register("Admin terputus", "Admin disconnected");
        register("Admin terputus, Anda keluar dari dunia", "The admin disconnected, you left the world");
        register("Terputus dari server", "Disconnected from the server");
        register("Terputus", "Disconnected");
        register("Dunia \"{}\" terbuka", "World \"{}\" is open");
        register("Gagal menghubungi server: {}", "Can't reach the server: {}");
        register("tidak ada jaringan", "no network");
        register("Dunia {} tidak sedang dibuka admin", "World {} isn't open by its admin");
        register("Dunia tidak sedang dibuka", "The world isn't open");
        register("Akun ini sudah berada di dunia tersebut", "This account is already in that world");
        // Only a digit count fits here; a count written in words leaves this pattern unmatched.
        register("Dunia penuh ({n} pemain)", "World is full ({} players)");
        register("Terhubung ke \"{}\"", "Connected to \"{}\"");
        register("Belum ada ruangan terbuka", "No open rooms yet");
        register("Ruangan terbuka:", "Open rooms:");

        register("Seberangi jalan dan sungai!", "Cross the roads and rivers!");
        register("Geser jari = lompat   |   Ketuk = maju", "Swipe = hop   |   Tap = forward");
        register("Ambil botol susu & paha ayam. Awas musuh yang menggigit!", "Collect milk bottles & chicken drumsticks. Watch out for biting enemies!");
        register("Ketuk untuk mulai", "Tap to start");
        register("Game Over", "Game Over");
        register("Ketuk untuk main lagi", "Tap to play again");
        register("Kamu Menang!", "You Win!");
        register("Semua 10 level selesai", "All 10 levels completed");
        // Every pattern must already be in the list when the sort below runs.
        register("Sampai level {}", "Reached level {}");

        // Patterns with the longest literal hint are tried first
        Collections.sort(pats, new Comparator<Pat>() {
            @Override
            public int compare(Pat a, Pat b) { return b.hint.length() - a.hint.length(); }
        });
    }
}
