/*
 * Wires the 1.21.1 edition's client side on Forge: init sets up the UI and cutscenes, registers
 * key mappings and the White Space shader on the bus it is given, installs input, camera and hand
 * hooks, then adds Forge game-bus listeners for the title screen, logout, client ticks and the
 * erase packet. Each client tick advances the subsystems first and then drains queued key presses
 * for the skill menu and each skill's key.
 */
package cyou.rimuru.rimulib.mc1211.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import cyou.rimuru.rimulib.mc1211.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1211.client.magic.ClientSkills;
import cyou.rimuru.rimulib.mc1211.client.magic.SkillKeys;
import cyou.rimuru.rimulib.mc1211.client.magic.WhiteSpace;
import cyou.rimuru.rimulib.mc1211.client.net.RimuNetClient;
import cyou.rimuru.rimulib.mc1211.client.platform.ClientPlatformImpl;
import cyou.rimuru.rimulib.mc1211.client.render.GpuCheck;
import cyou.rimuru.rimulib.mc1211.client.render.GpuIncompatibleScreen;
import cyou.rimuru.rimulib.mc1211.client.render.ShaderWarmup;
import cyou.rimuru.rimulib.mc1211.client.render.ShaderWarmupScreen;
import cyou.rimuru.rimulib.mc1211.client.ui.SaoUi;
import cyou.rimuru.rimulib.mc1211.erase.ErasePayload;
import cyou.rimuru.rimulib.mc1211.erase.Erasure;
import cyou.rimuru.rimulib.mc1211.skill.Skill;
import cyou.rimuru.rimulib.mc1211.skill.SkillHolder;
import cyou.rimuru.rimulib.mc1211.skill.SkillSet;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Forge-only client wiring.
 */
public final class RimulibForgeClient {

    private RimulibForgeClient() {}

    public static void init(IEventBus bus) {
        SaoUi.init();
        CutsceneDirector.load();

        bus.addListener((RegisterKeyMappingsEvent event) ->
                ClientPlatformImpl.INSTANCE.during(event, SkillKeys::register));

        bus.addListener((RegisterShadersEvent event) -> {
            try {
                // The callback stores the compiled program in SaoUi.shader; an IOException is
                // rethrown unchecked, so a missing shader fails loading instead of leaving the
                // field unset.
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(), SaoUi.SHADER,
                                DefaultVertexFormat.POSITION_TEX_COLOR),
                        program -> SaoUi.shader = program);
            } catch (IOException e) {
                throw new IllegalStateException("White Space's shader did not load", e);
            }
        });

        // While White Space captures input, it holds the player's input and limits camera turning.
        ClientHooks.holdInput(WhiteSpace::capturesInput);
        // When White Space is not capturing input, the hook receives null rather than limited
        // angles.
        ClientHooks.limitTurn((yaw, pitch) ->
                WhiteSpace.capturesInput() ? WhiteSpace.limitTurn(yaw, pitch) : null);

        ClientHooks.hideHand(WhiteSpace::covered);

        IEventBus game = MinecraftForge.EVENT_BUS;

        // On the title screen, warn about an incompatible GPU or offer a shader warm-up.
        game.addListener((ScreenEvent.Opening event) -> {
            // Only the title screen is intercepted; the bound title is kept so the warm-up screen
            // can be built around it.
            if (!(event.getScreen() instanceof net.minecraft.client.gui.screens.TitleScreen title)) return;
            // If ShaderWarmup.any() is false, the GPU check is skipped too and the title screen
            // opens unchanged.
            if (!ShaderWarmup.any()) return;
            var client = Minecraft.getInstance();
            // An incompatible GPU takes precedence, so the warm-up is offered only on a compatible
            // one.
            if (!GpuCheck.result().compatible()) {
                event.setNewScreen(new GpuIncompatibleScreen(GpuCheck.result()));
            } else if (ShaderWarmup.offer()) {
                event.setNewScreen(new ShaderWarmupScreen(title));
            }
        });

        // Clears White Space state when leaving a world.
        game.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> WhiteSpace.clear());

        game.addListener((TickEvent.ClientTickEvent.Post event) -> tick(Minecraft.getInstance()));

        // The handler hands its work to the client thread; with no level loaded the packet is
        // ignored, and ids with no matching entity are skipped.
        RimuNetClient.receive(ErasePayload.TYPE, (msg, ctx) -> ctx.client().execute(() -> {
            var world = ctx.client().level;
            if (world == null) return;
            for (int id : msg.ids()) {
                Entity entity = world.getEntity(id);
                if (entity != null) Erasure.letGo(entity);
            }
        }));
    }

    private static void tick(Minecraft client) {
        cyou.rimuru.rimulib.mc1211.client.render.EffectProblems.tick(client);
        CutsceneKeys.tick(client);
        ClientSkills.tick();
        WhiteSpace.tick(client);
        // Cutscenes stop advancing while the game is paused, though the earlier ticks still run.
        if (!client.isPaused()) CutsceneDirector.tick();

        if (SkillKeys.hasMenu()) {
            // The loop drains every press queued this tick; presses made without a player or with
            // a screen open are used up and lost, not kept for later.
            while (SkillKeys.menu.consumeClick()) {
                if (client.player != null && client.screen == null) {
                    WhiteSpace.openMenu(client);
                }
            }
        }

        // Keys of hidden sets are never drained, and a skill whose key is null is passed over;
        // presses are consumed even when the player does not hold the set.
        for (SkillSet set : SkillSet.all()) {
            if (set.hidden) continue;
            for (Skill skill : set.skills) {
                net.minecraft.client.KeyMapping key = SkillKeys.of(skill);
                while (key != null && key.consumeClick()) {
                    if (client.screen == null && SkillHolder.holds(client.player, set)) {
                        ClientSkills.select(skill);
                    }
                }
            }
        }
    }
}
