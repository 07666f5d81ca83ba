// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/** Renders the world and the gui each frame. */
public class GameRenderer {

    private final Camera mainCamera = new Camera();
    private double fov = 70.0;
    private Matrix4f view = new Matrix4f();
    /** How many frames drew the first-person hand. */
    public int handsDrawn;

    /**
     * Draws a frame: the camera on the camera entity, the view's tilt (hurt bob) and the hand. The
     * stand-in keeps the frame's field of view and view tilt.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Entity viewer = Minecraft.getInstance().getCameraEntity();
        if (renderLevel && viewer != null) {
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
            mainCamera.setup(viewer, false, partialTick);
            fov = getFov(mainCamera, partialTick, true);
            PoseStack pose = new PoseStack();
            bobHurt(pose, partialTick);
            view = pose.last().pose();
            renderLevel(deltaTracker);
            renderItemInHand(mainCamera, partialTick, new Matrix4f());
        }
        extractGui(deltaTracker);
    }

    /** What the last frame's GUI drew. */
    public final GuiRenderState guiRenderState = new GuiRenderState();

    /** The frame's GUI: the HUD in a world, then the open screen over it (mouse at -1,-1). */
    private void extractGui(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        guiRenderState.reset();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, guiRenderState, -1, -1);
        if (minecraft.level != null) {
            minecraft.gui.render(graphics, deltaTracker);
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, -1, -1, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }

    /** The vanilla hurt tilt; the stand-in's entities never tilt the view. */
    private void bobHurt(PoseStack poseStack, float partialTick) {
    }

    private double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return useFovSetting ? Minecraft.getInstance().options.fov().get() : 70.0;
    }

    private void renderItemInHand(Camera camera, float partialTick, Matrix4f projection) {
        handsDrawn++;
    }

    /** Stand-in: the field of view of the last frame. */
    public double fov() {
        return fov;
    }

    /** Stand-in: the view tilt of the last frame. */
    public Matrix4f view() {
        return view;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    private RenderTarget mainTarget;
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();

    /** The frame's colour and depth, real GL textures at the window's size; made on first use. */
    public RenderTarget mainRenderTarget() {
        if (mainTarget == null) {
            Window window = Minecraft.getInstance().getWindow();
            mainTarget = new TextureTarget("Main", window.getWidth(), window.getHeight(), GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        }
        return mainTarget;
    }

    public FeatureRenderDispatcher featureRenderDispatcher() {
        return featureRenderDispatcher;
    }

    private final LightTexture lightTexture = new LightTexture();
    private final LightmapRenderStateExtractor lightmapExtractor = new LightmapRenderStateExtractor();
    /** This frame's lightmap state. */
    public final LightmapRenderState lightmapState = new LightmapRenderState();

    /**
     * One level frame: the lightmap state, then the level drawn from the main camera with its
     * view and a 70 degree projection.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
        lightmapExtractor.extract(lightmapState, deltaTracker.getGameTimeDeltaPartialTick(true));
        RenderTarget main = mainRenderTarget();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) main.width / Math.max(1, main.height), 0.05F, 256F);
        Matrix4f view = new Matrix4f().rotation(mainCamera.rotation().conjugate());
        Minecraft.getInstance().levelRenderer.renderLevel(deltaTracker, false, mainCamera, this, lightTexture, view, projection);
    }
}
