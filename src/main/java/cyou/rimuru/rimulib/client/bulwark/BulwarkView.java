package cyou.rimuru.rimulib.client.bulwark;

import cyou.rimuru.rimulib.bulwark.WardInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side copy of the active wards and of the namespaces known to be aware of them, packed into float arrays for
 * rendering.
 */
public final class BulwarkView {

    /**
     * Reassigned whole on every change and never mutated, so a reader can iterate its local copy
     * while tick or accept swaps in a new list.
     */
    private static volatile List<WardInfo> wards = List.of();

    /** Namespaces that are aware of wards; they are never masked. */
    private static final Set<String> AWARE = ConcurrentHashMap.newKeySet();

    // Packed each frame from the first eight wards, relative to the camera: centre xyz + radius.
    private static final float[] CENTRES = new float[32];
    /**
     * Four floats per ward, so 32 floats hold exactly eight wards; slot i starts at index i * 4.
     */
    private static final float[] SHAPES = new float[32]; // kind, nx, nz, param
    /**
     * The last two floats of each slot are always written as zero, keeping the stride at four like
     * the other arrays.
     */
    private static final float[] SIZES = new float[32];  // height, depth
    private static int count;

    private BulwarkView() {
    }

    /** Replaces the known wards. */
    public static void accept(List<WardInfo> list) {
        // The copy keeps later changes to the caller's list out of the view.
        wards = List.copyOf(list);
    }

    /** Forgets the known wards and resets the packed count. */
    public static void clear() {
        wards = List.of();
        count = 0;
    }

    /** The known wards. */
    public static List<WardInfo> wards() {
        return wards;
    }

    public static boolean any() {
        return !wards.isEmpty();
    }

    /** Counts timed wards down one tick, dropping those that run out; wards with negative ticks never expire. */
    public static void tick() {
        List<WardInfo> now = wards;
        if (now.isEmpty()) {
            return;
        }

        // Builds a new list instead of editing in place, so readers holding the old list never see
        // it change under them.
        List<WardInfo> out = new ArrayList<>(now.size());
        for (WardInfo w : now) {
            // A negative tick count marks a ward that is kept unchanged forever.
            if (w.ticks() < 0) {
                out.add(w);
            } else if (w.ticks() > 1) {
                // A ward at 1 tick is dropped instead of going to 0, so a ward with 5 ticks
                // survives four calls and is gone on the fifth.
                out.add(w.ticked(w.ticks() - 1));
            }
        }
        wards = out;
    }

    /** Marks a namespace as aware of wards. */
    public static void aware(String namespace) {
        AWARE.add(namespace);
    }

    public static boolean isAware(String namespace) {
        return AWARE.contains(namespace);
    }

    /** True when {@code namespace} is not aware and some known ward belongs to another owner. */
    public static boolean masks(String namespace) {
        // An aware namespace is never masked, whatever wards exist.
        if (AWARE.contains(namespace)) {
            return false;
        }

        for (WardInfo w : wards) {
            // A ward owned by the namespace itself does not mask it; only wards from another owner
            // do.
            if (!w.owner().equals(namespace)) {
                return true;
            }
        }

        return false;
    }

    /** Whether any known ward shelters this point. */
    public static boolean shelters(double x, double y, double z) {
        for (WardInfo w : wards) {
            if (w.shelters(x, y, z)) {
                return true;
            }
        }

        return false;
    }

    /** Re-packs the arrays from the first eight wards, relative to the given camera position, zeroing unused slots. */
    public static void frame(double cx, double cy, double cz) {
        List<WardInfo> now = wards;
        // at most eight wards fit the arrays
        int n = Math.min(now.size(), WardInfo.MAX);
        // Runs over all eight slots even when fewer wards exist, so slots left from an earlier
        // frame are zeroed.
        for (int i = 0; i < WardInfo.MAX; i++) {
            int o = i * 4;
            if (i < n) {
                WardInfo w = now.get(i);
                // Camera-relative offsets keep the floats small, which holds precision far from
                // the world origin.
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
                SIZES[o + 2] = 0f;
                SIZES[o + 3] = 0f;
            } else {
                CENTRES[o] = CENTRES[o + 1] = CENTRES[o + 2] = CENTRES[o + 3] = 0f;
                SHAPES[o] = SHAPES[o + 1] = SHAPES[o + 2] = SHAPES[o + 3] = 0f;
                SIZES[o] = SIZES[o + 1] = SIZES[o + 2] = SIZES[o + 3] = 0f;
            }
        }

        // Set after the arrays are filled, so count never names slots that are not yet written.
        count = n;
    }

    public static int count() {
        return count;
    }

    public static float[] centres() {
        return CENTRES;
    }

    public static float[] shapes() {
        return SHAPES;
    }

    public static float[] sizes() {
        return SIZES;
    }

}
