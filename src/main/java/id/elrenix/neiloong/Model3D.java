/*
 * Loads a rigged triangle mesh from a binary stream, poses it and software-renders it into an ARGB
 * pixel array. gambar drives every frame: susun builds nine bone matrices from a Rangka.Pose plus
 * optional Fisika spring offsets, each vertex is skinned by two blended bones and projected with a
 * fixed tilt, a z-buffer pass records the nearest triangle and its barycentric weights per pixel,
 * and a shading pass interpolates normals and colours, paints the face through drawFace and lights
 * the result through the LIN and GAM tables. Fisika.langkah advances the springs from the body's
 * motion between frames, and passing null physics gives zero offsets everywhere. The bone, vertex
 * and pixel scratch arrays are instance fields reused on each call, so calls on one instance share
 * them.
 */
package id.elrenix.neiloong;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Model 3D ber-rig yang dimuat dari stream biner dan dirender secara
 * perangkat lunak ke buffer piksel.
 */
public final class Model3D {

    /**
     * Multiplies the pose offsets rx and rz and the upward lift in susun to turn them into model
     * units.
     */
    public static final float HK = 2.9f;
    static final int BONE_COUNT = 9;
    /**
     * View pitch: screen y and depth are world y and z rotated by this angle about the x axis.
     */
    static final float TILT = 0.2443461f; // ~14 derajat
    static final float COS_TILT = (float) Math.cos(TILT);
    static final float SIN_TILT = (float) Math.sin(TILT);
    /**
     * Screen-space y of a point at world height -1.5 and z 0, the height below which gambar lifts
     * the model when ry is not positive.
     */
    public static final float KAKI = -1.5f * COS_TILT;

    final int vertexCount;
    final int triangleCount;
    /**
     * Thirty-two floats read after the counts; drawFace takes eye, iris, lid and mouth parameters
     * from indices 0 to 14, susun takes arm and ear pivots from 15 to 19, and 20, 23 and 24 act as
     * switches.
     */
    final float[] header;
    final float[] restPositions;
    final float[] normals;
    final float[] colors;
    final float[] faceMask;
    final float[] weight0;
    /**
     * Per-vertex bone indices into bones; weight0 is bone0's share and bone1 gets the rest.
     */
    final byte[] bone0;
    final byte[] bone1;
    final int[] triangles;
    /**
     * One 3x4 row-major affine matrix per bone, with translation at indices 3, 7 and 11. susun
     * sets 0 head, 1 spine, 2-3 arms, 4-5 legs, 6 tail and 7-8 ears, each a new array, except
     * that a model without ears (header[20] <= 0) puts the head's array at 7 and 8.
     */
    final float[][] bones = new float[BONE_COUNT][12];

    /**
     * Per-pixel z-buffer, winning triangle (-1 for none) and barycentric weights, grown by gambar
     * when the image needs more pixels and never shrunk.
     */
    float[] depth = new float[0];
    int[] triId = new int[0];
    float[] baryU = new float[0];
    float[] baryV = new float[0];

    // Posisi dan normal dunia per vertex, serta proyeksi layarnya.
    final float[] worldX, worldY, worldZ;
    final float[] worldNormalX, worldNormalY, worldNormalZ;
    final float[] screenX, screenY, screenDepth;

    /**
     * Reads big-endian data in a fixed order: an ignored int, the vertex and triangle counts, 32
     * header floats, then per vertex three position floats, three signed normal bytes, three
     * colour bytes, two bone bytes, a weight byte and a skipped byte, then three unsigned shorts
     * per triangle. A short stream ends in an EOFException from DataInputStream.
     */
    private Model3D(DataInputStream in) throws IOException {
        in.readInt();
        vertexCount = in.readInt();
        triangleCount = in.readInt();
        header = new float[32];
        for (int i = 0; i < 32; i++) {
            header[i] = in.readFloat();
        }
        restPositions = new float[vertexCount * 3];
        normals = new float[vertexCount * 3];
        colors = new float[vertexCount * 3];
        faceMask = new float[vertexCount];
        weight0 = new float[vertexCount];
        bone0 = new byte[vertexCount];
        bone1 = new byte[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            int o = i * 3;
            restPositions[o] = in.readFloat();
            restPositions[o + 1] = in.readFloat();
            restPositions[o + 2] = in.readFloat();
            for (int k = 0; k < 3; k++) {
                // Signed bytes over 127 give components from about -1.008 to 1; gambar
                // renormalises after skinning.
                normals[o + k] = in.readByte() / 127.0f;
            }
            for (int k = 0; k < 3; k++) {
                colors[o + k] = in.readUnsignedByte() / 255.0f;
            }
            bone0[i] = in.readByte();
            bone1[i] = in.readByte();
            weight0[i] = in.readUnsignedByte() / 255.0f;
            in.readByte();
            // Share of bone 0 in the vertex, used later to decide which pixels get face paint.
            // Example: bone0 0 with weight 0.8 gives 0.8; bone0 3, bone1 0, weight 0.25 gives
            // 0.75; neither bone 0 gives 0.
            faceMask[i] = bone0[i] == 0 ? weight0[i]
                    : bone1[i] == 0 ? 1f - weight0[i] : 0f;
        }
        triangles = new int[triangleCount * 3];
        for (int i = 0; i < triangles.length; i++) {
            // Unsigned shorts, so triangles can address vertices 0 to 65535 only.
            triangles[i] = in.readUnsignedShort();
        }
        worldX = new float[vertexCount];
        worldY = new float[vertexCount];
        worldZ = new float[vertexCount];
        worldNormalX = new float[vertexCount];
        worldNormalY = new float[vertexCount];
        worldNormalZ = new float[vertexCount];
        screenX = new float[vertexCount];
        screenY = new float[vertexCount];
        screenDepth = new float[vertexCount];
    }

    /**
     * Buffers reads in 64 KiB chunks and closes the stream, and with it the caller's stream,
     * whether or not loading succeeds.
     */
    public static Model3D muat(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream, 64 * 1024));
        try {
            return new Model3D(in);
        } finally {
            in.close();
        }
    }

    static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Matrices here are 3x4 row-major arrays with an implied bottom row 0 0 0 1 and translation at
     * indices 3, 7 and 11.
     */
    static float[] identity() {
        return new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
    }

    static float[] rotX(float value) {
        float c = (float) Math.cos(value), s = (float) Math.sin(value);
        return new float[]{1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0};
    }

    static float[] rotY(float value) {
        float c = (float) Math.cos(value), s = (float) Math.sin(value);
        return new float[]{c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0};
    }

    static float[] rotZ(float value) {
        float c = (float) Math.cos(value), s = (float) Math.sin(value);
        return new float[]{c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0};
    }

    static float[] skala(float x, float y, float z) {
        return new float[]{x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0};
    }

    static float[] geser(float x, float y, float z) {
        return new float[]{1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z};
    }

    /**
     * Operator komposisi matriks 3x4.
     */
    static float[] kali(float[] a, float[] b) {
        float[] result = new float[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                result[row * 4 + col] = a[row * 4] * b[col]
                        + a[row * 4 + 1] * b[col + 4]
                        + a[row * 4 + 2] * b[col + 8];
            }
            result[row * 4 + 3] = a[row * 4] * b[3]
                    + a[row * 4 + 1] * b[7]
                    + a[row * 4 + 2] * b[11]
                    + a[row * 4 + 3];
        }
        return result;
    }

    /**
     * Folds left to right, so kali(A, B, C) is (A·B)·C and C acts first on points. With a single
     * item the same array is returned, not a copy.
     */
    static float[] kali(float[]... items) {
        float[] result = items[0];
        for (int i = 1; i < items.length; i++) {
            result = kali(result, items[i]);
        }
        return result;
    }

    /**
     * Applies matrix about the pivot (x, y, z): moves the pivot to the origin, transforms, and
     * moves back, so the pivot itself stays fixed.
     */
    static float[] sekitar(float[] matrix, float x, float y, float z) {
        return kali(geser(x, y, z), matrix, geser(-x, -y, -z));
    }

    /**
     * Builds the bone hierarchy: root translation, then pelvis (body rotation about y -0.35 and
     * belly scale about y -1.5), then spine and head; arms hang from the spine, legs and tail from
     * the pelvis, ears from the head. Each parent's full matrix is prefixed, so children follow
     * every parent motion.
     */
    void susun(Rangka.Pose p, Fisika ph) {
        // Skala perut mengikuti ry dan pegas perut.
        float ry = p.ry;
        // Negative ry squashes faster than positive ry stretches: ry -0.2 gives 0.64, ry 0.5 gives
        // 1.15.
        float belly = 1f + (ry < 0f ? 1.8f * ry : 0.3f * ry);
        if (ph != null) {
            // Spring positions stay within ±1.4, so this factor ranges from -0.26 to 2.26; the
            // clamp below brings the belly back to 0.55..1.5, for example 1.4 gives a negative
            // value that becomes 0.55.
            belly *= (1f - ph.perut.position * 0.9f);
        }
        belly = clamp(belly, 0.55f, 1.5f);
        // Making x and z 1/sqrt(belly) keeps sx·sy·sz at 1, so volume is kept: belly 0.64 gives sx
        // 1.25 and 1.25·0.64·1.25 = 1.
        float sx = (float) (1.0 / Math.sqrt(belly));
        float sy = belly;
        float sz = sx;
        // Only positive ry lifts the body: ry 0.5 raises the root by 1.45 units, while turun
        // always lowers it.
        float lift = Math.max(0f, ry) * HK;

        float[] root = geser(p.rx * HK, lift - p.turun, p.rz * HK);
        float[] pelvis = kali(root,
                sekitar(kali(rotY(p.yaw), rotX(p.pitch), rotZ(p.roll)), 0, -0.35f, 0),
                sekitar(skala(sx, sy, sz), 0, -1.5f, 0));

        // Without physics every spring term below is zero, so the pose alone decides the bones.
        float lr = ph == null ? 0f : ph.leanR.position, lp = ph == null ? 0f : ph.leanP.position;
        float hr = ph == null ? 0f : ph.headR.position, hp = ph == null ? 0f : ph.headP.position;
        float[] spine = kali(pelvis, sekitar(kali(rotY(p.torsoYaw),
                        rotZ(p.torsoRoll + lr), rotX(p.torsoPitch + lp)), 0, -1.0f, 0));
        float[] head = kali(spine, sekitar(kali(rotY(p.headYaw),
                        rotZ(p.headRoll + hr), rotX(p.headPitch + hp)), 0, -0.2f, 0));
        bones[0] = head;
        bones[1] = spine;

        for (int side = 0; side < 2; side++) {
            // Side 0 is mirrored by s = -1, which flips roll direction and pivot x so one set of
            // numbers serves both limbs.
            float s = side == 0 ? -1f : 1f;
            // Arm pitch adds 35% of the elbow bend to the shoulder pitch, so the whole arm swings
            // with the elbow.
            float armX = p.armP[side] + p.elbow[side] * 0.35f + (ph == null ? 0f : ph.armP[side].position);
            float armZ = p.armR[side] + p.elbowR[side] * 0.3f - 0.14f + (ph == null ? 0f : ph.armR[side].position * s);
            bones[2 + side] = kali(spine, sekitar(
                    kali(rotZ(armZ * s), rotX(-armX)), s * header[15], header[16], 0.1f));

            float legX = p.legP[side] - p.knee[side] * 0.15f;
            float legZ = p.legR[side] - 0.05f;
            // Legs pivot at x ±0.42, y -1.2, z 0.06; pitch is reduced by 15% of the knee bend.
            bones[4 + side] = kali(pelvis, sekitar(
                    kali(rotZ(legZ * s), rotX(-legX)), 0.42f * s, -1.2f, 0.06f));

            if (header[20] > 0f) {
                float ef = ph == null ? 0f : ph.earF[side].position;
                float es = ph == null ? 0f : ph.earS[side].position;
                // Positive ry above 0.02 perks the ears: ry 0.25 gives alert 0.4, adding 0.24 rad
                // of roll and tilting by -0.2 rad.
                float alert = ry > 0.02f ? 1.6f * ry : 0f;
                // The sine adds a small idle sway phased by side; with null physics it is sin(0),
                // so no sway.
                bones[7 + side] = kali(head, sekitar(
                        kali(rotZ((-es + (float) Math.sin(
                                ph == null ? 0.0 : ph.waktu * 2.1f + side) * 0.05f + 0.6f * alert) * s),
                                rotX(ef - alert * 0.5f)),
                        s * header[17], header[18] - 0.1f, header[19]));
            } else {
                bones[7 + side] = head; // model tanpa telinga
            }
        }

        float tailX = ph == null ? 0f : ph.tail.position;
        float tailU = ph == null ? 0f : ph.tailU.position;
        // The tail pivots at y -1.05, z -0.6 and turns about y with the side spring and about x
        // with the up spring.
        bones[6] = kali(pelvis, sekitar(
                kali(rotY(tailX * 1.2f), rotX(-tailU * 0.8f)), 0, -1.05f, -0.6f));
    }

    /**
     * No zero-length check; it is only called on the fixed light vectors below.
     */
    private static float[] normalize3(float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[]{x / len, y / len, z / len};
    }

    private static final float[] LIGHT = normalize3(-0.5f, 0.8f, 0.6f);
    private static final float[] FILL = normalize3(0.8f, 0.2f, 0.5f);
    private static final float[] VIEW;
    private static final float[] HALF;
    private static final float[] LIN = new float[256];
    private static final int[] GAM = new int[1536];

    static {
        // Unit vector toward the camera; its dot product with a world point is the screenDepth
        // gambar computes, and with a normal it decides culling and rim light.
        VIEW = new float[]{0f, SIN_TILT, COS_TILT};
        // Half vector between the light and the view direction, used for the specular term.
        HALF = normalize3(LIGHT[0], LIGHT[1] + SIN_TILT, LIGHT[2] + COS_TILT);
        for (int i = 0; i < 256; i++) {
            // Decodes 0..255 colour bytes to linear light with a 2.2 power.
            LIN[i] = (float) Math.pow(i / 255.0, 2.2);
        }
        for (int i = 0; i < GAM.length; i++) {
            // Re-encodes linear values stored in thousandths up to 1.4; everything at or above 1.0
            // maps to 255. Example: index 500 gives 0.5^(1/2.2) ≈ 0.730, so 186.
            double v = Math.pow(Math.min(1.4, i / 1000.0), 1.0 / 2.2);
            GAM[i] = (int) Math.round(Math.min(1.0, v) * 255.0);
        }
    }

    /**
     * Spring state carried between frames; langkah must be called each frame before gambar so the
     * springs move. t is -1 until the first step.
     */
    public static final class Fisika {
        final Pegas leanR = new Pegas();
        final Pegas leanP = new Pegas();
        final Pegas headR = new Pegas();
        final Pegas headP = new Pegas();
        final Pegas tail = new Pegas();
        final Pegas tailU = new Pegas();
        final Pegas perut = new Pegas();
        final Pegas[] earF = {new Pegas(), new Pegas()};
        final Pegas[] earS = {new Pegas(), new Pegas()};
        final Pegas[] armP = {new Pegas(), new Pegas()};
        final Pegas[] armR = {new Pegas(), new Pegas()};
        float waktu;
        float lastX;
        float lastY;
        float lastZ;
        float lastYaw;
        float velX;
        float velY;
        float velZ;
        float prevVelX;
        float prevVelY;
        float prevVelZ;
        float wt = -1f;
        public double t = -1.0;

        /**
         * Estimates smoothed velocity and acceleration from successive positions and feeds scaled,
         * clamped versions to each spring as a force.
         */
        public void langkah(double time, float x, float y, float z, float yaw) {
            float dt = t < 0 ? 0f : (float) (time - t);
            t = time;
            // The first call, a repeated or earlier time, or a gap over 0.25 s only resets the
            // reference position and velocities; the springs keep their state and are not
            // advanced.
            if (dt <= 0f || dt > 0.25f) {
                lastX = x;
                lastY = y;
                lastZ = z;
                lastYaw = yaw;
                velX = velY = velZ = prevVelX = prevVelY = prevVelZ = 0f;
                return;
            }
            // Caps each step at 0.05 s; waktu advances by the capped value.
            dt = Math.min(dt, 0.05f);
            waktu += dt;
            // Exponential smoothing weight for the velocity estimate: at dt 1/60 s, sv = 1 -
            // e^(-0.667) ≈ 0.487.
            float sv = 1f - (float) Math.exp(-dt * 40f);
            velX += ((x - lastX) / dt - velX) * sv;
            velY += ((y - lastY) / dt - velY) * sv;
            velZ += ((z - lastZ) / dt - velZ) * sv;
            // Acceleration is the change in smoothed velocity since the previous step, clamped so
            // a sudden jump cannot throw the springs hard.
            float ax = clamp((velX - prevVelX) / dt, -90f, 90f);
            float ay = clamp((velY - prevVelY) / dt, -120f, 120f);
            float az = clamp((velZ - prevVelZ) / dt, -90f, 90f);
            // The yaw change passes through Rangka.wrap before being divided by dt to give a turn
            // rate for the tail.
            float yv = Rangka.wrap(yaw - lastYaw) / dt;
            lastX = x;
            lastY = y;
            lastZ = z;
            prevVelX = velX;
            prevVelY = velY;
            prevVelZ = velZ;
            lastYaw = yaw;
            float speed = (float) Math.sqrt(velX * velX + velZ * velZ);
            leanR.update(dt, -ax * 0.03f - velX * 0.01f, 11f, 0.55f);
            leanP.update(dt, az * 0.02f + velZ * 0.006f, 11f, 0.55f);
            headR.update(dt, ax * 0.06f, 13f, 0.4f);
            headP.update(dt, -az * 0.04f + ay * 0.012f, 13f, 0.4f);
            perut.update(dt, ay * 0.016f, 15f, 0.3f);
            for (int side = 0; side < 2; side++) {
                float s = side == 0 ? -1f : 1f;
                earF[side].update(dt, -ay * 0.02f - az * 0.03f, 10f, 0.2f);
                earS[side].update(dt, 0.028f * -ax + s * -ay * 0.004f, 10f, 0.22f);
                armR[side].update(dt, ay * 0.02f * s + ax * 0.01f * -s * 0.0f, 12f, 0.32f);
                armP[side].update(dt, -ay * 0.01f - az * 0.03f, 12f, 0.32f);
            }
            // Idle tail sway that weakens with horizontal speed: amplitude 0.45 at rest, 0.15 at
            // speed 5.
            float drag = (float) Math.sin(waktu * 3.2f) * 0.45f / (speed * 0.4f + 1f);
            tail.update(dt, -ax * 0.04f + yv * 0.03f + drag * 60f * 0.02f, 9f, 0.22f);
            tailU.update(dt, ay * 0.015f, 9f, 0.25f);
        }
    }

    /**
     * Damped spring with acceleration -k²·x - 2·ζ·k·v + force, where k is stiffness and ζ damping;
     * at rest it settles at force/k², e.g. force 1.21 and k 11 give 0.01.
     */
    static final class Pegas {
        float position;
        float velocity;

        void update(float dt, float force, float stiffness, float damping) {
            float step = 1f / 150f;
            // Splits dt into substeps no longer than 1/150 s for stability: dt 0.05 gives 8 steps
            // of 0.00625 s. Zero dt gives one step of length zero, which changes nothing.
            int rep = Math.max(1, (int) Math.ceil(dt / step));
            float h = dt / rep;
            for (int i = 0; i < rep; i++) {
                float acceleration = -stiffness * stiffness * position
                        - 2f * damping * stiffness * velocity + force;
                // Velocity is updated before position, so the position uses the new velocity
                // (semi-implicit Euler).
                velocity += acceleration * h;
                position += velocity * h;
            }
            // Position is held to ±1.4 and velocity dropped to zero at the limit; susun relies on
            // this range.
            if (position > 1.4f || position < -1.4f) {
                position = position > 0f ? 1.4f : -1.4f;
                velocity = 0f;
            }
        }
    }

    /**
     * Expression parameters read by drawFace; the defaults are the neutral face, and ekspresi
     * overrides them per Pose.
     */
    static final class Wajah {
        float eyeK = 1f;
        float pupilK = 1f;
        float smile = 0.95f;
        float open = 0.3f;
        float lidP;
        float lidOff;
        float lidMiring;
        float tongue;
        float blink;
        float lookX;
        float lookY;
        float halfWidth = 0.21f;
        float happy;
    }

    /**
     * Result of gambar: a w×h image in the first w·h entries of px (the array is reused and may be
     * longer). A model point (X, Y) lands at pixel ((X - x0)·ppu, (y1 - Y)·ppu); mulutX and mulutY
     * use the same unscaled screen space.
     */
    public static final class Hasil {
        public int w;
        public int h;
        public int[] px = new int[0];
        public float x0;
        public float y1;
        public float ppu;
        public float mulutX;
        public float mulutY;
    }

    public void gambar(Rangka.Pose p, Fisika ph, float scale, float pixelsPerUnit, Hasil out) {
        susun(p, ph);
        // Posisi mulut di layar.
        float[] headBone = bones[0];
        // Mouth point in head-bone local coordinates; it is computed before the floor lift below,
        // so it does not include that lift.
        float lx = 0f, ly = header[14], lz = 0.95f;
        float mx = headBone[0] * lx + headBone[1] * ly + headBone[2] * lz + headBone[3];
        float my = headBone[4] * lx + headBone[5] * ly + headBone[6] * lz + headBone[7];
        float mz = headBone[8] * lx + headBone[9] * ly + headBone[10] * lz + headBone[11];
        out.mulutX = mx;
        // Same tilt projection as the vertices, so the mouth lines up with the rendered image.
        out.mulutY = my * COS_TILT - mz * SIN_TILT;

        // Bila ry tidak positif, angkat semua bone agar titik terendah
        // (disampel tiap vertex ketiga) tidak berada di bawah -1.5.
        if (p.ry <= 0.001f) {
            float lowestY = 1e9f;
            // Samples every third vertex to find the lowest skinned height, cheaper than a full
            // pass.
            for (int v = 0; v < vertexCount; v += 3) {
                float[] b0 = bones[bone0[v]];
                float[] b1 = bones[bone1[v]];
                float rx = restPositions[v * 3], ry = restPositions[v * 3 + 1], rz = restPositions[v * 3 + 2];
                float fy = weight0[v] * (b0[4] * rx + b0[5] * ry + b0[6] * rz + b0[7])
                        + (1f - weight0[v]) * (b1[4] * rx + b1[5] * ry + b1[6] * rz + b1[7]);
                if (fy < lowestY) lowestY = fy;
            }
            // Example: lowest point -1.8 gives raise 0.3; -1.499 gives a negative raise and
            // nothing moves.
            float raise = -1.5f - lowestY;
            if (raise > 0.002f) {
                for (int i = 0; i < BONE_COUNT; i++) {
                    // Blend weights sum to 1, so adding raise to every bone's y translation moves
                    // each skinned vertex up by exactly raise. Ears sharing the head's array are
                    // skipped, or the head would rise three times.
                    if (i >= 7 && bones[i] == bones[0]) continue;
                    bones[i][7] += raise;
                }
            }
        }

        float minX = 1e9f, maxX = -1e9f, minY = 1e9f, maxY = -1e9f;
        // Blends the two bone transforms of each vertex by weight; normals use only the 3x3 parts
        // and are renormalised, since blending and scaling change their length.
        for (int i = 0; i < vertexCount; i++) {
            float[] b0 = bones[bone0[i]];
            float[] b1 = bones[bone1[i]];
            float rx = restPositions[i * 3], ry = restPositions[i * 3 + 1], rz = restPositions[i * 3 + 2];
            float nx = normals[i * 3], ny = normals[i * 3 + 1], nz = normals[i * 3 + 2];
            float w0 = weight0[i];
            float w1 = 1f - w0;
            // Skinning dua bone.
            float wx = (b0[0] * rx + b0[1] * ry + b0[2] * rz + b0[3]) * w0
                    + (b1[0] * rx + b1[1] * ry + b1[2] * rz + b1[3]) * w1;
            float wy = (b0[4] * rx + b0[5] * ry + b0[6] * rz + b0[7]) * w0
                    + (b1[4] * rx + b1[5] * ry + b1[6] * rz + b1[7]) * w1;
            float wz = (b0[8] * rx + b0[9] * ry + b0[10] * rz + b0[11]) * w0
                    + (b1[8] * rx + b1[9] * ry + b1[10] * rz + b1[11]) * w1;
            float dnx = (b0[0] * nx + b0[1] * ny + b0[2] * nz) * w0
                    + (b1[0] * nx + b1[1] * ny + b1[2] * nz) * w1;
            float dny = (b0[4] * nx + b0[5] * ny + b0[6] * nz) * w0
                    + (b1[4] * nx + b1[5] * ny + b1[6] * nz) * w1;
            float dnz = (b0[8] * nx + b0[9] * ny + b0[10] * nz) * w0
                    + (b1[8] * nx + b1[9] * ny + b1[10] * nz) * w1;
            float nlen = (float) Math.sqrt(dnx * dnx + dny * dny + dnz * dnz);
            // A near-zero normal is divided by 1 and left as it is instead of producing NaN.
            if (nlen < 1e-6f) nlen = 1f;
            dnx /= nlen;
            dny /= nlen;
            dnz /= nlen;

            worldX[i] = wx;
            worldY[i] = wy;
            worldZ[i] = wz;
            worldNormalX[i] = dnx;
            worldNormalY[i] = dny;
            worldNormalZ[i] = dnz;

            // Orthographic view: x is kept, y and depth are world y/z rotated by the tilt, and a
            // larger depth is nearer the camera.
            float sy = wy * COS_TILT - wz * SIN_TILT;
            screenX[i] = wx;
            screenY[i] = sy;
            screenDepth[i] = wy * SIN_TILT + wz * COS_TILT;

            if (wx < minX) minX = wx;
            if (wx > maxX) maxX = wx;
            if (sy < minY) minY = sy;
            if (sy > maxY) maxY = sy;
        }

        // Pads the bounds by 2.5 pixels on each side so edge pixels are not cut.
        float pad = 2.5f / pixelsPerUnit;
        minX -= pad;
        maxY += pad;
        float spanX = maxX + pad - minX;
        float spanY = maxY - (minY - pad);

        // Image size is held to 2..360 pixels per axis; ppu is then recomputed so a clamped image
        // still holds the whole model. Example: span 10 at 50 ppu wants 500 pixels, gets 360, and
        // ppu drops to at most 36.
        int w = Math.max(2, Math.min(360, (int) Math.ceil(spanX * pixelsPerUnit)));
        int h = Math.max(2, Math.min(360, (int) Math.ceil(spanY * pixelsPerUnit)));
        float ppu = Math.min(w / spanX, h / spanY);
        out.w = w;
        out.h = h;
        out.x0 = minX;
        out.y1 = maxY;
        out.ppu = ppu;
        int nPiksel = w * h;
        if (out.px.length < nPiksel) {
            out.px = new int[nPiksel];
        }

        if (depth.length < nPiksel) {
            depth = new float[nPiksel];
            triId = new int[nPiksel];
            baryU = new float[nPiksel];
            baryV = new float[nPiksel];
        }
        // Only the first w·h entries are reset: depth to far, triangle to none, pixels to
        // transparent black.
        Arrays.fill(depth, 0, nPiksel, -1e9f);
        Arrays.fill(triId, 0, nPiksel, -1);
        Arrays.fill(out.px, 0, nPiksel, 0);

        for (int t = 0; t < triangleCount; t++) {
            int ia = triangles[t * 3], ib = triangles[t * 3 + 1], ic = triangles[t * 3 + 2];
            float ux = worldX[ib] - worldX[ia], uy = worldY[ib] - worldY[ia], uz = worldZ[ib] - worldZ[ia];
            float vx = worldX[ic] - worldX[ia], vy = worldY[ic] - worldY[ia], vz = worldZ[ic] - worldZ[ia];
            // World face normal (b - a) × (c - a); triangles must be wound so it points toward the
            // camera, or they are culled.
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            // Segitiga yang membelakangi kamera dilewati.
            if (nx * VIEW[0] + ny * VIEW[1] + nz * VIEW[2] <= 0f) {
                continue;
            }
            // Pixel coordinates with y flipped, since screen y grows upward and rows grow
            // downward.
            float ax = (screenX[ia] - minX) * ppu, ay = (maxY - screenY[ia]) * ppu;
            float bx = (screenX[ib] - minX) * ppu, by = (maxY - screenY[ib]) * ppu;
            float cx = (screenX[ic] - minX) * ppu, cy = (maxY - screenY[ic]) * ppu;
            // Twice the signed pixel-space area; near-zero triangles are skipped to avoid dividing
            // by almost nothing.
            float den = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
            if (Math.abs(den) < 1e-4f) {
                continue;
            }
            // Bounding box clipped to the image, so off-image parts cost nothing.
            int x0 = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
            int x1 = Math.min(w - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
            int y0 = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
            int y1 = Math.min(h - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
            float invDen = 1f / den;
            float raA = screenDepth[ia], raB = screenDepth[ib], raC = screenDepth[ic];
            for (int y = y0; y <= y1; y++) {
                float sampleY = y + 0.5f;
                for (int x = x0; x <= x1; x++) {
                    float sampleX = x + 0.5f;
                    // u is b's weight, v is c's and wc is a's; a sample at a vertex gives that
                    // vertex weight 1.
                    float u = ((sampleX - ax) * (cy - ay) - (cx - ax) * (sampleY - ay)) * invDen;
                    float v = ((bx - ax) * (sampleY - ay) - (sampleX - ax) * (by - ay)) * invDen;
                    float wc = 1f - u - v;
                    // A small negative tolerance fills the pixels on shared edges, so no cracks
                    // appear between adjacent triangles.
                    if (wc < -0.002f || u < -0.002f || v < -0.002f) {
                        continue;
                    }
                    // Depth interpolates linearly, which holds for this orthographic projection.
                    float d = wc * raA + u * raB + v * raC;
                    int idx = y * w + x;
                    // Strictly greater, so on equal depth the triangle drawn first keeps the
                    // pixel.
                    if (d > depth[idx]) {
                        depth[idx] = d;
                        triId[idx] = t;
                        baryU[idx] = u;
                        baryV[idx] = v;
                    }
                }
            }
        }

        // Shading happens once per covered pixel, after visibility is settled, so hidden triangles
        // are never shaded.
        Wajah wajah = ekspresi(p);
        for (int i = 0; i < nPiksel; i++) {
            int t = triId[i];
            if (t < 0) {
                continue;
            }
            int ia = triangles[t * 3], ib = triangles[t * 3 + 1], ic = triangles[t * 3 + 2];
            float u = baryU[i], v = baryV[i], wc = 1f - u - v;
            float nx = wc * worldNormalX[ia] + u * worldNormalX[ib] + v * worldNormalX[ic];
            float ny = wc * worldNormalY[ia] + u * worldNormalY[ib] + v * worldNormalY[ic];
            float nz = wc * worldNormalZ[ia] + u * worldNormalZ[ib] + v * worldNormalZ[ic];
            float nlen = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (nlen < 1e-6f) {
                nlen = 1f;
            }
            nx /= nlen;
            ny /= nlen;
            nz /= nlen;

            float cr = wc * colors[ia * 3] + u * colors[ib * 3] + v * colors[ic * 3];
            float cg = wc * colors[ia * 3 + 1] + u * colors[ib * 3 + 1] + v * colors[ic * 3 + 1];
            float cb = wc * colors[ia * 3 + 2] + u * colors[ib * 3 + 2] + v * colors[ic * 3 + 2];
            // One-element array lets drawFace report whether the pixel is on an unlidded eye,
            // which switches the specular term.
            boolean[] irisFlag = {false};
            // Pixels mostly weighted to bone 0 and in front of rest z 0.30 get face paint, using
            // rest-pose coordinates so the features move with their bone.
            float face = wc * faceMask[ia] + u * faceMask[ib] + v * faceMask[ic];
            if (face > 0.5f) {
                float fx = wc * restPositions[ia * 3] + u * restPositions[ib * 3] + v * restPositions[ic * 3];
                float fy = wc * restPositions[ia * 3 + 1] + u * restPositions[ib * 3 + 1] + v * restPositions[ic * 3 + 1];
                float fz = wc * restPositions[ia * 3 + 2] + u * restPositions[ib * 3 + 2] + v * restPositions[ic * 3 + 2];
                if (fz > 0.30f) {
                    float[] warna = drawFace(fx, fy, fz, wajah, new float[]{cr, cg, cb}, irisFlag);
                    cr = warna[0];
                    cg = warna[1];
                    cb = warna[2];
                }
            }

            float lr = LIN[(int) (clamp(cr, 0f, 1f) * 255f)];
            float lg = LIN[(int) (clamp(cg, 0f, 1f) * 255f)];
            float lb = LIN[(int) (clamp(cb, 0f, 1f) * 255f)];
            // Wrapped diffuse: a dot of -0.5 gives 0 and 1 gives 1, so light reaches past the
            // terminator.
            float key = clamp((nx * LIGHT[0] + ny * LIGHT[1] + nz * LIGHT[2] + 0.5f) / 1.5f, 0f, 1f);
            float fill = clamp(nx * FILL[0] + ny * FILL[1] + nz * FILL[2], 0f, 1f);
            // Hemisphere term from the normal's y: 1 facing up, 0 facing down.
            float hemi = 0.5f + 0.5f * ny;
            float gain = 0.8f + 0.2f * clamp(hemi + 0.25f * nz, 0f, 1f);
            float amb = (0.6f + 0.4f * hemi) * 0.46f + key * 0.74f * 0.85f + fill * 0.14f;
            amb *= gain;
            // Rim grows as the normal turns away from the viewer and is cubed to keep it near the
            // silhouette.
            float rim = 1f - clamp(nx * VIEW[0] + ny * VIEW[1] + nz * VIEW[2], 0f, 1f);
            rim = rim * rim * rim;
            float hsp = nx * HALF[0] + ny * HALF[1] + nz * HALF[2];
            hsp = clamp(hsp, 0f, 1f);
            float hot;
            // Specular starts at 0.8, where 0.8^30 ≈ 0.0012 is already negligible; p30 is hsp^30
            // from 2+2+4+8+8+8+... products (p8³·p4·p2). Eye pixels get hsp^90 at full strength,
            // others 6% of hsp^30.
            if (hsp > 0.8f) {
                float p2 = hsp * hsp;
                float p4 = p2 * p2;
                float p8 = p4 * p4;
                float p30 = p8 * p8 * p8 * p4 * p2;
                hot = irisFlag[0] ? p30 * p30 * p30 : p30 * 0.06f;
            } else {
                hot = 0f;
            }
            cr = lr * amb + 0.08f * rim * gain + hot;
            cg = lg * amb + 0.07f * rim * gain + hot;
            cb = lb * amb + 0.03f * rim * gain + hot;
            // Linear colours up to 1.4 index GAM in thousandths; alpha is always opaque.
            out.px[i] = 0xff000000
                    | (GAM[(int) (clamp(cr, 0f, 1.4f) * 1000f)] << 16)
                    | (GAM[(int) (clamp(cg, 0f, 1.4f) * 1000f)] << 8)
                    | GAM[(int) (clamp(cb, 0f, 1.4f) * 1000f)];
        }
    }

    /**
     * Face codes 1 to 5 select presets and any other value keeps the neutral face. Mouth 0.5 gives
     * open 0.57 before a preset changes it. Drowsiness droops the lids unless the preset set
     * lidOff, which only code 2 does.
     */
    Wajah ekspresi(Rangka.Pose p) {
        Wajah w = new Wajah();
        w.blink = p.blink;
        w.open = 0.22f + clamp(p.mouth, 0f, 1f) * 0.7f;
        switch (p.face) {
            case 1:
                w.happy = 1f;
                w.open = Math.max(w.open, 0.3f);
                break;
            case 2:
                w.lidP = 0.3f;
                w.lidOff = 1f;
                w.smile = -0.9f;
                w.open = 0.12f;
                w.pupilK = 0.75f;
                break;
            case 3:
                w.eyeK = 1.1f;
                w.pupilK = 0.62f;
                w.open = Math.max(w.open, 0.75f);
                w.smile = 0f;
                break;
            case 4:
                w.blink = 1f;
                w.open = 0.12f;
                break;
            case 5:
                w.blink = 1f;
                w.open = 0.55f;
                w.smile = -0.6f;
                w.tongue = 0.55f;
                break;
            default:
                break;
        }
        if (p.kantuk > 0f && w.lidOff <= 0f) {
            w.lidP = Math.max(w.lidP, p.kantuk * 0.42f);
            w.lidMiring = -p.kantuk * 0.3f;
        }
        w.lookX = clamp(p.headYaw * 1.5f, -1f, 1f);
        return w;
    }

    /**
     * Smoothstep: 0 below a, 1 above b, with a smooth ramp between; halfway gives 0.5.
     */
    static float smooth(float a, float b, float value) {
        float t = clamp((value - a) / (b - a), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Recolours a face pixel in rest-pose coordinates in layers (eye shadow, eyes, mouth, tongue,
     * head stripes), each later layer overwriting earlier ones; warna is changed in place and
     * returned. Eyes are mirrored at x ±eyeX.
     */
    float[] drawFace(float vx, float vy, float vz, Wajah w, float[] warna, boolean[] irisFlag) {
        float eyeX = header[0], eyeY = header[1], eyeW = header[2], eyeR = header[3];
        float pupilU = header[4], irisU = header[5], iEdge = header[6], mBase = header[7];
        float mouthY = header[14];
        float[] irisColor = {header[8], header[9], header[10]};
        float[] lidColor = {header[11], header[12], header[13]};

        if (header[24] > 0.5f) {
            for (int side = -1; side <= 1; side += 2) {
                float nx = (vx - side * eyeX * 1.04f) / (eyeW * 1.45f);
                float ny = (vy - eyeY + 0.03f) / (eyeR * 1.55f);
                // Dark patch fades out between squared normalised radius 0.6 and 1.0, and fades in
                // as vz rises from 0.3 to 0.5.
                float alpha = (1f - smooth(0.6f, 1.0f, nx * nx + ny * ny))
                        * smooth(0.3f, 0.5f, vz);
                warna[0] = mix(warna[0], 0.10f, alpha);
                warna[1] = mix(warna[1], 0.10f, alpha);
                warna[2] = mix(warna[2], 0.12f, alpha);
            }
        }

        for (int side = -1; side <= 1; side += 2) {
            float ex = vx - side * eyeX, ey = vy - eyeY;
            float eyeShapeW = eyeW * w.eyeK;
            float eyeShapeR = eyeR * w.eyeK;
            // With lidOff set the lid is exactly lidP; otherwise it is at least iEdge.
            float effLid = w.lidOff > 0f ? w.lidP : Math.max(iEdge, w.lidP);
            if (w.happy > 0.5f) {
                if (vz > 0.45f) {
                    // Mata tersenyum: garis lengkung
                    float nx = ex / (eyeW * 0.95f);
                    // Happy eyes draw only an upward arc of thickness 0.022 and skip the open-eye
                    // drawing.
                    if (Math.abs(nx) < 1f && Math.abs(ey - (1f - nx * nx) * 0.07f) < 0.022f) {
                        warna[0] = 0.36f;
                        warna[1] = 0.20f;
                        warna[2] = 0.07f;
                    }
                }
                continue;
            }
            // Blink squashes the eye vertically: blink 1 gives 0.1 of full height. The open eye is
            // drawn only while closed is above 0.15, so blink below about 0.944.
            float closed = 1f - w.blink * 0.9f;
            if (vz > 0.45f && closed > 0.15f) {
                float px = ex / eyeShapeW;
                float py = ey / (eyeShapeR * closed);
                float rr = (float) Math.sqrt(px * px + py * py);
                if (rr < 1f) {
                    irisFlag[0] = true;
                    // Gaze shifts iris and pupil by up to 0.06 while the outline stays put.
                    float gx = (ex - w.lookX * 0.06f) / eyeShapeW;
                    float gy = (ey - w.lookY * 0.06f) / (eyeShapeR * closed);
                    float gr = (float) Math.sqrt(gx * gx + gy * gy);
                    float pupilRadius = pupilU * w.pupilK;
                    float cr, cg, cb;
                    if (gr > irisU) {
                        cr = 0.98f;
                        cg = 0.97f;
                        cb = 0.93f;
                    } else if (gr < pupilRadius) {
                        cr = cg = cb = 0.02f;
                    } else {
                        // t runs from 0 at the pupil edge to 1 at the iris edge, darkening the
                        // iris outward.
                        float t = (gr - pupilRadius) / (irisU - pupilRadius);
                        cr = mix(irisColor[0] * 1.2f, irisColor[0] * 0.3f, t);
                        cg = mix(irisColor[1] * 1.1f, irisColor[1] * 0.6f, t);
                        cb = mix(irisColor[2] * 1.2f, irisColor[2] * 0.35f, t);
                    }
                    // Darkens toward the outline: full strength where py is below 0.1, 0.45 above.
                    float rim = smooth(0.84f, 1f, rr) * (py < 0.1f ? 1f : 0.45f);
                    warna[0] = mix(cr, warna[0] * 0.65f, rim);
                    warna[1] = mix(cg, warna[1] * 0.65f, rim);
                    warna[2] = mix(cb, warna[2] * 0.65f, rim);
                    // Two catch-light dots placed in gaze space, so they move with the iris.
                    float hx = gx + 0.2f, hy = gy - 0.22f;
                    if (hx * hx + hy * hy < 0.02f) {
                        warna[0] = warna[1] = warna[2] = 1f;
                    }
                    float hx2 = gx - 0.17f, hy2 = gy + 0.17f;
                    if (hx2 * hx2 + hy2 * hy2 < 0.006f) {
                        warna[0] = warna[1] = warna[2] = 0.95f;
                    }
                    if (effLid > 0f) {
                        // Lid covers py above this line; effLid 0.3 puts it at 0.4 before the
                        // slant term, which is mirrored per side through -side·ex. The 0.05 band
                        // below is the darker lid edge.
                        float lidLine = 1f - effLid * 2.0f - (w.lidMiring + mBase) * (-side * ex / eyeShapeW);
                        if (py > lidLine) {
                            warna[0] = lidColor[0] * 0.99f;
                            warna[1] = lidColor[1] * 0.97f;
                            warna[2] = lidColor[2] * 0.95f;
                            // Lidded pixels lose the eye flag, so they get the ordinary weak
                            // specular.
                            irisFlag[0] = false;
                        } else if (py > lidLine - 0.05f) {
                            warna[0] = lidColor[0] * 0.55f;
                            warna[1] = lidColor[1] * 0.42f;
                            warna[2] = lidColor[2] * 0.25f;
                        }
                    }
                }
            } else if (vz > 0.45f && w.blink > 0.55f) {
                // Mata tertutup: garis lengkung
                float arch = ex / (eyeShapeW * 0.95f);
                // Shown only when the open eye was not drawn, in practice when blink exceeds about
                // 0.944.
                if (Math.abs(arch) < 1f && Math.abs(ey + (1f - arch * arch) * 0.05f) < 0.016f) {
                    warna[0] = 0.40f;
                    warna[1] = 0.22f;
                    warna[2] = 0.08f;
                }
            }
        }

        // Mulut, deretan gigi, dan lidah.
        float mx = vx / w.halfWidth;
        if (vz > 0.35f && Math.abs(mx) < 1f) {
            // Upper edge bends with smile: smile 0.95 raises the corners by 0.0475, and a negative
            // smile lowers them.
            float line = mouthY + w.smile * 0.05f * mx * mx;
            float bottom = (float) Math.sqrt(Math.max(0f, 1f - mx * mx));
            // Half-ellipse lower edge: depth is 0.012 + open·0.21 at the centre and 0.012 at the
            // corners; open 0.3 gives 0.075.
            float mouthLower = line - (0.012f + w.open * 0.21f) * bottom - 0.012f * (1f - bottom);
            if (vy < line && vy > mouthLower) {
                float mouthH = line - mouthLower;
                warna[0] = 0.28f;
                warna[1] = 0.05f;
                warna[2] = 0.07f;
                // Open mouths get a teeth band of height open·0.02 + 0.022 under the upper edge;
                // above open 0.3 they also get a pink floor in the lowest 20% and a central tongue
                // up to 62%. Nearly closed mouths get one darker red.
                if (w.open > 0.12f) {
                    if (vy > line - (w.open * 0.02f + 0.022f)) {
                        warna[0] = 0.96f;
                        warna[1] = 0.95f;
                        warna[2] = 0.91f;
                    } else if (w.open > 0.3f && vy < mouthLower + mouthH * 0.2f) {
                        warna[0] = 0.80f;
                        warna[1] = 0.46f;
                        warna[2] = 0.48f;
                    } else if (w.open > 0.3f && vy < mouthLower + mouthH * 0.62f
                            && Math.abs(mx) < 0.78f) {
                        warna[0] = 0.92f;
                        warna[1] = 0.42f;
                        warna[2] = 0.50f;
                    }
                } else {
                    warna[0] = 0.36f;
                    warna[1] = 0.10f;
                    warna[2] = 0.09f;
                }
            }
            // Drawn after the mouth, so it overrides it. It is cut off above vy = mouthY − 0.02.
            if (w.tongue > 0.02f) {
                // Tongue ellipse centred at x 0.04, dropping and growing as tongue rises; its
                // centre line is darkened.
                float tx = (vx - 0.04f) / 0.13f;
                float ty = (vy - (mouthY - w.tongue * 0.12f - 0.06f)) / (0.07f + w.tongue * 0.16f);
                if (tx * tx + ty * ty < 1f && vy < mouthY - 0.02f) {
                    warna[0] = 0.93f;
                    warna[1] = 0.40f;
                    warna[2] = 0.50f;
                    if (Math.abs(tx) < 0.05f) {
                        warna[0] *= 0.86f;
                        warna[1] *= 0.84f;
                    }
                }
            }
        }

        // Tiga garis gelap di bagian atas kepala bila header[23] aktif.
        if (header[23] > 0.5f && vy > 0.8f && vz > -0.2f) {
            // Stripes sit at x -0.2, 0 and 0.2; the middle one starts at vy 0.92 and the side ones
            // at 0.82.
            for (int side = -1; side <= 1; side++) {
                if (Math.abs(vx - side * 0.2f) < 0.038f && vy > 0.92f - Math.abs(side) * 0.1f) {
                    warna[0] *= 0.68f;
                    warna[1] *= 0.52f;
                    warna[2] *= 0.40f;
                }
            }
        }
        return warna;
    }
}
