/*
 * Holds a global registry of render hooks for post effects, with one hook per namespace. capture()
 * hands the view and projection matrices to every hook. render() reports the camera position to
 * BulwarkView and then runs each hook in registration order. hideTerrain() is true as soon as any
 * hook asks for it. The copy-on-write lists give each loop a snapshot, so a hook can register
 * during a loop without disturbing it.
 */
package cyou.rimuru.rimulib.mc1211.client.render;

import cyou.rimuru.rimulib.mc1211.client.bulwark.BulwarkView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;

public final class PostFx {

    public interface Render {
        void render(Camera camera, float partial);
    }

    private record Entry(String namespace,
                         BiConsumer<Matrix4f, Matrix4f> capture,
                         Render render,
                         BooleanSupplier hideTerrain) {
    }

    /**
     * Entries run in list order, and each namespace appears at most once because register()
     * removes the old entry first.
     */
    private static final List<Entry> HOOKS = new CopyOnWriteArrayList<>();

    /**
     * There is no de-duplication here, so a Runnable added twice runs twice on each call.
     */
    private static final List<Runnable> BEFORE_POST_CHAIN = new CopyOnWriteArrayList<>();

    public static void beforePostChain(Runnable keep) {
        BEFORE_POST_CHAIN.add(keep);
    }

    /**
     * Runs every stored callback in the order it was added.
     */
    public static void beforePostChain() {
        for (Runnable keep : BEFORE_POST_CHAIN) keep.run();
    }

    private PostFx() {
    }

    public static void register(String namespace,
                                BiConsumer<Matrix4f, Matrix4f> capture,
                                Render render) {
        // The default supplier always returns false, so this hook never hides terrain.
        register(namespace, capture, render, () -> false);
    }

    public static void register(String namespace,
                                BiConsumer<Matrix4f, Matrix4f> capture,
                                Render render,
                                BooleanSupplier hideTerrain) {
        // Removing and then appending means that re-registering a namespace replaces its hook and
        // moves it to the end of the run order.
        HOOKS.removeIf(e -> e.namespace().equals(namespace));
        HOOKS.add(new Entry(namespace, capture, render, hideTerrain));
    }

    public static void capture(Matrix4f view, Matrix4f projection) {
        for (Entry e : HOOKS) e.capture().accept(view, projection);
    }

    public static void render(Camera camera, float partial) {
        BulwarkView.frame(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        for (Entry e : HOOKS) e.render().render(camera, partial);
    }

    public static void wardAware(String namespace) {
        BulwarkView.aware(namespace);
    }

    public static boolean hideTerrain() {
        // Stops at the first hook that returns true, so suppliers after it are not evaluated.
        for (Entry e : HOOKS) if (e.hideTerrain().getAsBoolean()) return true;
        return false;
    }
}
