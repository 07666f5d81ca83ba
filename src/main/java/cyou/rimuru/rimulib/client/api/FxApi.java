package cyou.rimuru.rimulib.client.api;

import cyou.rimuru.rimulib.client.render.PostFx;
import cyou.rimuru.rimulib.client.render.PostFxRenderer;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;
import cyou.rimuru.rimulib.client.render.ShaderWarmup;
import cyou.rimuru.rimulib.client.render.Uniforms;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/**
 * Full-screen post-effects: a {@link Stage} gathers passes from its layers each frame and
 * renders them, with the frame's view and projection matrices and camera.
 */
@SuppressWarnings("unused")
public final class FxApi {

    /** Something drawn each frame, adding passes and screen effects to the {@link Frame}. */
    public interface Layer {
        void draw(Frame frame);
    }

    /** One frame's worth of drawing: passes to append and the screen to animate. */
    public static final class Frame {

        /**
         * The view and projection are the stage's own matrices, reused every frame. A layer should
         * copy them rather than keep the reference past draw.
         */
        private final List<PostPass> passes;
        private final ScreenFx screen;
        private final float partialTick;
        private final Matrix4fc view;
        private final Matrix4fc projection;
        private final Camera camera;

        private Frame(List<PostPass> passes, ScreenFx screen, float partialTick, Matrix4fc view, Matrix4fc projection, Camera camera) {
            this.passes = passes;
            this.screen = screen;
            this.partialTick = partialTick;
            this.view = view;
            this.projection = projection;
            this.camera = camera;
        }

        public void pass(String program, Consumer<Uniforms> uniforms) {
            // Passes run in the order added: layer order first, then call order within a layer.
            passes.add(new PostPass(program, uniforms));
        }

        public ScreenFx screen() {
            return screen;
        }

        public float partial() {
            return partialTick;
        }

        /** The view and projection of the frame being drawn, for a pass that projects. */
        public Matrix4fc view() {
            return view;
        }

        public Matrix4fc projection() {
            return projection;
        }

        /** The camera that drew the frame: where it stood and which way it faced. */
        public Camera camera() {
            return camera;
        }
    }

    /** A snapshot of the camera, enough for a world-space effect to place and orient what it draws. */
    public record Camera(Vec3 position, Quaternionfc rotation, float yaw, float pitch) {}

    /** One mod's post-effect stage. */
    public static final class Stage {

        private final PostFxRenderer renderer;
        private final ScreenFx screen = new ScreenFx();
        private final Matrix4f view = new Matrix4f();
        private final Matrix4f projection = new Matrix4f();
        private final List<Layer> layers = new ArrayList<>();
        /**
         * Origin and identity rotation until the first render callback replaces it.
         */
        private Camera camera = new Camera(Vec3.ZERO, new Quaternionf(), 0F, 0F);

        private Stage(String modId) {
            this.renderer = new PostFxRenderer(modId);
            // The first callback copies the frame's matrices into the stage's own. The second
            // snapshots the camera, copying its rotation so later changes do not reach layers,
            // then renders.
            PostFx.register(modId,
                    (v, p) -> { view.set(v); projection.set(p); },
                    (cam, partial) -> { camera = new Camera(cam.position(), new Quaternionf(cam.rotation()), cam.yRot(), cam.xRot()); render(partial); });
            // Each stage registers its renderer's warm-up under the mod id, which is what makes
            // ShaderWarmup.any() true for the title screen.
            ShaderWarmup.register(modId, renderer::warm);
        }

        /** Add a layer; drawn in the order added. */
        public Stage add(Layer layer) {
            layers.add(layer);
            return this;
        }

        public Stage remove(Layer layer) {
            layers.remove(layer);
            return this;
        }

        private void render(float partial) {
            // With no layers nothing is drawn, and the screen effects are not even reset.
            if (layers.isEmpty()) return;
            List<PostPass> passes = new ArrayList<>();
            screen.reset();
            Frame frame = new Frame(passes, screen, partial, view, projection, camera);
            // Iterates a copy, so a layer can add or remove layers while drawing; the change takes
            // effect next frame.
            for (Layer layer : List.copyOf(layers)) layer.draw(frame);
            // Skips the renderer when no layer added a pass and the screen effects are idle.
            if (passes.isEmpty() && screen.idle()) return;

            // Shader time in seconds, from the game time within the day.
            Minecraft mc = Minecraft.getInstance();
            // Game time 24010 with partial 0.5 gives 10.5 ticks, which is 0.525 s. Shader time
            // wraps to 0 every 24000 ticks and is just the partial with no level.
            float ticks = (mc.level == null ? 0L : mc.level.getGameTime() % 24000L) + partial;
            renderer.render(passes, screen, projection, view, ticks / 20F);
        }
    }

    private FxApi() {}

    /**
     * Every call builds a new Stage, which registers itself with PostFx and ShaderWarmup.
     */
    public static Stage stage(String modId) {
        return new Stage(modId);
    }
}
