// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

/** The client: one instance, made on first use; its tasks run when the stand-in client drains them. */
public class Minecraft extends net.minecraft.util.thread.BlockableEventLoop<Runnable> {

    private static Minecraft instance;
    private boolean started;

    public final Font font = new Font();
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    /** The game directory: the working directory. */
    public final Path gameDirectory = Path.of("").toAbsolutePath();
    public final Options options = new Options(gameDirectory);
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final SoundManager soundManager = new SoundManager(options, resourceManager);
    /** Whether the game window has focus. */
    public boolean windowActive = true;
    /** The client's player, null while not in a world. */
    public net.minecraft.client.player.LocalPlayer player;
    /** The level shown, null while not in a world. */
    public ClientLevel level;
    /** The level renderer under this line's name. */
    public final LevelRenderer levelExtractor = levelRenderer;
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    private final ClientPacketListener connection = new ClientPacketListener();
    private Entity cameraEntity;
    private boolean pause;

    protected Minecraft() {
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * Stand-in for the game start: the mods' main and client entrypoints (once per JVM), then
     * Fabric's CLIENT_STARTED.
     */
    public void start() {
        FabricLoader.getInstance().invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        boolean first;
        synchronized (this) {
            first = !started;
            started = true;
        }
        FabricLoader.getInstance().invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        if (first) ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(this);
    }

    /** Stand-in for one client tick: queued tasks, Fabric's START and END client ticks, the sounds. */
    public void tick() {
        runAllTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (gui.screen() != null) gui.screen().tick();
        soundManager.tick(pause);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        runAllTasks();
    }

    /** Stand-in for leaving the world: Fabric's DISCONNECT, then no level or player. */
    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        runAllTasks();
        level = null;
        player = null;
        cameraEntity = null;
    }

    public boolean isPaused() {
        return pause;
    }

    /** Stand-in: pauses or resumes the game (a pause screen in single player). */
    public void setPaused(boolean pause) {
        this.pause = pause;
    }

    /** The entity the camera views from: the player unless set otherwise. */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    private volatile boolean running = true;

    /** Asks the game to stop; the stand-in's loop ends. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
