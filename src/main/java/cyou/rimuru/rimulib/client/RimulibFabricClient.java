package cyou.rimuru.rimulib.client;

import cyou.rimuru.rimulib.bulwark.BulwarkPayload;
import cyou.rimuru.rimulib.client.bulwark.BulwarkView;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.magic.ClientSkills;
import cyou.rimuru.rimulib.client.magic.SkillKeys;
import cyou.rimuru.rimulib.client.magic.WhiteSpace;
import cyou.rimuru.rimulib.client.net.RimuNetClient;
import cyou.rimuru.rimulib.client.render.EffectProblems;
import cyou.rimuru.rimulib.client.render.GpuCheck;
import cyou.rimuru.rimulib.client.render.GpuIncompatibleScreen;
import cyou.rimuru.rimulib.client.render.ShaderWarmup;
import cyou.rimuru.rimulib.client.render.ShaderWarmupScreen;
import cyou.rimuru.rimulib.client.ui.SaoUi;
import cyou.rimuru.rimulib.client.world.ClientShapes;
import cyou.rimuru.rimulib.erase.ErasePayload;
import cyou.rimuru.rimulib.erase.Erasure;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillHolder;
import cyou.rimuru.rimulib.skill.SkillSet;
import cyou.rimuru.rimulib.world.WorldShapesPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * The library's client boot sequence: UI, cut-scenes, keys, the title-screen shader checks,
 * the White Space HUD, disconnect cleanup, the client tick and the client's payload receivers.
 */
public final class RimulibFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        SaoUi.init();
        CutsceneDirector.load();
        SkillKeys.register();

        // On the title screen, once a mod has registered a shader warm-up: show the GPU
        // lockout screen if the GPU is incompatible, otherwise offer the warm-up screen.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Any other screen, or no registered warm-up, leaves the screen untouched.
            if (!(screen instanceof TitleScreen) || !ShaderWarmup.any()) return;
            // An incompatible GPU takes precedence, and the warm-up screen is then never offered.
            if (!GpuCheck.result().compatible()) {
                client.gui.setScreen(new GpuIncompatibleScreen(GpuCheck.result()));
            } else if (ShaderWarmup.offer()) {
                client.gui.setScreen(new ShaderWarmupScreen(screen));
            }
        });

        // While the White Space menu is typing, game input is held.
        ClientHooks.holdInput(WhiteSpace::typing);

        // The cut-scene overlay (bars, title, skip hint) goes under the White Space.
        ClientLifecycleEvents.CLIENT_STARTED.register(client ->
                HudElementRegistry.addLast(
                        Identifier.fromNamespaceAndPath("rimulib", "cutscene"),
                        (graphics, delta) -> CutsceneDirector.renderHud(graphics, delta.getGameTimeDeltaPartialTick(true))));
        // Added with addLast, so the White Space element comes after the HUD elements already
        // registered.
        ClientLifecycleEvents.CLIENT_STARTED.register(client ->
                HudElementRegistry.addLast(
                        Identifier.fromNamespaceAndPath("rimulib", "white_space"),
                        (graphics, delta) -> WhiteSpace.render(graphics, delta.getGameTimeDeltaPartialTick(true))));

        // Client-side state from the server is dropped on disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(WhiteSpace::clear));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(BulwarkView::clear));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(ClientShapes::clear));

        ClientTickEvents.END_CLIENT_TICK.register(RimulibFabricClient::tick);

        // Payload handlers run on the game thread.
        RimuNetClient.receive(BulwarkPayload.TYPE, (payload, context) ->
                context.client().execute(() -> BulwarkView.accept(payload.wards())));

        RimuNetClient.receive(WorldShapesPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientShapes.accept(payload.worlds())));

        RimuNetClient.receive(ErasePayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // The payload can arrive with no level loaded. Ids with no entity in the level
                    // are skipped.
                    ClientLevel level = context.client().level;
                    if (level == null) return;
                    for (int id : payload.ids()) {
                        Entity entity = level.getEntity(id);
                        if (entity != null) Erasure.letGo(entity);
                    }
                }));
    }

    /** All the client's per-tick work. */
    private static void tick(Minecraft minecraft) {
        EffectProblems.tick(minecraft);
        BulwarkView.tick();
        CutsceneKeys.tick(minecraft);
        ClientSkills.tick();
        WhiteSpace.tick(minecraft);
        // Only the cut-scene director stops while the game is paused; the other ticks above always
        // run.
        if (!minecraft.isPaused()) CutsceneDirector.tick();

        // The menu key opens the White Space menu when in game with no screen open.
        if (SkillKeys.hasMenu()) {
            // Every queued click is drained this tick. Clicks made outside the game or with a
            // screen open are used up and dropped, not kept for later.
            while (SkillKeys.menu.consumeClick()) {
                if (minecraft.player != null && minecraft.gui.screen() == null) {
                    WhiteSpace.openMenu(minecraft);
                }
            }
        }

        // Each visible set's skill keys select that skill when the player holds the set.
        for (SkillSet set : SkillSet.all()) {
            if (set.hidden) continue;
            for (Skill skill : set.skills) {
                KeyMapping key = SkillKeys.of(skill);
                // A null key means the skill has no key. Clicks are drained even when the set is
                // not held or a screen is open, so they never fire later.
                while (key != null && key.consumeClick()) {
                    if (minecraft.gui.screen() == null
                            && SkillHolder.holds(minecraft.player, set)) {
                        ClientSkills.select(skill);
                    }
                }
            }
        }
    }
}
