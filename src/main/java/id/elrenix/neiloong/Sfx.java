/*
 * Synthesizes every game sound effect in code and plays it through one shared SoundPool. The
 * constructor builds the pool and starts a thread that runs build(), which makes each cue from
 * tone() and noise() buffers, layers them with Mix and shapes some with tremolo() or swell(). Each
 * cue then goes to put(), which normalizes it, writes a 16-bit mono WAV into a cache folder and
 * stores the pool's sample id in ids under the cue name. The playback methods look names up in
 * that same map, so a cue stays silent until put() has registered it. They can be called while the
 * build thread is still filling the map.
 */
package id.elrenix.neiloong;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Synthesized sound bank. No asset files: every effect is built from a few
 * waveforms, noise bursts and envelopes on a background thread, written as
 * WAV into the cache and loaded into one SoundPool with 12 streams.
 */
public class Sfx {

    /**
     * Sample rate in Hz. Every duration in seconds is multiplied by this to get a sample count,
     * for example 0.5 s gives 11025 samples.
     */
    static final int SR = 22050;
    /**
     * Part of the cache folder name ("sfx1"). put() reuses a cached file whenever its byte length
     * matches, so changing a cue without changing its length keeps the old WAV unless this number
     * changes.
     */
    static final int VERSI = 1;
    /**
     * Cue name to SoundPool sample id. The build thread writes it while game threads read it,
     * which is why it is a concurrent map.
     */
    final ConcurrentHashMap<String, Integer> ids = new ConcurrentHashMap<>();
    /**
     * Cooldown key to the wall-clock millisecond of its last accepted playCd() call.
     */
    final ConcurrentHashMap<String, Long> cd = new ConcurrentHashMap<>();
    /**
     * Fixed seed, and only noise() draws from it, in build() order. Each build therefore produces
     * the same noise bursts.
     */
    final Random rnd = new Random(7L);
    /**
     * Master switch read by play() and loop(). It is volatile, so a change from another thread is
     * seen by the next call. volume() and stop() ignore it.
     */
    volatile boolean on = true;
    final Context ctx;
    final SoundPool pool;

    Sfx(Context ctx) {
        // Holds the application context rather than the passed one, so this object does not keep
        // that component reachable. put() needs it for the cache folder.
        this.ctx = ctx.getApplicationContext();
        SoundPool.Builder b = new SoundPool.Builder().setMaxStreams(12);
        AudioAttributes.Builder a = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        pool = b.setAudioAttributes(a.build()).build();
        // Runs build() off the constructor's thread, and cues become playable one by one as put()
        // registers them. If a Throwable escapes, the cues already stored stay playable and the
        // rest never enter ids.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { build(); } catch (Throwable t) { /* keep going muted */ }
            }
        }, "sfx-build").start();
    }

    /**
     * Plays once at normal pitch.
     */
    void play(String name, float vol) {
        play(name, vol, 1f);
    }

    void play(String name, float vol, float rate) {
        // Very quiet requests are dropped before they use one of the pool's streams.
        if (!on || vol <= 0.01f) return;
        Integer id = ids.get(name);
        // Null while the cue is not built yet, or when its put() failed.
        if (id == null) return;
        // Volume is capped at 1; the check above already ensures it is above 0.01. Rate is clamped
        // to 0.5..2, so a rate of 3 plays at 2. Priority 1 with loop 0 plays the sample once.
        float v = Math.min(1f, vol);
        pool.play(id, v, v, 1, 0, Math.max(0.5f, Math.min(2f, rate)));
    }

    // Plays the sound at most once per gap for the given cooldown key.
    void playCd(String key, String name, float vol, float rate, long gapMs) {
        // Uses wall-clock time. If the clock jumps backwards, now - last is negative and stays
        // below gapMs, so the key stays muted until the clock passes the stored time.
        long now = System.currentTimeMillis();
        Long last = cd.get(key);
        // Example: with gapMs 200 and the last play at 1000, a call at 1150 is dropped (150 < 200)
        // and a call at 1200 plays. The key is separate from the name, so several cues can share
        // one cooldown.
        if (last != null && now - last < gapMs) return;
        // The timestamp is stored before play(). The window therefore starts even if play() then
        // returns early because sound is off, the volume is tiny or the cue is not loaded.
        cd.put(key, now);
        play(name, vol, rate);
    }

    // Looped stream; the caller keeps the returned stream id for volume()/stop().
    int loop(String name, float vol) {
        // -1 means no stream was started. volume() and stop() ignore any id of 0 or below, so
        // callers can pass it back unchecked.
        if (!on) return -1;
        Integer id = ids.get(name);
        if (id == null) return -1;
        // Unlike play(), the volume is clamped at both ends and there is no minimum-volume skip.
        float v = Math.max(0f, Math.min(1f, vol));
        // A loop count of -1 repeats until stop(). SoundPool returns 0 if it cannot start a
        // stream, and volume() and stop() also ignore that value.
        return pool.play(id, v, v, 1, -1, 1f);
    }

    void volume(int stream, float vol) {
        // Skips the -1 and 0 ids that loop() can return.
        if (stream <= 0) return;
        float v = Math.max(0f, Math.min(1f, vol));
        pool.setVolume(stream, v, v);
    }

    void stop(int stream) {
        if (stream > 0) pool.stop(stream);
    }

    /**
     * autoPause() pauses every active stream and autoResume() restarts the streams it paused.
     * Exceptions are swallowed, so calling these after release() does nothing.
     */
    void pause() { try { pool.autoPause(); } catch (Throwable t) {} }
    void resume() { try { pool.autoResume(); } catch (Throwable t) {} }
    /**
     * After this the pool cannot play, but ids still holds the old sample ids.
     */
    void release() { try { pool.release(); } catch (Throwable t) {} }

    // ---- synth ---------------------------------------------------

    static float osc(int wave, double ph) {
        // f is the position within the current cycle, 0 up to 1, used by the non-sine shapes; ph
        // from tone() only grows from 0. Wave 0 is sine, 1 square, 2 saw, and any other value
        // triangle. The triangle peaks at ±0.9, the square and saw at ±0.6.
        double f = (ph / (Math.PI * 2)) % 1.0;
        switch (wave) {
            case 0:  return (float) Math.sin(ph);
            case 1:  return f < 0.5 ? 0.6f : -0.6f;            // square
            case 2:  return (float) (f * 2 - 1) * 0.6f;         // saw
            default: return (float) (Math.abs(f * 4 - 2) - 1) * 0.9f; // triangle
        }
    }

    // Frequency sliding from f0 to f1 over d seconds; the phase accumulates,
    // so glides stay click-free.
    static float[] tone(float f0, float f1, float d, int wave, float gain, float atk, float decay) {
        // t runs from 0 to just under 1 across the note, so the glide and the decay are both
        // scaled to the note's own length.
        int n = (int) (d * SR);
        float[] out = new float[n];
        double ph = 0;
        for (int i = 0; i < n; i++) {
            float t = (float) i / n;
            // Linear glide. For tone(900, 1400, ...) the frequency is 1150 Hz halfway through.
            double f = f0 + (f1 - f0) * t;
            ph += Math.PI * 2 * f / SR;
            // Linear attack over atk seconds, with atk floored at 0.5 ms so it never divides by
            // zero; atk 0.002 reaches full level after about 44 samples. The decay uses normalized
            // time, so decay 4 ends near e^-4 ≈ 0.018 of peak at any duration, and decay 0 stays
            // flat.
            float env = Math.min(1f, (float) i / SR / Math.max(0.0005f, atk));
            env *= (float) Math.exp(-decay * t);
            // tiny release so notes never click off
            float rel = Math.min(1f, (n - i) / 132.3f);
            out[i] = osc(wave, ph) * gain * env * rel;
        }
        return out;
    }

    /**
     * An instance method because it draws from rnd. cut is the filter coefficient: 1 passes raw
     * white noise, and smaller values give darker, smoother noise.
     */
    float[] noise(float d, float cut, float gain, float atk, float decay) {
        int n = (int) (d * SR);
        float[] out = new float[n];
        float s = 0;
        for (int i = 0; i < n; i++) {
            float t = (float) i / n;
            float w = rnd.nextFloat() * 2 - 1;
            // one-pole lowpass
            s += (w - s) * cut;
            float env = Math.min(1f, (float) i / SR / Math.max(0.0005f, atk));
            env *= (float) Math.exp(-decay * t);
            float rel = Math.min(1f, (n - i) / 132.3f);
            // compensate the lowpass's volume loss on low cutoffs
            out[i] = s * gain * env * rel * (1.2f + 1.5f * (1f - cut));
        }
        return out;
    }

    // Amplitude wobble at `rate` Hz with `depth` 0..1.
    static float[] tremolo(float[] buf, float rate, float depth) {
        for (int i = 0; i < buf.length; i++) {
            // The LFO swings from 0 to 1, so gain moves between 1 - depth and 1. With depth 0.5
            // the level wobbles between half and full.
            float lfo = 0.5f + 0.5f * (float) Math.sin(Math.PI * 2 * rate * i / SR);
            // Scales the buffer in place and returns the same array, so calls can be nested inside
            // Mix.add().
            buf[i] *= (1f - depth) + depth * lfo;
        }
        return buf;
    }

    // Sine fade in and out over the whole buffer, so loops rejoin without a click.
    static float[] swell(float[] buf) {
        for (int i = 0; i < buf.length; i++) {
            // The window is 0 at the first sample and 1 at the middle, so the loop seam meets near
            // silence. Like tremolo(), it works in place.
            buf[i] *= (float) Math.pow(Math.sin(Math.PI * i / buf.length), 1.4);
        }
        return buf;
    }

    /**
     * Fixed-length sum buffer. add() mixes a source in at a time offset and drops any samples past
     * the end. Nothing is clipped here, because put() normalizes the finished sum.
     */
    static class Mix {
        final float[] d;
        Mix(float seconds) { d = new float[(int) (seconds * SR)]; }
        Mix add(float[] src) { return add(src, 0, 1f); }
        Mix add(float[] src, float at, float gain) {
            // at is in seconds, so 0.1 s becomes offset 2205.
            int off = (int) (at * SR);
            for (int i = 0; i < src.length && off + i < d.length; i++) {
                d[off + i] += src[i] * gain;
            }
            return this;
        }
    }

    /**
     * Passes the mix's sample array straight through, so the mix's length sets the WAV's length.
     */
    void put(String name, Mix m) { put(name, m.d); }

    void put(String name, float[] raw) {
        // The tiny starting peak avoids dividing by zero on a silent buffer. Every cue is scaled
        // so its loudest sample reaches 0.88 of full scale, so the gain arguments only set the
        // balance of layers within one cue.
        float peak = 0.0001f;
        for (float s : raw) peak = Math.max(peak, Math.abs(s));
        float norm = 0.88f / peak;

        // Cache folder "sfx" + VERSI under the app cache directory. mkdirs() is harmless if the
        // folder already exists.
        File dir = new File(ctx.getCacheDir(), "sfx" + VERSI);
        dir.mkdirs();
        File f = new File(dir, name + ".wav");
        try {
            // A cached file is reused only when its size equals the 44-byte header plus 2 bytes
            // per sample, and the content is not compared. A 1 s cue gives 22050 × 2 + 44 = 44144
            // bytes.
            if (!f.exists() || f.length() != raw.length * 2L + 44) {
                byte[] wav = new byte[raw.length * 2 + 44];
                wavHead(wav, raw.length);
                for (int i = 0; i < raw.length; i++) {
                    // Scales to 16-bit and clamps symmetrically to ±32767.
                    int v = Math.round(raw[i] * norm * 32767);
                    v = Math.max(-32767, Math.min(32767, v));
                    // Little-endian order, low byte first, as WAV PCM requires.
                    wav[44 + i * 2] = (byte) (v & 0xff);
                    wav[45 + i * 2] = (byte) ((v >> 8) & 0xff);
                }
                // write to a temp file, then rename into place
                File tmp = new File(dir, name + ".wav.tmp");
                // The final name only ever receives a complete file, because the data is written
                // and synced under the .tmp name first.
                FileOutputStream fos = new FileOutputStream(tmp);
                try {
                    fos.write(wav);
                    fos.getFD().sync(); // sync before rename
                } finally {
                    fos.close();
                }
                // If the rename fails, for example because the target still exists, the target is
                // deleted and the rename is tried once more. If that also fails the temp file is
                // removed and the cue is never registered.
                if (!tmp.renameTo(f)) {
                    f.delete();
                    if (!tmp.renameTo(f)) { tmp.delete(); return; }
                }
            }
            // SoundPool.load() returns an id at once and decodes asynchronously. A play() that
            // arrives before decoding finishes can therefore produce no sound even though the name
            // is in ids.
            ids.put(name, pool.load(f.getAbsolutePath(), 1));
        } catch (Exception e) {
            // cache write failed: that cue stays silent
        }
    }

    /**
     * Fills the standard 44-byte RIFF/WAVE header for 16-bit mono PCM at SR.
     */
    static void wavHead(byte[] b, int samples) {
        int bytes = samples * 2;
        // The RIFF chunk size counts everything after its own 8 bytes: 36 header bytes plus the
        // data.
        int chunk = 36 + bytes;
        byte[] riff = "RIFF".getBytes(), wave = "WAVEfmt ".getBytes(), data = "data".getBytes();
        for (int i = 0; i < 4; i++) b[i] = riff[i];
        le(b, 4, chunk, 4);
        // "WAVEfmt " writes both the form type and the fmt chunk id in one 8-byte copy.
        for (int i = 0; i < 8; i++) b[8 + i] = wave[i];
        le(b, 16, 16, 4);          // fmt size
        le(b, 20, 1, 2);           // PCM
        le(b, 22, 1, 2);           // mono
        le(b, 24, SR, 4);
        // Byte rate is SR × 2 bytes = 44100. It is followed by block align 2 and 16 bits per
        // sample.
        le(b, 28, SR * 2, 4);
        le(b, 32, 2, 2);
        le(b, 34, 16, 2);
        for (int i = 0; i < 4; i++) b[36 + i] = data[i];
        le(b, 40, bytes, 4);
    }

    // Writes `len` bytes of `v` little-endian at `at`.
    static void le(byte[] b, int at, int v, int len) {
        // Example: le(b, 4, 300, 2) writes 0x2C then 0x01.
        for (int i = 0; i < len; i++) b[at + i] = (byte) ((v >> (8 * i)) & 0xff);
    }

    // ---- the sounds ----------------------------------------------

    void build() {
        // UI
        put("click", tone(900, 1400, 0.060f, 3, 0.8f, 0.002f, 4));
        put("back",  tone(800, 450, 0.080f, 3, 0.8f, 0.002f, 4));
        // The two sine sparkles enter at 0.5 s and 0.62 s and end at 0.75 s and 0.82 s, inside the
        // 1 s buffer.
        put("logo", new Mix(1f)
                .add(tone(600, 1800, 0.6f, 3, 0.5f, 0.2f, 1.5f))
                .add(tone(1500, 3000, 0.25f, 0, 0.3f, 0.01f, 3), 0.5f, 1)
                .add(tone(2200, 2800, 0.2f, 0, 0.25f, 0.01f, 3), 0.62f, 1));

        // Lobby
        put("go", tone(400, 900, 0.25f, 3, 0.7f, 0.01f, 2));
        // join and leave use the same two notes in opposite order, rising for join and falling for
        // leave.
        put("join", new Mix(0.3f).add(tone(660, 660, 0.1f, 3, 0.7f, 0.003f, 2))
                .add(tone(990, 990, 0.15f, 3, 0.7f, 0.003f, 2), 0.1f, 1));
        put("leave", new Mix(0.3f).add(tone(990, 990, 0.1f, 3, 0.7f, 0.003f, 2))
                .add(tone(660, 660, 0.15f, 3, 0.7f, 0.003f, 2), 0.1f, 1));
        put("warn", tone(1000, 1000, 0.03f, 0, 0.6f, 0.001f, 5));

        // Chat blip: two-syllable pop
        put("chat", new Mix(0.2f)
                .add(tone(700, 1100, 0.07f, 0, 0.8f, 0.003f, 3))
                .add(tone(1100, 1500, 0.09f, 0, 0.7f, 0.003f, 3), 0.07f, 1));

        put("blub", tone(500, 300, 0.10f, 0, 0.8f, 0.003f, 3));
        // The second layer glides one octave above the first at low gain, and both start together.
        put("hop", new Mix(0.16f).add(tone(280, 720, 0.12f, 0, 0.9f, 0.005f, 3))
                .add(tone(560, 1440, 0.12f, 0, 0.25f, 0.005f, 3)));

        // Landing sounds per surface
        put("land_grass", new Mix(0.12f).add(noise(0.07f, 0.18f, 0.9f, 0.001f, 5))
                .add(tone(150, 70, 0.09f, 0, 0.8f, 0.002f, 5)));
        put("land_road", new Mix(0.10f).add(tone(240, 110, 0.07f, 0, 0.8f, 0.001f, 5))
                .add(noise(0.03f, 0.7f, 0.3f, 0.001f, 5)));
        put("land_water", new Mix(0.35f).add(noise(0.30f, 0.35f, 0.8f, 0.01f, 3.5f))
                .add(tone(600, 200, 0.20f, 0, 0.4f, 0.005f, 4)));
        put("land_log", new Mix(0.14f).add(tone(200, 110, 0.10f, 0, 0.9f, 0.001f, 5))
                .add(tone(400, 260, 0.06f, 3, 0.35f, 0.001f, 6)));
        // Rising three-note chime
        put("check", new Mix(0.4f)
                .add(tone(660, 660, 0.15f, 3, 0.7f, 0.003f, 2.5f))
                .add(tone(880, 880, 0.15f, 3, 0.7f, 0.003f, 2.5f), 0.08f, 1)
                .add(tone(1100, 1100, 0.2f, 3, 0.7f, 0.003f, 2.5f), 0.16f, 1));
        // Deep bonk
        put("bump", new Mix(0.6f)
                .add(tone(260, 110, 0.14f, 0, 0.9f, 0.002f, 4))
                .add(tone(500, 300, 0.45f, 3, 0.35f, 0.02f, 2.5f))
                .add(tone(515, 310, 0.45f, 3, 0.35f, 0.02f, 2.5f)));
        put("thud", new Mix(0.15f).add(tone(110, 45, 0.12f, 0, 1.0f, 0.001f, 4))
                .add(noise(0.05f, 0.2f, 0.5f, 0.001f, 6)));
        // Sparkly chime
        put("milk", new Mix(0.45f)
                .add(tone(1320, 1320, 0.12f, 0, 0.7f, 0.002f, 3))
                .add(tone(1760, 1760, 0.30f, 0, 0.7f, 0.002f, 3.5f), 0.09f, 1)
                .add(tone(2640, 2640, 0.20f, 0, 0.2f, 0.002f, 5), 0.09f, 1));
        // A burst of soft clucks
        Mix cluck = new Mix(0.5f);
        // Three noise-plus-tone clucks 0.1 s apart. The closing rising tone starts at 0.32 s and
        // ends at 0.47 s, inside the 0.5 s buffer.
        for (int i = 0; i < 3; i++) {
            float t = i * 0.100f;
            cluck.add(noise(0.06f, 0.4f, 0.9f, 0.001f, 6), t, 1);
            cluck.add(tone(320, 180, 0.07f, 0, 0.7f, 0.001f, 5), t, 1);
        }
        put("chicken", cluck.add(tone(500, 900, 0.15f, 3, 0.5f, 0.01f, 2), 0.32f, 1));
        put("hit", new Mix(0.7f).add(noise(0.4f, 0.25f, 1.0f, 0.001f, 3.5f))
                .add(tone(130, 35, 0.4f, 0, 1.0f, 0.001f, 3))
                .add(tone(220, 70, 0.2f, 1, 0.5f, 0.001f, 5))
                .add(tone(700, 160, 0.3f, 2, 0.35f, 0.001f, 4)));
        // The bubbles start at 0.28, 0.42 and 0.56 s. The last one ends at 0.64 s, well inside
        // 0.85 s.
        put("drown", new Mix(0.85f).add(noise(0.35f, 0.4f, 0.8f, 0.01f, 3))
                .add(tone(500, 200, 0.25f, 0, 0.35f, 0.01f, 3))
                .add(tone(350, 800, 0.07f, 0, 0.6f, 0.005f, 3), 0.28f, 1)
                .add(tone(450, 950, 0.07f, 0, 0.6f, 0.005f, 3), 0.42f, 1)
                .add(tone(300, 700, 0.08f, 0, 0.6f, 0.005f, 3), 0.56f, 1));
        put("bite", new Mix(0.5f).add(noise(0.05f, 0.8f, 0.9f, 0.001f, 6))
                .add(noise(0.05f, 0.8f, 0.9f, 0.001f, 6), 0.09f, 1)
                .add(tone(200, 80, 0.22f, 2, 0.8f, 0.002f, 3))
                .add(tone(160, 70, 0.25f, 2, 0.6f, 0.002f, 3), 0.10f, 1));
        put("faint", new Mix(0.8f)
                .add(tone(700, 110, 0.7f, 3, 0.8f, 0.01f, 1.2f))
                .add(tone(715, 115, 0.7f, 3, 0.5f, 0.01f, 1.2f)));

        // Level-up: quick C-major arpeggio
        float[] lu = {523, 659, 784, 1047};
        // The top note starts at 0.3 s and lasts 0.4 s, ending at 0.7 s inside the 0.8 s buffer.
        // Each note pairs a square wave with a quiet sine an octave up.
        Mix lvup = new Mix(0.8f);
        for (int i = 0; i < 4; i++) {
            float t = i * 0.100f;
            lvup.add(tone(lu[i], lu[i], i == 3 ? 0.4f : 0.16f, 1, 0.5f, 0.003f, 3), t, 1);
            lvup.add(tone(lu[i] * 2, lu[i] * 2, 0.16f, 0, 0.2f, 0.003f, 3), t, 1);
        }
        put("lvup", lvup);

        // Fanfare: marching arpeggios
        float[] fan = {523, 659, 784, 659, 784, 1047, 1319, 1047, 1319, 1568};
        // ft gives the start time of each fan note, so both arrays must keep the same length (10).
        // The final note starts at 1.28 s and lasts 0.5 s, ending at 1.78 s before the 1.9 s end.
        float[] ft  = {0,   .12f,.24f, .40f,.52f, .68f, .84f,  1.0f,1.12f,1.28f};
        Mix win = new Mix(1.9f);
        for (int i = 0; i < fan.length; i++) {
            float d = i == fan.length - 1 ? 0.5f : 0.16f;
            win.add(tone(fan[i], fan[i], d, 1, 0.5f, 0.003f, 2.5f), ft[i], 1);
            win.add(tone(fan[i] * 2, fan[i] * 2, 0.16f, 0, 0.2f, 0.003f, 3), ft[i], 1);
        }
        put("win", win);

        // Over: slow descending phrase
        float[] or = {392, 349, 330, 262};
        Mix over = new Mix(1.4f);
        for (int i = 0; i < or.length; i++) {
            // Each note glides down 3% in pitch. The last one starts at 0.84 s and lasts 0.55 s,
            // ending at 1.39 s just inside 1.4 s.
            over.add(tone(or[i], or[i] * 0.97f, i == 3 ? 0.55f : 0.26f, 3, 0.8f, 0.01f, 1.5f), i * 0.28f, 1);
        }
        put("over", over);

        // Horns: each vehicle type gets its own timbre
        put("honk_sedan", new Mix(0.4f)
                .add(tone(440, 440, 0.32f, 1, 0.5f, 0.01f, 0.8f))
                .add(tone(554, 554, 0.32f, 1, 0.5f, 0.01f, 0.8f)));
        // sporty: staccato double beep
        put("honk_sport", new Mix(0.4f)
                .add(tone(620, 620, 0.12f, 1, 0.5f, 0.005f, 0.8f))
                .add(tone(780, 780, 0.12f, 1, 0.5f, 0.005f, 0.8f))
                .add(tone(620, 620, 0.12f, 1, 0.5f, 0.005f, 0.8f), 0.17f, 1)
                .add(tone(780, 780, 0.12f, 1, 0.5f, 0.005f, 0.8f), 0.17f, 1));
        // taxi: two-note double beep
        put("honk_taxi", new Mix(0.4f)
                .add(tone(520, 520, 0.12f, 1, 0.6f, 0.005f, 0.5f))
                .add(tone(660, 660, 0.12f, 1, 0.5f, 0.005f, 0.5f))
                .add(tone(520, 520, 0.12f, 1, 0.6f, 0.005f, 0.5f), 0.17f, 1)
                .add(tone(660, 660, 0.12f, 1, 0.5f, 0.005f, 0.5f), 0.17f, 1));
        // police: siren sweep up then down
        put("honk_police", new Mix(1.05f)
                .add(tone(650, 1000, 0.50f, 1, 0.6f, 0.02f, 0f))
                .add(tone(1000, 650, 0.50f, 1, 0.6f, 0.02f, 0f), 0.5f, 1));
        // ambulance: hi-lo alternation
        Mix amb = new Mix(1.05f);
        for (int i = 0; i < 4; i++) {
            // Four notes start at 0, 0.26, 0.52 and 0.78 s, alternating high and low. The last
            // ends at 1.03 s, inside 1.05 s.
            float f = i % 2 == 0 ? 960 : 770;
            amb.add(tone(f, f, 0.25f, 1, 0.55f, 0.01f, 0f), i * 0.26f, 1);
        }
        put("honk_amb", amb);
        // van: lower horn
        put("honk_van", new Mix(0.45f)
                .add(tone(330, 330, 0.38f, 1, 0.55f, 0.01f, 0.7f))
                .add(tone(392, 392, 0.38f, 1, 0.5f, 0.01f, 0.7f)));
        put("honk_pickup", new Mix(0.45f)
                .add(tone(380, 380, 0.38f, 1, 0.55f, 0.01f, 0.7f))
                .add(tone(480, 480, 0.38f, 1, 0.5f, 0.01f, 0.7f)));
        // bus: low saw tone, two notes
        put("honk_bus", new Mix(0.8f)
                .add(tone(220, 220, 0.70f, 2, 0.55f, 0.03f, 0.5f))
                .add(tone(277, 277, 0.70f, 2, 0.5f, 0.03f, 0.5f)));
        // truck: deep three-note chord
        put("honk_truck", new Mix(1.0f)
                .add(tone(165, 165, 0.90f, 2, 0.55f, 0.03f, 0.4f))
                .add(tone(207, 207, 0.90f, 2, 0.5f, 0.03f, 0.4f))
                .add(tone(247, 247, 0.90f, 2, 0.45f, 0.03f, 0.4f)));
        // moto: quick double beep
        put("honk_moto", new Mix(0.35f)
                .add(tone(900, 900, 0.08f, 1, 0.5f, 0.005f, 0f))
                .add(tone(1130, 1130, 0.08f, 1, 0.4f, 0.005f, 0f))
                .add(tone(900, 900, 0.08f, 1, 0.5f, 0.005f, 0f), 0.14f, 1)
                .add(tone(1130, 1130, 0.08f, 1, 0.4f, 0.005f, 0f), 0.14f, 1));

        // Engines: filtered noise + low growl, seam-faded for clean loops.
        put("eng_car", swell(new Mix(0.9f)
                .add(noise(0.9f, 0.10f, 0.7f, 0.05f, 0))
                .add(tone(120, 75, 0.9f, 2, 0.5f, 0.05f, 0)).d));
        // Decay 0 keeps every layer flat. The mix is exactly as long as its layers, so swell()
        // fades across the whole sound, which suits playback through loop().
        put("eng_big", swell(new Mix(1.2f)
                .add(noise(1.2f, 0.06f, 0.9f, 0.05f, 0))
                .add(tone(60, 38, 1.2f, 2, 0.55f, 0.05f, 0))
                .add(tone(120, 76, 1.2f, 2, 0.3f, 0.05f, 0)).d));
        put("eng_moto", swell(new Mix(0.7f)
                .add(noise(0.7f, 0.30f, 0.4f, 0.05f, 0))
                .add(tone(260, 150, 0.7f, 2, 0.55f, 0.05f, 0))
                .add(tone(520, 300, 0.7f, 1, 0.2f, 0.05f, 0)).d));

        put("ambil", new Mix(0.35f)
                .add(tone(500, 900, 0.1f, 3, 0.7f, 0.003f, 2.5f))
                .add(tone(900, 1300, 0.14f, 3, 0.7f, 0.003f, 2.5f), 0.08f, 1));
        put("lempar", new Mix(0.3f).add(noise(0.22f, 0.5f, 0.7f, 0.05f, 2))
                .add(tone(300, 700, 0.2f, 0, 0.35f, 0.01f, 2.5f)));
        put("botol", new Mix(0.45f)
                .add(tone(2200, 2200, 0.09f, 0, 0.6f, 0.001f, 5))
                .add(tone(3100, 3100, 0.08f, 0, 0.4f, 0.001f, 5), 0.02f, 1)
                .add(tone(130, 55, 0.14f, 0, 1.0f, 0.001f, 4))
                .add(noise(0.06f, 0.5f, 0.5f, 0.001f, 6)));
        put("slip", new Mix(0.7f).add(tone(1100, 220, 0.5f, 3, 0.7f, 0.01f, 1.2f))
                .add(noise(0.15f, 0.4f, 0.5f, 0.01f, 4), 0.4f, 1)
                .add(tone(120, 50, 0.12f, 0, 0.9f, 0.001f, 4), 0.55f, 1));
        put("asap", new Mix(0.8f).add(noise(0.6f, 0.2f, 0.9f, 0.02f, 2.5f))
                .add(tone(160, 90, 0.3f, 2, 0.3f, 0.01f, 3)));

        put("kunci", new Mix(0.6f)
                .add(tone(1320, 1320, 0.12f, 3, 0.6f, 0.002f, 3))
                .add(tone(1760, 1760, 0.14f, 3, 0.6f, 0.002f, 3), 0.07f, 1)
                .add(tone(2640, 2640, 0.30f, 3, 0.45f, 0.002f, 2), 0.15f, 1));
        // The closing thud starts at 1.15 s and ends at 1.4 s, inside the 1.5 s buffer.
        put("pintu", new Mix(1.5f)
                .add(tone(70, 45, 1.3f, 2, 0.6f, 0.08f, 1.2f))          // deep heavy body
                .add(tone(140, 95, 1.2f, 0, 0.22f, 0.10f, 1.5f))         // resonance
                .add(noise(1.2f, 0.15f, 0.35f, 0.10f, 1.5f))             // sliding scrape
                .add(tone(60, 40, 0.25f, 0, 0.9f, 0.001f, 4), 1.15f, 1)); // thud at close
        // Warm three-step rise
        put("masuk", new Mix(1.0f)
                .add(tone(330, 660, 0.25f, 3, 0.5f, 0.01f, 2))
                .add(tone(495, 990, 0.25f, 3, 0.5f, 0.01f, 2), 0.18f, 1)
                .add(tone(660, 1320, 0.5f, 3, 0.5f, 0.01f, 2), 0.36f, 1));
        // Quack: two falling saw tones with tremolo
        put("duck", new Mix(0.3f)
                .add(tremolo(tone(500, 360, 0.12f, 2, 0.7f, 0.003f, 3), 60, 0.5f))
                .add(tremolo(tone(460, 330, 0.10f, 2, 0.6f, 0.003f, 3), 60, 0.5f), 0.15f, 1));
        put("fish", new Mix(0.25f).add(noise(0.12f, 0.4f, 0.7f, 0.001f, 4))
                .add(tone(700, 1300, 0.06f, 0, 0.5f, 0.002f, 4)));
        put("alert", new Mix(0.3f)
                .add(tone(880, 880, 0.07f, 1, 0.5f, 0.002f, 2))
                .add(tone(1180, 1180, 0.12f, 1, 0.5f, 0.002f, 2), 0.08f, 1));
        put("lunge", new Mix(0.3f).add(noise(0.20f, 0.5f, 0.7f, 0.03f, 2.5f))
                .add(tone(320, 140, 0.18f, 2, 0.5f, 0.005f, 3)));
        put("roar", new Mix(0.8f)
                .add(tremolo(tone(95, 55, 0.70f, 2, 0.9f, 0.04f, 1.2f), 28, 0.6f))
                .add(noise(0.6f, 0.15f, 0.5f, 0.05f, 1.5f)));

        // Soft footstep tick
        put("step", tone(500, 380, 0.04f, 3, 0.5f, 0.001f, 6));

        // Heavy stomp
        put("stomp", new Mix(0.16f).add(tone(70, 40, 0.14f, 0, 1.0f, 0.001f, 4))
                .add(noise(0.05f, 0.15f, 0.6f, 0.001f, 6)));

        // Music loop
        put("lagu", lagu());
    }

    // 8-second music loop: bass line, hi-hat ticks and a two-phrase square lead.
    Mix lagu() {
        // 16 steps × 0.5 s and 32 ticks × 0.25 s both span exactly 8 s. The last lead note (7.5 s
        // + 0.22 s) ends before the loop point, so nothing is cut.
        Mix m = new Mix(8f);
        // One bass note per half-second step: 16 entries for 16 steps.
        float[] bass = {110, 110, 130.8f, 110, 146.8f, 146.8f, 164.8f, 146.8f,
                110, 110, 130.8f, 110, 98, 98, 123.5f, 98};
        // low thump and bass note every half second, noise tick on every other step
        for (int s = 0; s < 16; s++) {
            float t = s * 0.5f;
            // A falling sine thump is layered under the bass note at each step.
            m.add(tone(150, 45, 0.20f, 0, 1.0f, 0.002f, 6), t, 0.9f);
            m.add(tone(bass[s], bass[s], 0.42f, 3, 0.8f, 0.005f, 2.2f), t, 0.7f);
            // The mid-weight noise hit lands on the odd half-second steps.
            if (s % 2 == 1) m.add(noise(0.14f, 0.55f, 0.9f, 0.002f, 5), t, 0.6f);
        }
        // hi-hat every quarter second, accented on odd ticks
        for (int s = 0; s < 32; s++) {
            // The hi-hat uses the brightest cut (0.9). Odd quarter-second ticks get gain 0.35 and
            // even ones 0.18.
            m.add(noise(0.04f, 0.9f, 0.6f, 0.001f, 8), s * 0.25f,
                    s % 2 == 1 ? 0.35f : 0.18f);
        }
        // lead: two 16-step phrases, 0 is a rest
        float[][] hi = {
                {440, 0, 523, 440, 587, 0, 523, 0, 659, 587, 523, 440, 523, 0, 440, 0},
                {440, 0, 523, 440, 587, 0, 659, 0, 784, 659, 587, 523, 587, 0, 523, 0}};
        // Global step index bar × 16 + s at 0.25 s per step, so the second phrase starts at 4 s.
        for (int bar = 0; bar < 2; bar++) {
            float[] lead = hi[bar];
            for (int s = 0; s < 16; s++) {
                if (lead[s] > 0) {
                    m.add(tone(lead[s], lead[s], 0.22f, 1, 0.5f, 0.004f, 2.5f),
                            (bar * 16 + s) * 0.25f, 0.5f);
                }
            }
        }
        // put() normalizes the whole loop at once, so the balance of drums, bass and lead set by
        // the add() gains is kept.
        return m;
    }
}
