/*
 * Wires the library's client side into NeoForge from one init call. Mod-bus listeners register the
 * skill keys and the White Space shader, and ClientHooks receives White Space's input, turn and
 * hand rules. Game-bus listeners handle the title screen, logout and the client tick. Both network
 * payloads defer their work onto the client thread. Each tick runs the effect, ward, cutscene and
 * skill systems in a fixed order, then drains pending key presses.
 */
package cyou.rimuru.rimulib.mc1211.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import cyou.rimuru.rimulib.mc1211.bulwark.BulwarkPayload;
import cyou.rimuru.rimulib.mc1211.client.bulwark.BulwarkView;
import cyou.rimuru.rimulib.mc1211.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1211.client.magic.ClientSkills;
import cyou.rimuru.rimulib.mc1211.client.magic.SkillKeys;
import cyou.rimuru.rimulib.mc1211.client.magic.WhiteSpace;
import cyou.rimuru.rimulib.mc1211.client.net.RimuNetClient;
import cyou.rimuru.rimulib.mc1211.client.platform.ClientPlatformImpl;
import cyou.rimuru.rimulib.mc1211.client.render.EffectProblems;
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

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side setup for NeoForge: keys, shaders, hooks, payloads and the client tick. */
public final class RimulibNeoClient {
    private RimulibNeoClient() {}

    /**
     * Call this once. A second call would add every listener and hook again, because ClientHooks
     * appends rules without checking for duplicates.
     */
    public static void init(IEventBus modBus) {
        SaoUi.init();
        CutsceneDirector.load();
        modBus.addListener((RegisterKeyMappingsEvent event) -> ClientPlatformImpl.INSTANCE.during(event, SkillKeys::register));

        modBus.addListener((RegisterShadersEvent event) -> {
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(), SaoUi.SHADER, DefaultVertexFormat.POSITION_TEX_COLOR),
                        instance -> SaoUi.shader = instance);
            } catch (IOException e) {
                // A missing or broken shader stops loading here with its cause attached, instead
                // of leaving SaoUi without a shader.
                throw new IllegalStateException("White Space's shader did not load", e);
            }
        });

        // White Space holds the input, limits the turn and hides the hand while it is up.
        ClientHooks.holdInput(WhiteSpace::capturesInput);
        // Returning null leaves the turn unchanged. Since limitedTurn takes the first non-null
        // answer, this rule only acts while White Space captures input.
        ClientHooks.limitTurn((dx, dy) -> WhiteSpace.capturesInput() ? WhiteSpace.limitTurn(dx, dy) : null);
        ClientHooks.hideHand(WhiteSpace::covered);

        IEventBus forgeBus = NeoForge.EVENT_BUS;

        // On the title screen: report an incompatible GPU, or offer to warm up the shaders.
        forgeBus.addListener((ScreenEvent.Opening event) -> {
            Screen open = event.getScreen();
            // Only the title screen is handled, and only when ShaderWarmup.any() holds, so the GPU
            // check is skipped when there is nothing to warm up.
            if (!(open instanceof TitleScreen screen) || !ShaderWarmup.any()) return;
            Minecraft client = Minecraft.getInstance();
            // An incompatible GPU takes precedence, and the warm-up is not offered then. The
            // warm-up screen is given the title screen it replaces.
            if (!GpuCheck.result().compatible()) {
                event.setNewScreen(new GpuIncompatibleScreen(GpuCheck.result()));
            } else if (ShaderWarmup.offer()) {
                event.setNewScreen(new ShaderWarmupScreen(screen));
            }
        });

        // Leaving a world drops White Space and the ward view.
        forgeBus.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> WhiteSpace.clear());
        // A second listener on the same logout event, so ward state from the old world is not
        // carried into the next one.
        forgeBus.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> BulwarkView.clear());

        forgeBus.addListener((ClientTickEvent.Post event) -> tick(Minecraft.getInstance()));

        // The ward list is applied inside execute, so BulwarkView is only touched on the client's
        // main thread.
        RimuNetClient.receive(BulwarkPayload.TYPE, (payload, context) ->
                context.client().execute(() -> BulwarkView.accept(payload.wards())));

        // Lets go of each erased entity the client can find.
        RimuNetClient.receive(ErasePayload.TYPE, (payload, context) -> context.client().execute(() -> {
            // The level can be gone by the time the task runs, and ids with no matching entity on
            // this client are skipped.
            ClientLevel level = context.client().level;
            if (level == null) return;
            for (int id : payload.ids()) {
                Entity entity = level.getEntity(id);
                if (entity != null) Erasure.letGo(entity);
            }
        }));
    }

    private static void tick(Minecraft minecraft) {
        EffectProblems.tick(minecraft);
        BulwarkView.tick();
        CutsceneKeys.tick(minecraft);

        ClientSkills.tick();
        WhiteSpace.tick(minecraft);
        // Cutscenes pause with the game.
        if (!minecraft.isPaused()) CutsceneDirector.tick();
        // The menu key opens White Space when no screen is up.
        if (SkillKeys.hasMenu()) {
            // Clicks are consumed even while a screen is open, so presses made in a menu do not
            // fire once it closes.
            while (SkillKeys.menu.consumeClick()) {
                if (minecraft.player != null && minecraft.screen == null) WhiteSpace.openMenu(minecraft);
            }
        }
        // Hidden sets are skipped entirely, and so is any skill without a key mapping.
        for (SkillSet set : SkillSet.all()) {
            if (set.hidden) continue;
            for (Skill skill : set.skills) {
                KeyMapping key = SkillKeys.of(skill);
                if (key == null) continue;
                while (key.consumeClick()) {
                    // Only with no screen open, and only for a set the player holds.
                    if (minecraft.screen == null && SkillHolder.holds(minecraft.player, set)) {
                        ClientSkills.select(skill);
                    }
                }
            }
        }
    }
}
