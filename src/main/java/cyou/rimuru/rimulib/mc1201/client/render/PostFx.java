package cyou.rimuru.rimulib.mc1201.client.render;

import cyou.rimuru.rimulib.mc1201.client.bulwark.BulwarkView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;

/**
 * Shared world-render hooks: mods register a matrix capture, a world pass and an optional
 * terrain-hiding condition under their namespace.
 */
public final class PostFx {

  /**
   * Copy-on-write lets the per-frame loops run while another thread registers or replaces a hook.
   */
  private static final List<Entry> HOOKS = new CopyOnWriteArrayList<>();

  private PostFx() {}

  /** A hook's world pass for one frame. */
  public interface Render {
    void render(Camera camera, float partialTick);
  }

  private record Entry(
      String namespace,
      BiConsumer<Matrix4f, Matrix4f> capture,
      Render render,
      BooleanSupplier hideTerrain) {}

  // Callbacks run by beforePostChain().
  private static final List<Runnable> BEFORE_POST_CHAIN = new CopyOnWriteArrayList<>();

  /** Add a callback to run whenever {@link #beforePostChain()} is called. */
  public static void beforePostChain(Runnable keep) {
    // Callbacks are never removed and run in the order they were added.
    BEFORE_POST_CHAIN.add(keep);
  }

  /** Run every registered before-post-chain callback. */
  public static void beforePostChain() {
    for (Runnable keep : BEFORE_POST_CHAIN) keep.run();
  }

  /** A hook that never hides terrain. */
  public static void register(String namespace, BiConsumer<Matrix4f, Matrix4f> capture, Render render) {
    register(namespace, capture, render, () -> false);
  }

  /** @param namespace replaces an earlier hook registered under the same namespace
   *  @param capture called with the view and projection matrices
   *  @param render draws the hook's world pass
   *  @param hideTerrain true while this hook wants the terrain hidden */
  public static void register(
      String namespace,
      BiConsumer<Matrix4f, Matrix4f> capture,
      Render render,
      BooleanSupplier hideTerrain) {
    // Removing the old entry first keeps at most one hook per namespace; a replaced hook moves to
    // the end of the order.
    HOOKS.removeIf(hook -> hook.namespace().equals(namespace));
    HOOKS.add(new Entry(namespace, capture, render, hideTerrain));
  }

  /* Called by the mixins. */

  public static void capture(Matrix4f view, Matrix4f projection) {
    // Every hook receives the same matrix instances in registration order; any hook that changes
    // them changes what later hooks see.
    for (Entry e : HOOKS) e.capture().accept(view, projection);
  }

  public static void render(Camera camera, float partial) {
    // Hand the camera position to the ward view before the hooks draw.
    var eye = camera.m_90583_();
    // Runs before the hook loop so each hook's pass sees this frame's camera position.
    BulwarkView.frame(eye.f_82479_, eye.f_82480_, eye.f_82481_);
    for (Entry e : HOOKS) e.render().render(camera, partial);
  }

  /** Mark another mod's namespace as ward-aware. */
  public static void wardAware(String namespace) {
    BulwarkView.aware(namespace);
  }

  /** True while any hook wants the terrain hidden this frame. */
  public static boolean hideTerrain() {
    // Stops at the first hook asking for hidden terrain; later suppliers are not called that
    // frame.
    for (Entry e : HOOKS) if (e.hideTerrain().getAsBoolean()) return true;
    return false;
  }
}
