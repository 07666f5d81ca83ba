/*
 * Keeps the client's current list of wards, counts down their lifetimes each tick, and answers
 * whether a namespace is masked or a point is sheltered. It also packs up to eight wards into
 * three shared float arrays, with four floats per ward, for drawing. The list is replaced as a
 * whole and never changed in place, so each reader works on one snapshot. The arrays and count are
 * rewritten by frame, so they should be read after frame has run for the current camera position.
 */
package cyou.rimuru.rimulib.mc1201.client.bulwark;

import cyou.rimuru.rimulib.mc1201.bulwark.WardInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BulwarkView {

    /**
     * Volatile and immutable, so tick, accept and clear swap it in one write and readers never see
     * a half-built list.
     */
    private static volatile List<WardInfo> wards = List.of();
    /**
     * Namespaces added here are never masked by wards, whoever owns them.
     */
    private static final Set<String> AWARE = ConcurrentHashMap.newKeySet();
    private static final float[] CENTRES = new float[8 * 4];
    private static final float[] SHAPES = new float[8 * 4];
    private static final float[] SIZES = new float[8 * 4];
    /**
     * Number of filled slots from the last frame call, from 0 to 8.
     */
    private static int count;

    private BulwarkView() {}

    public static void accept(List<WardInfo> list) { wards = List.copyOf(list); }

    public static void clear() { wards = List.of(); count = 0; }

    public static List<WardInfo> wards() { return wards; }

    public static boolean any() { return !wards.isEmpty(); }

    /**
     * A ward whose ticks are negative never expires. Otherwise its ticks drop by one: 3 becomes 2,
     * and a ward at 1 or 0 is removed rather than kept at 0.
     */
    public static void tick() {
        List<WardInfo> now = wards;
        if (now.isEmpty()) return;
        List<WardInfo> out = new ArrayList<>(now.size());
        for (WardInfo w : now) {
            if (w.ticks() < 0) { out.add(w); continue; }
            if (w.ticks() > 1) out.add(w.ticked(w.ticks() - 1));
        }
        wards = out;
    }

    public static void aware(String namespace) { AWARE.add(namespace); }

    public static boolean isAware(String namespace) { return AWARE.contains(namespace); }

    /**
     * True when any ward belongs to a different namespace, unless the namespace was registered
     * through aware. An empty list never masks.
     */
    public static boolean masks(String namespace) {
        if (AWARE.contains(namespace)) return false;
        for (WardInfo w : wards) {
            if (!w.owner().equals(namespace)) return true;
        }
        return false;
    }

    public static boolean shelters(double x, double y, double z) {
        for (WardInfo w : wards) {
            if (w.shelters(x, y, z)) return true;
        }
        return false;
    }

    /**
     * Fills slot i at offsets i*4 to i*4+3 in each array, so slot 2 uses indices 8 to 11. Wards
     * past the eighth are left out. Centres are relative to the camera position given, and the
     * fourth centre float carries the radius.
     */
    public static void frame(double cx, double cy, double cz) {
        List<WardInfo> now = wards;
        int n = Math.min(now.size(), 8);
        for (int i = 0; i < 8; i++) {
            int o = i * 4;
            // Unused slots are zeroed so a ward from an earlier, longer list doesn't linger in the
            // arrays.
            if (i >= n) {
                CENTRES[o] = CENTRES[o + 1] = CENTRES[o + 2] = CENTRES[o + 3] = 0f;
                SHAPES[o] = SHAPES[o + 1] = SHAPES[o + 2] = SHAPES[o + 3] = 0f;
                SIZES[o] = SIZES[o + 1] = SIZES[o + 2] = SIZES[o + 3] = 0f;
                continue;
            }
            WardInfo w = now.get(i);
            CENTRES[o] = (float) (w.x() - cx);
            CENTRES[o + 1] = (float) (w.y() - cy);
            CENTRES[o + 2] = (float) (w.z() - cz);
            CENTRES[o + 3] = w.radius();
            SHAPES[o] = w.kind();
            SHAPES[o + 1] = w.nx();
            SHAPES[o + 2] = w.nz();
            SHAPES[o + 3] = w.param();
            SIZES[o] = w.height();
            SIZES[o + 1] = w.depth();
            // The last two size lanes are always written as zero.
            SIZES[o + 2] = 0f;
            SIZES[o + 3] = 0f;
        }
        count = n;
    }

    public static int count() { return count; }

    /**
     * Returns the live array rather than a copy, so its contents change on the next frame call.
     */
    public static float[] centres() { return CENTRES; }

    public static float[] shapes() { return SHAPES; }

    public static float[] sizes() { return SIZES; }
}
