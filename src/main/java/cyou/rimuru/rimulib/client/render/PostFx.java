package cyou.rimuru.rimulib.client.render;

import cyou.rimuru.rimulib.client.bulwark.BulwarkView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Camera;

import org.joml.Matrix4f;

/**
 * A client-side registry of post effects, keyed by namespace, so that more than one mod can add its own.
 * Each effect receives the frame's view and projection matrices, gets a render call, and may ask for terrain to be hidden.
 * Hooks added through {@link #beforePostChain(Runnable)} run ahead of the post chain.
 */
@Environment(EnvType.CLIENT)
public final class PostFx {
	@Environment(EnvType.CLIENT)
	public interface Render {
		void render(Camera camera, float tickDelta);
	}

	/** A registered effect, keyed by its namespace so registering again replaces rather than stacks. */
	@Environment(EnvType.CLIENT)
	private record Entry(String namespace, BiConsumer<Matrix4f, Matrix4f> capture,
			Render render, BooleanSupplier hideTerrain) {}

	/**
	 * Copy-on-write lists let hooks be iterated while another thread registers, at the cost of
	 * copying on each add.
	 */
	private static final List<Entry> HOOKS = new CopyOnWriteArrayList<>();

	private static final List<Runnable> BEFORE_POST_CHAIN = new CopyOnWriteArrayList<>();

	private PostFx() {}

	/** Adds a hook to run before the post chain. */
	public static void beforePostChain(Runnable keep) {
		// Not deduplicated: adding the same Runnable twice runs it twice.
		BEFORE_POST_CHAIN.add(keep);
	}

	/** Runs every {@link #beforePostChain(Runnable) before-post-chain} hook. */
	public static void beforePostChain() {
		// Hooks run in the order they were added.
		for (Runnable keep : BEFORE_POST_CHAIN) keep.run();
	}

	/** Registers an effect. {@code capture} receives the view and projection matrices, {@code render} draws the effect.
	 * Registering is idempotent per namespace. */
	public static void register(String namespace, BiConsumer<Matrix4f, Matrix4f> capture, Render render) {
		register(namespace, capture, render, () -> false);
	}

	/** As {@link #register(String, BiConsumer, Render)}, plus a switch that asks for terrain to be hidden while it returns true. */
	public static void register(String namespace, BiConsumer<Matrix4f, Matrix4f> capture, Render render, BooleanSupplier hideTerrain) {
		// Removing before adding makes a repeat registration replace the old entry, but it moves
		// that effect to the end of the run order.
		HOOKS.removeIf(e -> e.namespace.equals(namespace));
		HOOKS.add(new Entry(namespace, capture, render, hideTerrain));
	}

	/** Passes the view and projection matrices to every effect. */
	public static void capture(Matrix4f view, Matrix4f projection) {
		// Effects are called in registration order; an exception from one stops the ones after it.
		for (Entry e : HOOKS) e.capture.accept(view, projection);
	}

	/** Lets every effect draw. */
	public static void render(Camera camera, float tickDelta) {
		// The camera position is passed to BulwarkView before any hook renders this frame.
		BulwarkView.frame(camera.position().x, camera.position().y, camera.position().z);
		for (Entry e : HOOKS) e.render.render(camera, tickDelta);
	}

	/** Marks a namespace as aware of wards, so its passes are not masked by them. */
	public static void wardAware(String namespace) {
		BulwarkView.aware(namespace);
	}

	/** True when any registered effect currently asks for terrain to be hidden. */
	public static boolean hideTerrain() {
		// Stops at the first effect asking for it, so later suppliers may not be called.
		for (Entry e : HOOKS) if (e.hideTerrain.getAsBoolean()) return true;
		return false;
	}
}
