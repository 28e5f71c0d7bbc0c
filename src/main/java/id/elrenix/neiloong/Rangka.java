/*
 * Builds skeleton poses for one figure: a Euler angle in radians per body part, plus blink, mouth
 * and a face index. The figure can idle, jump, sleep or fall asleep, be dizzy, be hit or faint,
 * play timed emotes, carry someone or be carried. Most generators start from diam(t), which
 * supplies breathing, head sway and blinking, and then overwrite chosen fields. The keyframed
 * sequences (lompat, sampelTidur) blend fixed keyposes with Pose.lerp, using the smoothstep ease.
 * dariFrame maps a sprite-sheet frame number onto these generators. haluskan keeps per-body yaw
 * state in a Keadaan, which the caller must pass back on every call.
 */
package id.elrenix.neiloong;

/**
 * Generator pose kerangka: sudut Euler (rad) per bagian tubuh plus ekspresi wajah.
 */
public final class Rangka {
    /**
     * Kept as a float so angle arithmetic stays in float without casts.
     */
    static final float PI = (float) Math.PI;

    /**
     * Clamps v into [a, b] and expects a ≤ b. If a > b the result is always a. A NaN v passes
     * through unchanged, because Math.min and Math.max propagate NaN.
     */
    static float cl(float v, float a, float b) { return Math.max(a, Math.min(b, v)); }
    /**
     * Linear interpolation with no clamp on t, so a t outside 0..1 extrapolates past a or b.
     */
    static float m(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Smoothstep 3t² − 2t³ on t clamped to 0..1. For example ease(0.25) = 0.15625 and ease(0.5) =
     * 0.5. The slope is zero at both ends, so blended keyposes start and stop without a jump in
     * speed.
     */
    static float ease(float x) { float t = cl(x, 0, 1); return t * t * (3 - 2 * t); }
    /**
     * Brings an angle into about [−π, π] by adding or subtracting 2π; the loop runs once per turn
     * of excess. For example 4 becomes 4 − 2π ≈ −2.283.
     */
    static float wrap(float a) { while (a > Math.PI) a = (float) (a - 2 * Math.PI); while (a < -Math.PI) a = (float) (a + 2 * Math.PI); return a; }

    /**
     * rx, ry and rz rotate a 3-vector about the X, Y or Z axis by a radians (right-hand rule) and
     * return a new array. For example rz of (1, 0, 0) by π/2 gives about (0, 1, 0).
     */
    static float[] rx(float[] v, float a) { float c = (float) Math.cos(a), s = (float) Math.sin(a); return new float[]{v[0], v[1] * c - v[2] * s, v[1] * s + v[2] * c}; }
    static float[] ry(float[] v, float a) { float c = (float) Math.cos(a), s = (float) Math.sin(a); return new float[]{v[0] * c + v[2] * s, v[1], -v[0] * s + v[2] * c}; }
    static float[] rz(float[] v, float a) { float c = (float) Math.cos(a), s = (float) Math.sin(a); return new float[]{v[0] * c - v[1] * s, v[0] * s + v[1] * c, v[2]}; }
    /**
     * These vector helpers always allocate a new three-element array and leave their inputs
     * untouched.
     */
    static float[] add(float[] a, float[] b) { return new float[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }
    static float[] mul(float[] v, float k) { return new float[]{v[0] * k, v[1] * k, v[2] * k}; }
    static float[] v3(float x, float y, float z) { return new float[]{x, y, z}; }

    /** Sudut Euler per bagian tubuh (rad) + ekspresi. */
    public static final class Pose {
        public float yaw, pitch, roll;
        public float rx, ry, rz;
        public float turun;
        public float kantuk;
        public float torsoPitch, torsoRoll, torsoYaw;
        public float headPitch, headYaw, headRoll;
        // Satu entri per sisi tubuh.
        public final float[] armP = new float[2], armR = new float[2],
                elbow = new float[2], elbowR = new float[2];
        public final float[] legP = new float[2], legR = new float[2], knee = new float[2];
        /**
         * Both are 0..1 in the generators here; diam's blink peaks at 1 and tidur holds it at 1.
         */
        public float blink, mouth;
        /**
         * A discrete expression index that is never blended; Pose.lerp switches it at t = 0.5.
         */
        public int face;

        /**
         * Copies field by field into fresh arrays, so the copy shares no arrays with this Pose. A
         * new field must also be added here and in lerp, or it will silently be left at its
         * default.
         */
        public Pose copy() {
            Pose c = new Pose();
            c.yaw = yaw; c.pitch = pitch; c.roll = roll;
            c.rx = rx; c.ry = ry; c.rz = rz;
            c.turun = turun; c.kantuk = kantuk;
            c.torsoPitch = torsoPitch; c.torsoRoll = torsoRoll; c.torsoYaw = torsoYaw;
            c.headPitch = headPitch; c.headYaw = headYaw; c.headRoll = headRoll;
            for (int i = 0; i < 2; i++) {
                c.armP[i] = armP[i]; c.armR[i] = armR[i]; c.elbow[i] = elbow[i]; c.elbowR[i] = elbowR[i];
                c.legP[i] = legP[i]; c.legR[i] = legR[i]; c.knee[i] = knee[i];
            }
            c.blink = blink; c.mouth = mouth; c.face = face;
            return c;
        }

        /**
         * Returns a new Pose and leaves a and b unchanged. Every float field goes through m with
         * an unclamped t. Angles are blended numerically rather than by shortest turn, so a yaw
         * going from 0 to 2π passes through π.
         */
        public static Pose lerp(Pose a, Pose b, float t) {
            Pose o = new Pose();
            o.yaw = m(a.yaw, b.yaw, t); o.pitch = m(a.pitch, b.pitch, t); o.roll = m(a.roll, b.roll, t);
            o.rx = m(a.rx, b.rx, t); o.ry = m(a.ry, b.ry, t); o.rz = m(a.rz, b.rz, t);
            o.turun = m(a.turun, b.turun, t); o.kantuk = m(a.kantuk, b.kantuk, t);
            o.torsoPitch = m(a.torsoPitch, b.torsoPitch, t); o.torsoRoll = m(a.torsoRoll, b.torsoRoll, t); o.torsoYaw = m(a.torsoYaw, b.torsoYaw, t);
            o.headPitch = m(a.headPitch, b.headPitch, t); o.headYaw = m(a.headYaw, b.headYaw, t); o.headRoll = m(a.headRoll, b.headRoll, t);
            for (int i = 0; i < 2; i++) {
                o.armP[i] = m(a.armP[i], b.armP[i], t); o.armR[i] = m(a.armR[i], b.armR[i], t);
                o.elbow[i] = m(a.elbow[i], b.elbow[i], t); o.elbowR[i] = m(a.elbowR[i], b.elbowR[i], t);
                o.legP[i] = m(a.legP[i], b.legP[i], t); o.legR[i] = m(a.legR[i], b.legR[i], t); o.knee[i] = m(a.knee[i], b.knee[i], t);
            }
            o.blink = m(a.blink, b.blink, t); o.mouth = m(a.mouth, b.mouth, t);
            o.face = (t < 0.5f) ? a.face : b.face;
            return o;
        }
    }

    /** Keadaan penghalus yaw; jeda lebih dari 0,5 s mengatur ulang ke target. */
    public static final class Keadaan { public float yaw; public double t = -1; }

    // ================================================================
    // DIAM — napas, goyang kepala dan kedip berkala.
    // ================================================================
    public static Pose diam(float t) {
        // Starts from a blank Pose, so every field not set below stays 0, including face and
        // mouth.
        Pose s = new Pose();
        // Breathing wave with a period of 3.2 s; it drives torso lean, head pitch and arm spread
        // together.
        float br = (float) Math.sin(2 * t * PI / 3.2f);
        s.torsoPitch = 0.020f + 0.016f * br;
        s.torsoRoll = 0.018f * (float) Math.sin(0.45f * t);
        // Slowly varying amplitude, between 0.017 and 0.17 rad, with a period of about 37 s, so
        // the head sway grows and shrinks over time.
        float yi = 0.17f * (0.55f + 0.45f * (float) Math.sin(0.17f * t + 1.3f));
        s.headYaw = yi * (float) Math.sin(0.31f * t);
        s.headPitch = 0.035f * (float) Math.sin(0.23f * t + 0.7f) - 0.015f * br;
        s.headRoll = 0.025f * (float) Math.sin(0.31f * t + 1.9f);
        for (int i = 0; i < 2; i++) {
            s.armR[i] = 0.16f + 0.02f * br;
            // The i·π phase swings the two arms in opposite directions.
            s.armP[i] = 0.03f * (float) Math.sin(0.9f * t + i * PI);
            s.elbow[i] = 0.12f;
            s.legR[i] = 0.05f;
        }
        // For t ≥ 0, the first 0.16 s of each 3.9 s cycle is a half sine that closes and reopens
        // the eyes. For example t = 3.98 gives a cycle time of 0.08 and blink = 1.
        float blinkCyc = t % 3.9f;
        s.blink = (blinkCyc < 0.16f) ? (float) Math.sin(PI * blinkCyc / 0.16f) : 0;
        return s;
    }

    // ================================================================
    // LOMPAT — progress 0..1: jongkok, lepas landas, melayang, mendarat.
    // ================================================================
    public static Pose lompat(float progress) {
        // All four keyposes start from diam(0), so every field they do not set holds the same idle
        // value at time 0 and blends as a constant.
        float p = cl(progress, 0, 1);
        Pose jongkok = diam(0);
        Pose lepas = diam(0);
        Pose air = diam(0);
        Pose mend = diam(0);
        for (int i = 0; i < 2; i++) {
            jongkok.legP[i] = 0.50f; jongkok.knee[i] = 1.00f; jongkok.armP[i] = -0.80f; jongkok.armR[i] = 0.25f; jongkok.elbow[i] = 0.20f;
            lepas.legP[i] = 0.02f; lepas.knee[i] = 0.08f; lepas.armP[i] = 1.90f; lepas.armR[i] = 0.25f; lepas.elbow[i] = 0.15f;
            air.legP[i] = 0.55f; air.knee[i] = 0.80f; air.armP[i] = 0.70f; air.armR[i] = 1.00f; air.elbow[i] = 0.25f;
            mend.legP[i] = 0.45f; mend.knee[i] = 0.90f; mend.armP[i] = -0.30f; mend.armR[i] = 0.40f; mend.elbow[i] = 0.25f;
        }
        jongkok.torsoPitch = 0.35f; lepas.torsoPitch = -0.08f; air.torsoPitch = 0.10f; mend.torsoPitch = 0.30f;
        jongkok.ry = -0.10f; mend.ry = -0.09f; lepas.ry = 0.02f;

        // Up to 18% of the way the figure holds the crouch. Lerp with t = 0 returns a fresh Pose
        // with jongkok's values and face.
        if (p < 0.18f) return Pose.lerp(jongkok, jongkok, 0f);
        // Remaps 0.18..0.38 to 0..1 before easing. For example p = 0.28 gives 0.5, halfway between
        // crouch and takeoff.
        if (p < 0.38f) return Pose.lerp(jongkok, lepas, ease((p - 0.18f) / 0.20f));
        if (p < 0.78f) return Pose.lerp(lepas, air, ease((p - 0.38f) / 0.40f));
        // At p = 1 the ease is exactly 1, so the jump ends precisely on the landing keypose.
        return Pose.lerp(air, mend, ease((p - 0.78f) / 0.22f));
    }

    // ================================================================
    // TIDUR — pose tidur yang bernapas.
    // ================================================================
    public static Pose tidur(float t) {
        // Builds on diam(t), so the torso roll and head roll sway continue, while the blink cycle
        // is overridden to closed below. The breathing here has a period of about 3.9 s (2π /
        // 1.6).
        Pose s = diam(t);
        float br = (float) Math.sin(t * 1.6f);
        s.torsoPitch = 0.38f + 0.02f * br;
        s.headPitch = 0.55f + 0.03f * br;
        s.headYaw = 0f;
        s.face = 4;
        for (int i = 0; i < 2; i++) {
            s.armR[i] = 0.12f;
            s.armP[i] = 0.10f;
            s.elbow[i] = 0.10f;
            s.legP[i] = 0.15f;
            s.knee[i] = 0.30f;
        }
        s.ry = -0.03f;
        s.blink = 1f;
        return s;
    }

    // Waktu (s) tiap keypose urutan tertidur; indeks = nomor keypose di kunciTidur.
    static final float[] WAKTU_TIDUR = {0f, 1.4f, 3.0f, 5.0f, 6.2f, 7.6f, 9.0f, 10.8f};
    /**
     * Each keypose is built fresh from diam(t), so breathing continues within every key. Index 0,
     * and any index without a case, gives the idle pose with the leg spread set.
     */
    private static Pose kunciTidur(int i, float t) {
        Pose p = diam(t);
        for (int k = 0; k < 2; k++) p.legR[k] = 0.05f;
        switch (i) {
            case 1: p.kantuk = 0.50f; p.headPitch = 0.12f; p.torsoPitch = 0.05f; break;
            case 2: p.turun = 0.30f; p.kantuk = 0.70f; p.headPitch = 0.10f;
                    for (int k = 0; k < 2; k++) { p.legP[k] = 1.45f; p.legR[k] = 0.30f; p.armP[k] = 0.50f; p.armR[k] = 0.25f; p.elbow[k] = 0.30f; } break;
            case 3: p.turun = 0.30f; p.kantuk = 0.95f; p.headPitch = 0.30f; p.blink = 0.5f; p.torsoPitch = 0.06f;
                    for (int k = 0; k < 2; k++) { p.legP[k] = 1.45f; p.legR[k] = 0.30f; p.armP[k] = 0.45f; p.armR[k] = 0.25f; p.elbow[k] = 0.30f; } break;
            case 4: p.turun = 0.30f; p.kantuk = 1.00f; p.headPitch = 0.38f; p.blink = 0.95f; p.torsoPitch = 0.14f;
                    for (int k = 0; k < 2; k++) { p.legP[k] = 1.40f; p.legR[k] = 0.30f; p.armP[k] = 0.70f; p.armR[k] = 0.30f; p.elbow[k] = 0.20f; } break;
            case 5: p.turun = 0.36f; p.kantuk = 1.00f; p.blink = 0.95f; p.torsoPitch = 0.55f; p.headPitch = 0.20f;
                    for (int k = 0; k < 2; k++) { p.legP[k] = 1.20f; p.legR[k] = 0.32f; p.knee[k] = 0.50f; p.armP[k] = 1.50f; p.armR[k] = 0.40f; p.elbow[k] = 0.10f; } break;
            case 6: p.turun = 0.40f; p.kantuk = 1.00f; p.blink = 0.97f; p.torsoPitch = 0.85f; p.headPitch = 0.25f;
                    for (int k = 0; k < 2; k++) { p.legP[k] = 0.95f; p.legR[k] = 0.30f; p.knee[k] = 0.80f; p.armP[k] = 1.70f; p.armR[k] = 0.38f; p.elbow[k] = 0.15f; } break;
            // The last key sets a whole-body pitch of 1.5 rad, with the head turned back up and to
            // the side.
            case 7: p.pitch = 1.5f; p.turun = 0.40f; p.kantuk = 1.00f; p.blink = 1.00f; p.torsoPitch = 0.02f + 0.015f * (float) Math.sin(2 * t); p.headPitch = -0.42f; p.headYaw = 0.85f; p.headRoll = 0f;
                    for (int k = 0; k < 2; k++) { p.legP[k] = -0.10f; p.legR[k] = 0.22f; p.knee[k] = 0.0f; p.armP[k] = 0.25f; p.armR[k] = 0.38f; p.elbow[k] = 0.15f; } break;
            default: break;
        }
        return p;
    }
    /**
     * Clamped at both ends: u ≤ 0 gives key 0 and u ≥ 10.8 gives key 7. For example u = 2.0 falls
     * in segment 1.4..3.0 with a local time of 0.375, which eases to about 0.316.
     */
    private static Pose sampelTidur(float u, float t) {
        if (u <= 0f) return kunciTidur(0, t);
        for (int i = 0; i < WAKTU_TIDUR.length - 1; i++) {
            if (u < WAKTU_TIDUR[i + 1]) {
                Pose a = kunciTidur(i, t), b = kunciTidur(i + 1, t);
                return Pose.lerp(a, b, ease((u - WAKTU_TIDUR[i]) / (WAKTU_TIDUR[i + 1] - WAKTU_TIDUR[i])));
            }
        }
        return kunciTidur(WAKTU_TIDUR.length - 1, t);
    }

    /** Urutan tertidur pada waktu u; t menggerakkan napas dan mulut. */
    public static Pose tidurAnim(float u, float t) {
        // Samples the sequence four times. Because sampelTidur clamps, offset times before 0 or
        // after 10.8 just hold the end keys.
        Pose core = sampelTidur(u, t);
        // Kaki mendahului keypose, lengan dan kepala tertinggal.
        Pose poseKaki = sampelTidur(u + 0.25f, t);
        Pose poseLengan = sampelTidur(u - 0.20f, t);
        Pose poseKepala = sampelTidur(u - 0.35f, t);
        // Only legs, arms and head angles come from the shifted samples. Body rotation, torso,
        // blink, mouth and face stay from the unshifted sample.
        for (int i = 0; i < 2; i++) {
            core.legP[i] = poseKaki.legP[i]; core.legR[i] = poseKaki.legR[i]; core.knee[i] = poseKaki.knee[i];
            core.armP[i] = poseLengan.armP[i]; core.armR[i] = poseLengan.armR[i]; core.elbow[i] = poseLengan.elbow[i]; core.elbowR[i] = poseLengan.elbowR[i];
        }
        core.headPitch = poseKepala.headPitch; core.headYaw = poseKepala.headYaw; core.headRoll = poseKepala.headRoll;

        // Kepala terangguk-angguk antara detik 3,2 dan 6,8.
        float nd = ease(cl((u - 3.2f) / 0.8f, 0f, 1f)) * (1f - ease(cl((u - 6.0f) / 0.8f, 0f, 1f)));
        core.headPitch += 0.11f * nd * (float) Math.sin(1.5f * u);
        core.torsoRoll += 0.030f * nd * (float) Math.sin(0.9f * u);

        // Gerak lengan dan kaki bergantian mulai detik 7,4.
        float ru = u - 7.4f, st = (float) Math.sin(cl(ru / 1.8f, 0f, 1f) * PI);
        if (st > 0) {
            // One step cycle lasts 1.2 s. The k·π phase alternates the sides, each leg moves
            // against its own arm, and the knee bends only on the positive half of the wave.
            float px = ru * 2 * PI / 1.2f;
            for (int k = 0; k < 2; k++) {
                float bl = (float) Math.sin(px + k * PI);
                core.armP[k] += 0.38f * st * bl;
                core.legP[k] += 0.30f * st * (-bl);
                core.knee[k] += 0.25f * st * Math.max(0, bl);
            }
            core.rz += 0.05f * st;
            core.torsoRoll += 0.05f * st * (float) Math.sin(px);
        }

        // Menguap di awal.
        if (u > 0.7f && u < 2.1f) {
            float s = (float) Math.sin(((u - 0.7f) / 1.4f) * PI);
            core.mouth = Math.max(core.mouth, 0.85f * s);
            core.blink = Math.max(core.blink, 0.60f * s);
        }
        // After 9.5 s the mouth is replaced outright by a slow wave between 0.02 and 0.18, driven
        // by t rather than u.
        if (u > 9.5f) core.mouth = 0.10f + 0.08f * (float) Math.sin(t * 2);
        // Face 4 is the same value tidur uses, and it is switched on after 6.4 s.
        core.face = u > 6.4f ? 4 : 0;
        return core;
    }

    // ================================================================
    // PUSING — kepala dan badan oleng berputar.
    // ================================================================
    public static Pose pusing(float t) {
        // sw = 9 rad/s gives a period of about 0.70 s. The head roll follows cos while the head
        // yaw follows sin, a quarter cycle apart, so the head traces a loop.
        Pose s = diam(t);
        float sw = 9.0f;
        float a = (float) Math.sin(sw * t), b = (float) Math.cos(sw * t);
        s.pitch = -0.10f;
        s.torsoPitch = -0.30f + 0.05f * a;
        s.headPitch = -0.55f + 0.10f * b;
        s.headRoll = 0.22f * b;               // oleng
        s.headYaw = 0.25f * a;
        s.torsoRoll = 0.10f * a;
        s.face = 5;
        for (int i = 0; i < 2; i++) {
            // The opposite signs make the arms and the legs swing against each other.
            s.armP[i] = -0.50f + ((i == 0) ? 0.15f : -0.15f) * a;
            s.armR[i] = 1.00f + 0.15f * b;
            s.elbow[i] = 0.40f;
            s.legP[i] = ((i == 0) ? 0.22f : -0.22f) * a;
            s.legR[i] = 0.18f;
            s.knee[i] = 0.15f;
        }
        return s;
    }

    // ================================================================
    // TERPUKUL / PINGSAN — pose tetap.
    // ================================================================
    public static Pose terpukul() {
        // A fresh Pose rather than diam, so there is no breathing or blinking and the result does
        // not depend on time. Both this and pingsan are asymmetric per side.
        Pose s = new Pose();
        s.torsoPitch = -0.55f;
        s.headPitch = -0.50f;
        s.face = 5;
        s.mouth = 1.0f;
        for (int i = 0; i < 2; i++) {
            s.armP[i] = (i == 0) ? 0.60f : 1.10f;
            s.armR[i] = 1.90f;
            s.elbow[i] = 0.30f;
            s.legP[i] = (i == 0) ? 0.50f : -0.20f;
            s.legR[i] = 0.35f;
            s.knee[i] = 0.50f;
        }
        return s;
    }

    public static Pose pingsan() {
        Pose s = new Pose();
        s.torsoPitch = 0.25f;
        s.headPitch = 0.50f;
        s.headRoll = 0.35f;
        s.face = 5;
        for (int i = 0; i < 2; i++) {
            s.armP[i] = 0.10f;
            s.armR[i] = 0.20f;
            s.elbow[i] = 0.20f;
            s.legP[i] = 0.10f;
            s.knee[i] = 0.25f;
        }
        s.torsoRoll = 0.12f;
        s.ry = -0.04f;
        return s;
    }

    // ================================================================
    // EMOTE — reaksi berdurasi; memudar kembali ke diam pada 0,4 s terakhir.
    // ================================================================
    public static float durasiEmote(int k) { return (k == 1 || k == 13) ? 8.0f : 2.2f; }

    /** kind = jenis emote, t = waktu sejak mulai, cx = arah hadap (yaw = cx·π/2). */
    public static Pose emote(int kind, float t, float cx) {
        // Starts from diam(t), so fields a kind does not set keep their idle motion. Unknown kinds
        // return the idle pose.
        Pose s = diam(t);
        float durasi = durasiEmote(kind);
        // Fade is 1 until the last 0.4 s, then falls to 0. With durasi = 2.2 and t = 2.0 it is 0.5.
        // Past durasi the result is plain diam(t) with the emote's yaw.
        float fade = cl((durasi - t) / 0.4f, 0f, 1f);
        // f completes one cycle per second. kick is the absolute sine, peaking twice per second,
        // and is used for bounces; sn keeps the sign.
        float f = 2 * PI * t;
        float kick = Math.abs((float) Math.sin(f)), sn = (float) Math.sin(f);
        // For example cx = 1 gives π/2 and cx = −1 gives −π/2. Only kinds 6 to 9 assign this value
        // to yaw.
        float target = cx * PI / 2;

        switch (kind) {
            case 0:
                s.armR[1] = 2.50f; s.armP[1] = 0.05f;
                s.elbow[1] = 0.55f + 0.55f * (float) Math.sin(t * 11);
                s.elbowR[1] = 0.25f * (float) Math.sin(t * 11);
                s.face = 1;
                s.headRoll = 0.08f * (float) Math.sin(t * 4);
                break;
            case 1:
            case 13: { // joget: empat gerakan bergantian tiap 2 s; jenis 13 hanya gerakan terakhir
                // The move advances every 2 s and repeats every 8 s. For example t = 5 gives
                // int(2.5) % 4 = 2.
                int rep = (kind == 13) ? 3 : ((int) (t / 2.0f) % 4);
                // dir is 1 during the first half of each second, so in move 0 the raised arm swaps
                // every half second.
                float dir = (sn > 0) ? 1f : 0f;
                s.face = 1; s.mouth = 0.5f;
                s.knee[0] = s.knee[1] = 0.35f * kick;
                s.legP[0] = s.legP[1] = 0.18f * kick;
                s.ry = 0.05f * kick;
                if (rep == 0) {
                    s.armR[1] = (dir > 0) ? 2.60f : 0.30f; s.armR[0] = (dir > 0) ? 0.30f : 2.60f;
                    s.elbow[1] = s.elbow[0] = 0.30f;
                    s.torsoRoll = 0.16f * sn; s.headRoll = -0.12f * sn;
                } else if (rep == 1) {
                    s.armP[0] = s.armP[1] = 1.20f + 0.60f * sn;
                    s.elbow[0] = s.elbow[1] = 1.00f - 0.70f * sn;
                    s.armR[0] = s.armR[1] = 0.25f;
                    s.torsoPitch = 0.12f; s.ry = 0.09f * kick;
                } else if (rep == 2) {
                    // One full turn per 2 s segment. At the segment boundary yaw jumps from about
                    // 2π back to 0, which is the same heading.
                    s.yaw = ease((t % 2.0f) / 2.0f) * 2 * PI;
                    s.armR[1] = s.armR[0] = 1.45f; s.elbow[1] = s.elbow[0] = 0.10f;
                    s.ry = 0.06f * kick;
                } else {
                    s.torsoRoll = 0.28f * sn; s.roll = -0.06f * sn;
                    s.armR[0] = s.armR[1] = 2.40f; s.elbowR[0] = s.elbowR[1] = -0.50f;
                    s.armP[0] = 0.30f * sn; s.armP[1] = -0.30f * sn;
                    s.elbow[0] = s.elbow[1] = 0.20f;
                }
                break;
            }
            case 2: {
                float v = (float) Math.sin(t * 22);
                s.face = 1; s.mouth = 1f;
                s.torsoPitch = -0.20f + 0.05f * v; s.headPitch = -0.35f;
                s.ry = 0.02f * Math.abs(v);
                s.armP[1] = s.armP[0] = 0.90f; s.elbow[1] = s.elbow[0] = 1.40f;
                s.armR[1] = s.armR[0] = 0.35f; s.knee[1] = s.knee[0] = 0.15f;
                break;
            }
            case 3: {
                float v = 0.05f * (float) Math.sin(t * 8);
                s.face = 1;
                s.armR[1] = s.armR[0] = 2.55f; s.elbowR[1] = s.elbowR[0] = -1.35f - v;
                s.elbow[1] = s.elbow[0] = 0.20f; s.armP[1] = s.armP[0] = 0.20f;
                s.headRoll = 0.10f * (float) Math.sin(t * 3);
                s.ry = 0.02f * kick;
                break;
            }
            case 4: {
                // Flips every 0.2 s. For example t = 0.1 gives side 1 and lifts leg 0, while t =
                // 0.25 gives side 0 and lifts leg 1.
                int side = (((int) (t * 5)) % 2 == 0) ? 1 : 0;
                s.face = 2; s.mouth = 0.2f;
                s.armR[1] = s.armR[0] = 0.35f; s.armP[1] = s.armP[0] = 0.30f;
                s.elbow[1] = s.elbow[0] = 1.70f;
                s.knee[1 - side] = 0.90f; s.legP[1 - side] = 0.60f;
                s.torsoPitch = 0.20f; s.headPitch = 0.20f;
                s.headYaw = 0.30f * (float) Math.sin(t * 18); s.ry = 0f;
                break;
            }
            case 5: {
                // ph reaches 1 at 0.45 s, and sin(ph·π) goes 0 → 1 → 0, so the legs tuck and
                // straighten exactly once.
                float ph = cl(t / 0.45f, 0f, 1f);
                s.face = 3; s.mouth = 1f;
                s.armR[1] = s.armR[0] = 2.00f; s.armP[1] = s.armP[0] = 0.10f;
                s.elbow[1] = s.elbow[0] = 0.50f;
                float w = ph * PI;
                s.legP[0] = s.legP[1] = 0.55f * (float) Math.sin(w);
                s.knee[0] = s.knee[1] = 0.90f * (float) Math.sin(w);
                s.ry = 0.22f * (float) Math.sin(w); s.torsoPitch = -0.12f;
                break;
            }
            case 6: {
                s.yaw = target;
                s.face = 1;
                // The sign of cx picks the arm: cx ≥ 0 uses index 0. Kind 8 uses the same rule.
                int arm = (cx >= 0) ? 0 : 1;
                // Eases up over the first 0.3 s and then holds at 1.
                float rise = (t > 0.30f) ? 1f : ease(t / 0.30f);
                s.armP[arm] = 1.90f * rise; s.armR[arm] = 0.15f; s.elbow[arm] = 0.15f;
                s.torsoPitch = 0.12f * rise;
                s.legP[0] = s.legP[1] = 0.25f * kick; s.knee[0] = s.knee[1] = 0.50f * kick;
                // The bounce runs only for the first 1.2 s, then the legs hold still.
                s.ry = (t < 1.20f) ? 0.10f * kick : 0f;
                break;
            }
            case 7: {
                s.yaw = target;
                s.face = 1;
                float rise = ease(t / 0.45f);
                // rise completes at 0.45 s and hold runs from 0.5 to 1.1 s. Because jit is scaled
                // by hold, the tremble starts only once the hold begins.
                float hold = ease((t - 0.50f) / 0.60f);
                float jit = (float) Math.sin(t * 7) * 0.06f * hold;
                for (int i = 0; i < 2; i++) {
                    s.armP[i] = 1.45f * rise;
                    s.armR[i] = (0.55f - 0.50f * hold) * rise;
                    s.elbow[i] = (1.15f + jit) * hold + 0.15f * rise;
                    s.elbowR[i] = -0.25f * hold;
                }
                s.torsoPitch = 0.22f * rise;
                s.headPitch = 0.12f;
                s.headRoll = 0.12f * (float) Math.sin(t * 3) * hold;
                s.legP[0] = 0.12f; s.knee[0] = 0.20f;
                s.ry = 0.015f * (float) Math.abs(Math.sin(t * 2.2));
                break;
            }
            case 8: {
                s.yaw = target; s.face = 1;
                // pump runs between 0 and 1 at about 1.43 Hz (9 rad/s).
                float pump = 0.5f + 0.5f * (float) Math.sin(t * 9);
                s.armP[(cx >= 0) ? 0 : 1] = 1.35f + 0.15f * pump;
                s.elbow[(cx >= 0) ? 0 : 1] = 0.50f - 0.45f * pump;
                s.armR[(cx >= 0) ? 0 : 1] = 0.12f;
                s.torsoPitch = 0.12f + 0.10f * pump;
                break;
            }
            case 9: {
                s.yaw = target;
                s.face = 2;
                s.torsoPitch = 0.18f;
                for (int i = 0; i < 2; i++) {
                    s.armP[i] = 1.05f;
                    s.elbow[i] = 1.75f;
                    s.armR[i] = 0.20f;
                    s.legR[i] = 0.28f;
                    s.knee[i] = 0.35f + 0.15f * kick;
                    // This gives a leg pitch of 0.40 on side 0 and 0.05 on side 1.
                    s.legP[i] = ((i == 0) ? 0.25f : -0.10f) + 0.15f;
                }
                s.ry = -0.02f + 0.015f * kick;
                s.headYaw = 0f;
                break;
            }
            case 10: {
                float v = (float) Math.sin(t * 10);
                s.face = 1;
                s.mouth = 0.8f;
                s.ry = 0.09f * Math.abs(v);
                s.armR[1] = s.armR[0] = 2.70f; s.armP[1] = s.armP[0] = 0.10f;
                s.elbow[0] = s.elbow[1] = 0.50f + 0.45f * v;
                s.knee[0] = s.knee[1] = 0.30f * Math.abs(v);
                s.legP[0] = s.legP[1] = 0.15f * Math.abs(v);
                break;
            }
            case 11: {
                // One full turn in 1.2 s. After that yaw stays at 2π, which is the same heading as
                // 0.
                float prog = cl(t / 1.20f, 0f, 1f);
                s.yaw = ease(prog) * 2 * PI;
                s.face = 1;
                s.armR[0] = s.armR[1] = 1.35f; s.elbow[0] = s.elbow[1] = 0.15f;
                s.ry = 0.10f * (float) Math.sin(prog * PI);
                s.legP[0] = 0.10f; s.legP[1] = -0.10f;
                break;
            }
            case 12: { // salto ke belakang
                float ph = cl(t / 0.80f, 0f, 1f);
                // A full backward turn of −2π over 0.8 s. w peaks mid-flip, so the limbs are most
                // tucked at the top.
                s.pitch = ease(ph) * (-2 * PI);
                s.ry = 0.50f * (float) Math.sin(ph * PI);
                float w = (float) Math.sin(ph * PI);
                s.face = 3; s.mouth = 0.6f;
                for (int i = 0; i < 2; i++) {
                    s.legP[i] = 1.25f * w; s.knee[i] = 1.70f * w;
                    s.armP[i] = 1.00f * w; s.elbow[i] = 1.10f * w;
                    s.armR[i] = 0.20f;
                }
                s.torsoPitch = 0.50f * w;
                break;
            }
            default:
                break;
        }
        // Blends from idle toward the emote by fade. keep takes the emote's yaw so the heading
        // itself never blends back. Face comes from the emote while fade ≥ 0.5 and from idle after
        // that.
        if (fade < 1.0f) {
            Pose keep = diam(t);
            keep.yaw = s.yaw;
            return Pose.lerp(keep, s, fade);
        }
        return s;
    }

    // ================================================================
    // PEMBAWA — pose yang sedang menggendong; phase < 0 berarti diam di tempat.
    // ================================================================
    public static Pose pembawa(Pose base, float t, float phase) {
        // Works on a copy, so base is not changed and every field not set here keeps base's value.
        // ry is offset from base.ry rather than replaced.
        Pose s = base.copy();
        float v = (float) Math.sin(t * 2.4f);
        // While moving (phase ≥ 0), the lean gains a bump of sin(π·phase). For example phase = 0.5
        // adds 0.08.
        s.torsoPitch = 0.30f + 0.025f * v + 0.08f * ((phase >= 0) ? (float) Math.sin(PI * phase) : 0f);
        s.headPitch = -0.20f;
        s.headYaw *= 0.3f;
        s.face = (phase >= 0) ? 1 : s.face;
        for (int i = 0; i < 2; i++) {
            s.armP[i] = -0.80f + 0.06f * v;
            s.armR[i] = 0.26f;
            s.elbow[i] = 0.55f;
            s.elbowR[i] = 0f;
            // The legs are overridden only when standing still. While moving, base's leg values
            // stay as they are.
            if (phase < 0) {
                s.knee[i] = 0.30f + 0.04f * v;
                s.legP[i] = 0.12f;
                s.legR[i] = 0.12f;
            }
        }
        s.ry = base.ry - 0.03f + 0.008f * v;
        return s;
    }

    // ================================================================
    // DIGENDONG — pose yang digendong; g == 1 dan lainnya memberi dua gaya.
    // ================================================================
    public static Pose digendong(float t, float phase, int g) {
        // in = sin(π·phase) while phase ≥ 0, and 0 otherwise. For example phase 0.5 gives 1, at
        // which the mouth opens to 0.62.
        Pose s = diam(t);
        float v = (float) Math.sin(2 * t);
        float in = (phase >= 0) ? (float) Math.sin(PI * phase) : 0f;
        float goyang = (float) Math.sin(5 * t);

        s.headRoll = 0.14f;
        s.headYaw  = 0.12f * (float) Math.sin(t * 0.9f);
        s.face = 1;
        s.mouth = 0.12f + 0.50f * in;
        // Only g == 1 selects the first style; every other value selects the second.
        if (g == 1) {
            s.torsoPitch = 0.40f + 0.05f * in; s.headPitch = -0.06f + 0.04f * v;
            for (int i = 0; i < 2; i++) {
                s.armP[i] = 1.50f + 0.08f * v + 0.18f * in;
                s.armR[i] = 0.12f + (i == 0 ? 0f : 0.10f);
                s.elbow[i] = 0.70f - 0.30f * in;
                s.elbowR[i] = 0f;
                // Opposite signs per side, with a wave that mixes 5 rad/s and 2 rad/s, make the
                // dangling legs kick out of step.
                s.legP[i] = 0.40f + 0.25f * in + (i == 0 ? 0.10f : -0.10f) * (0.6f * goyang + 0.4f * v);
                s.legR[i] = 0.16f;
                s.knee[i] = 0.95f + 0.30f * in;
            }
        } else {
            s.torsoPitch = 0.20f + 0.04f * in; s.headPitch = -0.04f + 0.03f * v;
            for (int i = 0; i < 2; i++) {
                s.armP[i] = 0.25f + 0.06f * v; s.armR[i] = 0.95f + 0.06f * v - 0.12f * in; s.elbow[i] = 0.35f; s.elbowR[i] = -0.25f;
                s.legP[i] = 0.55f + 0.22f * in + (i == 0 ? 0.08f : -0.08f) * v; s.legR[i] = 0.85f; s.knee[i] = 1.10f + 0.25f * in;
            }
        }
        return s;
    }

    // ================================================================
    // DARI FRAME — pose dari nomor frame lembar sprite.
    // ================================================================
    public static Pose dariFrame(int frame, boolean mirror, float t) {
        // A progress of −1 makes the two-argument form derive the jump progress from the frame
        // column.
        return dariFrame(frame, mirror, t, -1f);
    }

    public static Pose dariFrame(int frame, boolean mirror, float t, float progress) {
        // −π/2 is the yaw used for side rows when mirror is true.
        float yaw = -PI / 2;
        if (frame >= 72) {
            // Kisi 15 kolom: kolom 10-11 tidur, baris 0 menghadap depan.
            int k = frame - 72;
            int col = k % 15;
            int row = k / 15;
            Pose s = (col != 10 && col != 11) ? diam(t) : tidur(t);
            if (col == 4) {
                s.face = 3;
                s.mouth = 1f;
            } else if (col == 5 || col == 9) {
                s.face = 1;
            } else if (col >= 12) {
                s.face = 1;
                s.mouth = 1f;
            }
            // Every row after 0 is treated as a side view.
            if (row == 0) {
                yaw = 0f;
            } else if (!mirror) {
                yaw = PI / 2;
            }
            s.yaw = yaw;
            return s;
        }
        // Only frame 71 reaches this branch, since frames from 72 up return above.
        if (frame >= 71) {
            Pose s = pingsan();
            s.yaw = 0f;
            return s;
        }
        if (frame == 70) {
            Pose s = terpukul();
            s.yaw = 0f;
            return s;
        }
        // Frames 66 to 69 give an open-mouthed idle pose. Their yaw stays at 0 from the new Pose
        // rather than from the yaw variable.
        if (frame >= 66) {
            Pose s = diam(t);
            s.face = 1;
            s.mouth = 1f;
            s.headPitch = -0.15f;
            return s;
        }
        // Baris 22 frame: 12 diam lalu lompat; baris 0 depan, 1 samping, selebihnya belakang.
        int row = frame / 22;
        int col = frame % 22;
        Pose s = (col < 12) ? diam(t) : lompat(!(progress >= 0) ? (col - 12) / 9f : progress);
        if (row == 0) {
            yaw = 0f;
        } else if (row == 1) {
            if (!mirror) yaw = PI / 2;
        } else {
            yaw = PI;
        }
        s.yaw = yaw;
        return s;
    }

    // ================================================================
    // HALUSKAN — pelacak yaw yang halus per badan.
    // ================================================================
    public static float haluskan(Keadaan k, float target, double now) {
        // The first call (t = −1) or a gap of more than 0.5 s snaps straight to the target and
        // restarts the clock.
        if (k.t < 0 || now - k.t > 0.5) { k.yaw = target; k.t = now; return k.yaw; }
        // dt is clamped to 0..0.1 s, so a long frame cannot overshoot and a clock that moved
        // backwards causes no movement.
        float dt = (float) Math.max(0, Math.min(0.1, now - k.t));
        k.t = now;
        // Exponential approach at a rate of 16/s; at dt = 1/60 each call covers about 23.4% of the
        // gap. The inner wrap takes the shorter way round: from 3.0 to −3.0 the step is +0.283,
        // across π, and the outer wrap keeps the result in range.
        k.yaw = wrap(k.yaw + wrap(target - k.yaw) * (1f - (float) Math.exp(-dt * 16f)));
        return k.yaw;
    }
}
