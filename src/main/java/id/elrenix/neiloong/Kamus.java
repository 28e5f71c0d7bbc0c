/*
 * Loads a tab-separated dictionary that is split into bracketed sections into shared static maps
 * and sets, then translates short sentences in either direction between Indonesian and English.
 * Each direction tries an exact whole-sentence entry first, then the longest phrase match of four
 * down to two words, then single words with affix handling, and finally reorders word pairs. muat
 * must run first: until it sets siap, both translation methods return null. The tables are never
 * cleared, so loading a second stream merges into them and later duplicate keys win. bahasa
 * guesses the input language from the same tables.
 */
package id.elrenix.neiloong;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Kamus offline dua arah Indonesia-Inggris yang dimuat dari teks berbagian. */
public final class Kamus {
    /**
     * Written last in muat; being volatile, a thread that reads true also sees the tables filled
     * before that write.
     */
    private static volatile boolean siap;
    /**
     * Maps an informal spelling to a standard Indonesian word; it is applied before any Indonesian
     * lookup and also counts as Indonesian evidence in bahasa.
     */
    private static final HashMap<String, String> slang = new HashMap<>();
    /**
     * Single-word tables: ie is keyed by Indonesian and ei by English; pie/pei hold phrases and
     * mie/mei whole sentences, keyed by lowercase words joined with single spaces.
     */
    private static final HashMap<String, String> ie = new HashMap<>();
    private static final HashMap<String, String> ei = new HashMap<>();
    private static final HashMap<String, String> pie = new HashMap<>();
    private static final HashMap<String, String> pei = new HashMap<>();
    private static final HashMap<String, String> mie = new HashMap<>();
    private static final HashMap<String, String> mei = new HashMap<>();
    // kata-kata yang dipelajari dari bagian [adj] & [benda] kamus
    private static final HashSet<String> adj = new HashSet<>();
    private static final HashSet<String> benda = new HashSet<>();
    private static final HashSet<String> partikel = new HashSet<>();
    /**
     * Filled only by muat from the first word of each adj/benda entry's ie translation, so
     * English-side reordering can recognise adjectives and nouns.
     */
    private static final HashSet<String> adjEn = new HashSet<>();
    private static final HashSet<String> bendaEn = new HashSet<>();

    /**
     * Source words skipped in English-to-Indonesian output, because Indonesian needs no copula or
     * auxiliary: "he is happy" keeps only "he" and "happy".
     */
    private static final HashSet<String> KOPULA = set("is", "are", "am", "was", "were", "be", "been", "being");
    private static final HashSet<String> BANTU = set("do", "does", "did");
    private static final HashSet<String> AKU = set("saya", "aku");
    private static final HashSet<String> PRON_ID = set("saya", "aku", "kamu", "anda", "dia", "ia", "kita", "kami", "mereka");
    private static final HashSet<String> PEMILIK_EN = set("my", "your", "his", "her", "our", "their", "its");
    private static final HashSet<String> TUNJUK_EN = set("this", "that", "these", "those");
    /**
     * A "to" directly after one of these verbs is dropped, so "want to go" loses the "to".
     */
    private static final HashSet<String> KATA_KERJA_TO = set("want", "wants", "need", "needs", "like", "likes",
            "have", "has", "try", "tries", "going", "wanna", "love", "loves");

    private static HashSet<String> set(String... a) {
        HashSet<String> s = new HashSet<>();
        for (String x : a) s.add(x);
        return s;
    }

    public static boolean siap() { return siap; }

    /**
     * Blank lines and lines starting with # are skipped, and a [name] line sets the current
     * section. Other lines split at the first tab into key and value; a line with no tab gets an
     * empty value. Lines before any header or in an unknown section are ignored.
     */
    public static synchronized void muat(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String seksi = "";
        String baris;
        while ((baris = reader.readLine()) != null) {
            if (baris.length() == 0 || baris.charAt(0) == '#') continue;
            if (baris.charAt(0) == '[' && baris.endsWith("]")) { seksi = baris.substring(1, baris.length() - 1); continue; }
            int tab = baris.indexOf('\t');
            String k = tab < 0 ? baris : baris.substring(0, tab);
            String v = tab < 0 ? "" : baris.substring(tab + 1);
            if (seksi.equals("slang")) slang.put(k, v);
            else if (seksi.equals("ie")) ie.put(k, v);
            else if (seksi.equals("ei")) ei.put(k, v);
            else if (seksi.equals("pie")) pie.put(k, v);
            else if (seksi.equals("pei")) pei.put(k, v);
            else if (seksi.equals("mie")) mie.put(k, v);
            else if (seksi.equals("mei")) mei.put(k, v);
            else if (seksi.equals("adj")) adj.add(k);
            else if (seksi.equals("benda")) benda.add(k);
            else if (seksi.equals("partikel")) partikel.add(k);
        }
        // kamus punya bagian adj/benda sendiri: turunkan padanan Inggris-nya
        // (kata pertama terjemahan) untuk arah Inggris -> Indonesia.
        for (String a : adj) {
            String en = ie.get(a);
            if (en != null && en.length() > 0) adjEn.add(en.split(" ")[0]);
        }
        for (String b : benda) {
            String en = ie.get(b);
            if (en != null && en.length() > 0) bendaEn.add(en.split(" ")[0]);
        }
        siap = true;
    }

    // ===== pecah kata =====
    static List<String> token(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            int len = Character.charCount(cp);
            boolean huruf = Character.isLetterOrDigit(cp);
            boolean sambung = (cp == '\'' || cp == '-' || cp == '\u2019')
                    && cur.length() > 0 && i + len < s.length()
                    && Character.isLetterOrDigit(s.codePointAt(i + len));
            if (huruf || sambung) {
                cur.appendCodePoint(cp == '\u2019' ? '\'' : cp);
            } else {
                if (cur.length() > 0) { out.add(cur.toString().toLowerCase(Locale.ROOT)); cur.setLength(0); }
                if (!Character.isWhitespace(cp)) out.add(new String(Character.toChars(cp)));
            }
            i += len;
        }
        if (cur.length() > 0) out.add(cur.toString().toLowerCase(Locale.ROOT));
        return out;
    }

    static boolean kata(String t) {
        return t.length() > 0 && Character.isLetterOrDigit(t.codePointAt(0));
    }

    // pecah kata Inggris jadi bentuk penuhnya: can't -> can not; let's -> let us
    static List<String> perluas(List<String> toks) {
        List<String> out = new ArrayList<>();
        for (String t : toks) {
            if (t.equals("can't")) { out.add("can"); out.add("not"); }
            else if (t.equals("won't")) { out.add("will"); out.add("not"); }
            else if (t.equals("let's")) { out.add("let"); out.add("us"); }
            else if (t.endsWith("n't") && t.length() > 3) { out.add(t.substring(0, t.length() - 3)); out.add("not"); }
            else if (t.endsWith("'m")) { out.add(t.substring(0, t.length() - 2)); out.add("am"); }
            else if (t.endsWith("'re")) { out.add(t.substring(0, t.length() - 3)); out.add("are"); }
            else if (t.endsWith("'ll")) { out.add(t.substring(0, t.length() - 3)); out.add("will"); }
            else if (t.endsWith("'ve")) { out.add(t.substring(0, t.length() - 3)); out.add("have"); }
            else if (t.endsWith("'d")) { out.add(t.substring(0, t.length() - 2)); out.add("would"); }
            else if (t.endsWith("'s") && t.length() > 2) out.add(t.substring(0, t.length() - 2));
            else out.add(t);
        }
        return out;
    }

    // ===== deteksi bahasa: 1 = Indonesia, 2 = Inggris, 0 = tak tentu =====
    // Kata yang dikenal di kedua bahasa atau tidak dikenal sama sekali tidak
    // dihitung. Skor tertinggi menang.
    public static int bahasa(String teks) {
        int idn = 0, eng = 0;
        for (String t : token(teks)) {
            if (!kata(t)) continue;
            String base = slang.containsKey(t) ? slang.get(t) : t;
            boolean idUnik = ie.containsKey(base) || slang.containsKey(t);
            boolean enUnik = ei.containsKey(t) || t.indexOf('\'') > 0;
            if (idUnik && !enUnik) idn++;
            else if (enUnik && !idUnik) eng++;
        }
        if (idn > eng) return 1;
        if (eng > idn) return 2;
        return 0;
    }

    // ===== Indonesia -> Inggris =====
    public static String indonesiaKeInggris(String teks) {
        if (!siap) return null;
        List<String> toks = token(teks);
        List<String> baku = new ArrayList<>();
        for (String t : toks) {
            baku.add(kata(t) && slang.containsKey(t) ? slang.get(t) : t);
        }
        // The exact-sentence table is tried with the raw tokens and then with the slang-normalised
        // ones, so entries written in either spelling match.
        String kunciAsli = kunci(toks);
        String kunciBaku = kunci(baku);
        String persis = mie.get(kunciAsli);
        if (persis == null) persis = mie.get(kunciBaku);
        if (persis != null) return samakanTanda(teks, persis);

        List<Butir> hasil = new ArrayList<>();
        int cocok = 0;
        int i = 0;
        while (i < baku.size()) {
            String k = baku.get(i);
            if (!kata(k)) { hasil.add(new Butir(k, k)); i++; continue; }
            int ukMaks = Math.min(4, baku.size() - i);
            boolean ketemu = false;
            // Longest window first; gabung returns a marker instead of a phrase when the window
            // holds punctuation, so phrases do not span punctuation.
            for (int uk = ukMaks; uk >= 2 && !ketemu; uk--) {
                String frasa = gabung(baku, i, uk);
                String en = pie.get(frasa);
                if (en != null) { hasil.add(new Butir(frasa, en)); i += uk; cocok++; ketemu = true; }
            }
            if (ketemu) continue;
            // partikel dilewati kecuali kalimatnya satu kata; "ya" dilewati kecuali di awal
            if (partikel.contains(k) && baku.size() > 1 || (k.equals("ya") && i > 0)) {
                i++; continue;
            }
            Butir butir = kataIdEn(k, toks.get(i));
            // The intensifier follows its word in Indonesian, so its English "very" is inserted
            // before the last item when that item is a word: "besar banget" becomes "very big".
            if (butir.kerasKiri) {
                if (!hasil.isEmpty() && kata(hasil.get(hasil.size() - 1).id))
                    hasil.add(hasil.size() - 1, new Butir("banget", butir.en));
                else
                    hasil.add(new Butir("banget", butir.en));
                cocok++; i++; continue;
            }
            // An id of "*" marks a word that kataIdEn could not translate and that passes through
            // unchanged; such words do not count as matches.
            if (ie.containsKey(k) || !butir.id.equals("*")) cocok++;
            hasil.add(butir); i++;
        }
        // Returns null when nothing was recognised, the same result the caller gets before
        // loading.
        if (cocok == 0) return null;

        // susun ulang: benda + sifat -> sifat + benda, benda + pronomina -> pemilik + benda
        for (int j = 0; j + 1 < hasil.size(); ) {
            Butir a = hasil.get(j), b = hasil.get(j + 1);
            if (benda.contains(a.id) && adj.contains(b.id)) {
                hasil.set(j, b); hasil.set(j + 1, a); j += 2;
            } else if (benda.contains(a.id) && PRON_ID.contains(b.id)) {
                hasil.set(j, new Butir(b.id, milikEn(b.id))); hasil.set(j + 1, a); j += 2;
            } else j++;
        }

        StringBuilder b = new StringBuilder();
        String lastEn = "";
        for (int j = 0; j < hasil.size(); j++) {
            Butir cur = hasil.get(j); String en = cur.en; if (en.length() == 0) continue;
            // Before a non-adjective word, tidak or bukan becomes "do not" when the last English
            // word emitted is exactly I, you, we or they, and "does not" after he, she or it. In
            // all other cases the dictionary value is used.
            if (cur.id.equals("tidak") || cur.id.equals("bukan")) {
                String next = j + 1 < hasil.size() ? hasil.get(j + 1).id : "";
                if (kata(next) && !adj.contains(next) && !lastEn.isEmpty()) {
                    if (lastEn.equals("I") || lastEn.equals("you")
                            || lastEn.equals("we") || lastEn.equals("they")) {
                        en = "do not";
                    } else if (lastEn.equals("he") || lastEn.equals("she")
                            || lastEn.equals("it")) {
                        en = "does not";
                    }
                }
            }
            tambah(b, en);
            // lastEn keeps the whole emitted string, which may be several words, so multi-word
            // values never equal a pronoun.
            if (kata(en)) lastEn = en;
        }
        return rapikan(b.toString(), true);
    }

    /**
     * Checks, in order: intensifier spellings, read from the raw token because slang may have
     * changed it; possessive suffixes; a direct lookup; reduplication; and otherwise an unknown
     * "*" item. "bukuku" gives base buku and "my " plus its translation; -nya always gives "his".
     * The suffix test runs before the direct lookup and needs at least three base letters.
     */
    private static Butir kataIdEn(String k, String asli) {
        if (asli.equals("banget") || asli.equals("bgt") || asli.equals("bnget")
                || k.equals("banget")) {
            Butir butir = new Butir("banget", "very");
            butir.kerasKiri = true;
            return butir;
        }
        String[][] pemilik = {{"ku", "my"}, {"mu", "your"}, {"nya", "his"}};
        for (String[] p : pemilik) {
            if (k.endsWith(p[0]) && k.length() >= p[0].length() + 3) {
                String dasar = k.substring(0, k.length() - p[0].length());
                String dEn = ie.get(dasar);
                if (dEn != null && !slang.containsKey(k)) return new Butir(dasar, p[1] + " " + dEn);
            }
        }
        String en = ie.get(k);
        if (en != null) return new Butir(k, en);
        // kata ulang (mis. buku-buku) menjadi bentuk jamak Inggris
        int dash = k.indexOf('-');
        // Only the first hyphen splits, so "buku-buku" gives the translation of buku plus "s",
        // while "a-b-c" compares "a" with "b-c".
        if (dash > 0 && k.substring(0, dash).equals(k.substring(dash + 1))) {
            String dEn = ie.get(k.substring(0, dash));
            if (dEn != null) return new Butir(k.substring(0, dash), dEn + "s");
        }
        return new Butir("*", asli.equals("i") ? "I" : asli);
    }

    /**
     * Anything that is not singular first or second person, dia/ia, or kita/kami falls through to
     * "their", which covers mereka.
     */
    private static String milikEn(String pron) {
        if (AKU.contains(pron)) return "my";
        if (pron.equals("kamu") || pron.equals("anda")) return "your";
        if (pron.equals("dia") || pron.equals("ia")) return "his";
        if (pron.equals("kita") || pron.equals("kami")) return "our";
        return "their";
    }

    // ===== Inggris -> Indonesia =====
    public static String inggrisKeIndonesia(String teks) {
        if (!siap) return null;
        List<String> toks = token(teks);
        List<String> bentuk = perluas(toks);
        String persis = mei.get(kunci(bentuk));
        if (persis != null) return samakanTanda(teks, persis);

        List<String> out = new ArrayList<>();
        List<String> sumber = new ArrayList<>();
        int cocok = 0;
        int i = 0;
        while (i < toks.size()) {
            String k = toks.get(i);
            if (!kata(k)) { out.add(k); sumber.add(k); i++; continue; }
            int ukMaks = Math.min(4, toks.size() - i);
            boolean ketemu = false;
            for (int uk = ukMaks; uk >= 2 && !ketemu; uk--) {
                String frasa = gabung(toks, i, uk);
                String hasil = pei.get(frasa);
                if (hasil != null) { out.add(hasil); sumber.add("#" + frasa); i += uk; cocok++; ketemu = true; }
            }
            if (ketemu) continue;
            for (String b : perluas(Arrays.asList(k))) {
                String id = kataEnId(b);
                // Untranslated words are kept in English but do not count as matches.
                if (id != null) { cocok++; out.add(id); } else out.add(b);
                sumber.add(b);
            }
            i++;
        }
        if (cocok == 0) return null;

        List<String> hasil = new ArrayList<>();
        for (int j = 0; j < out.size(); j++) {
            String src = sumber.get(j), id = out.get(j);
            String prev = j > 0 ? sumber.get(j - 1) : "";
            if (src.equals("to") && KATA_KERJA_TO.contains(prev)) continue;
            // so, really or very before a known adjective, directly or after stemming, becomes
            // "sangat"; the adjective is emitted on the next iteration, giving "sangat besar".
            if ((src.equals("so") || src.equals("really") || src.equals("very"))
                    && (adjEn.contains(j + 1 < out.size() ? sumber.get(j + 1) : "")
                        || adjEn.contains(stem(j + 1 < out.size() ? sumber.get(j + 1) : "")))) {
                hasil.add("sangat"); continue;
            }
            if (KOPULA.contains(src)) continue;
            if (BANTU.contains(src)) {
                String next = j + 1 < out.size() ? sumber.get(j + 1) : "";
                // Only at sentence start does "do not" become "jangan", with j++ consuming the
                // "not". Elsewhere do, does and did are dropped and "not" is translated normally.
                if (src.equals("do") && next.equals("not") && j == 0) { hasil.add("jangan"); j++; }
                continue;
            }
            // A demonstrative moves after its noun: "this book" gives buku ini, and "that" or
            // "those" gives itu.
            if (TUNJUK_EN.contains(src) && j + 1 < out.size() && bendaEn.contains(stem(sumber.get(j + 1)))) {
                hasil.add(out.get(j + 1));
                hasil.add(src.equals("that") || src.equals("those") ? "itu" : "ini");
                j++; continue;
            }
            // A possessive, then any adjectives, then a noun become noun, adjectives, possessive:
            // "my big house" gives rumah besar saya. Without a noun at the end, nothing is
            // reordered.
            if (PEMILIK_EN.contains(src)) {
                int p = j + 1; List<String> sifat = new ArrayList<>();
                while (p < out.size() && adjEn.contains(stem(sumber.get(p)))) sifat.add(out.get(p++));
                if (p < out.size() && bendaEn.contains(stem(sumber.get(p)))) {
                    hasil.add(out.get(p)); hasil.addAll(sifat); hasil.add(id); j = p; continue;
                }
            }
            if (adjEn.contains(src) && j + 1 < out.size() && bendaEn.contains(stem(sumber.get(j + 1)))) {
                hasil.add(out.get(j + 1)); hasil.add(id); j++; continue;
            }
            if (id.length() > 0) hasil.add(id);
        }

        StringBuilder b = new StringBuilder();
        for (String h : hasil) tambah(b, h);
        return rapikan(b.toString(), false);
    }

    // bentuk dasar kata jamak Inggris, kecuali kata itu sudah dikenal sebagai benda/sifat
    private static String stem(String en) {
        if (bendaEn.contains(en) || adjEn.contains(en)) return en;
        if (en.endsWith("ies") && en.length() > 4) return en.substring(0, en.length() - 3) + "y";
        if (en.endsWith("s") && en.length() > 3) return en.substring(0, en.length() - 1);
        return en;
    }

    /**
     * Lookups go in order: direct, -ing, -ed, then plural endings. "running" strips to "runn" and
     * tries runn, runne, then run with one doubled letter removed, giving "sedang" plus the verb;
     * "stopped" reaches stop and gives "sudah" plus the verb. Returns null when every candidate
     * misses.
     */
    private static String kataEnId(String b) {
        if (b.equals("i")) return "saya";
        String id = ei.get(b);
        if (id != null) return id;
        if (b.endsWith("ing") && b.length() > 5) {
            String stem = b.substring(0, b.length() - 3);
            String undur = stem.length() > 2 && stem.charAt(stem.length() - 1) == stem.charAt(stem.length() - 2)
                    ? stem.substring(0, stem.length() - 1) : stem;
            for (String kandidat : new String[]{stem, stem + "e", undur}) {
                String ket = ei.get(kandidat); if (ket != null && ket.length() > 0) return "sedang " + ket;
            }
        }
        if (b.endsWith("ed") && b.length() > 4) {
            String stem = b.substring(0, b.length() - 2);
            String undur = stem.length() > 2 && stem.charAt(stem.length() - 1) == stem.charAt(stem.length() - 2)
                    ? stem.substring(0, stem.length() - 1) : stem;
            for (String kandidat : new String[]{stem, stem + "e", undur}) {
                String ket = ei.get(kandidat); if (ket != null && ket.length() > 0) return "sudah " + ket;
            }
        }
        if (b.endsWith("ies") && b.length() > 4) { id = ei.get(b.substring(0, b.length() - 3) + "y"); if (id != null) return id; }
        if (b.endsWith("es") && b.length() > 3) { id = ei.get(b.substring(0, b.length() - 2)); if (id != null) return id; }
        if (b.endsWith("s") && b.length() > 2) { id = ei.get(b.substring(0, b.length() - 1)); if (id != null) return id; }
        return null;
    }

    /**
     * Drops punctuation and joins the words with single spaces, so "Apa kabar?" gives the key "apa
     * kabar".
     */
    private static String kunci(List<String> toks) {
        StringBuilder b = new StringBuilder();
        for (String t : toks) {
            if (!kata(t)) continue;
            if (b.length() > 0) b.append(' ');
            b.append(t);
        }
        return b.toString();
    }

    private static String gabung(List<String> toks, int mulai, int uk) {
        StringBuilder b = new StringBuilder();
        for (int k = mulai; k < mulai + uk; k++) {
            if (!kata(toks.get(k))) return "\0";
            if (k > mulai) b.append(' ');
            b.append(toks.get(k));
        }
        return b.toString();
    }

    /**
     * Only a single . , ! ? ; or : attaches without a preceding space; any other token is
     * separated by one space.
     */
    private static void tambah(StringBuilder b, String s) {
        if (s.length() == 0) return;
        boolean tanda = s.length() == 1 && ".,!?;:".indexOf(s.charAt(0)) >= 0;
        if (b.length() > 0 && !tanda) b.append(' ');
        b.append(s);
    }

    /**
     * Collapses whitespace, optionally capitalises every standalone i, and uppercases the first
     * character only when it is a letter.
     */
    private static String rapikan(String s, boolean huruf) {
        s = s.trim().replaceAll("\\s+", " ");
        if (huruf) s = s.replaceAll("\\bi\\b", "I");
        return s.length() > 0 && Character.isLetter(s.charAt(0))
                ? Character.toUpperCase(s.charAt(0)) + s.substring(1) : s;
    }

    // Tanda akhir padanan kamus dibuang, lalu diganti tanda akhir kalimat sumber (jika ada).
    private static String samakanTanda(String sumber, String hasil) {
        sumber = sumber.trim(); hasil = hasil.trim();
        char tanda = sumber.length() > 0 ? sumber.charAt(sumber.length() - 1) : ' ';
        boolean ada = ".!?".indexOf(tanda) >= 0;
        while (hasil.length() > 0 && ".!?".indexOf(hasil.charAt(hasil.length() - 1)) >= 0)
            hasil = hasil.substring(0, hasil.length() - 1);
        return ada ? hasil + tanda : hasil;
    }

    public static String terjemahkan(String teks, boolean indoKeEn) {
        return indoKeEn ? indonesiaKeInggris(teks) : inggrisKeIndonesia(teks);
    }

    /**
     * id holds the Indonesian base word that the reorder and negation rules test, or "*";
     * kerasKiri marks an item to be placed before the preceding word.
     */
    private static final class Butir {
        final String id, en;
        boolean kerasKiri;
        Butir(String i, String e) { id = i; en = e; }
    }
}
