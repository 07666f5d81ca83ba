/*
 * Wires up the client side of the library. Listeners on the mod bus register key mappings and
 * White Space's shader, and listeners on the Forge bus handle the title screen, the HUD, logging
 * out and client ticks. Network receivers hand each payload to the client's executor. The
 * listeners share static state held by WhiteSpace, BulwarkView, ClientShapes and ClientSkills, so
 * logging out clears it before the next world fills it again.
 */
package cyou.rimuru.rimulib.mc1201.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import cyou.rimuru.rimulib.mc1201.bulwark.BulwarkPayload;
import cyou.rimuru.rimulib.mc1201.client.bulwark.BulwarkView;
import cyou.rimuru.rimulib.mc1201.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1201.client.magic.ClientSkills;
import cyou.rimuru.rimulib.mc1201.client.magic.SkillKeys;
import cyou.rimuru.rimulib.mc1201.client.magic.WhiteSpace;
import cyou.rimuru.rimulib.mc1201.client.net.RimuNetClient;
import cyou.rimuru.rimulib.mc1201.client.platform.ClientPlatformImpl;
import cyou.rimuru.rimulib.mc1201.client.render.EffectProblems;
import cyou.rimuru.rimulib.mc1201.client.render.GpuCheck;
import cyou.rimuru.rimulib.mc1201.client.render.GpuIncompatibleScreen;
import cyou.rimuru.rimulib.mc1201.client.render.ShaderWarmup;
import cyou.rimuru.rimulib.mc1201.client.render.ShaderWarmupScreen;
import cyou.rimuru.rimulib.mc1201.client.ui.SaoUi;
import cyou.rimuru.rimulib.mc1201.client.world.ClientShapes;
import cyou.rimuru.rimulib.mc1201.erase.ErasePayload;
import cyou.rimuru.rimulib.mc1201.erase.Erasure;
import cyou.rimuru.rimulib.mc1201.platform.BusRelay;
import cyou.rimuru.rimulib.mc1201.skill.Skill;
import cyou.rimuru.rimulib.mc1201.skill.SkillHolder;
import cyou.rimuru.rimulib.mc1201.skill.SkillSet;
import cyou.rimuru.rimulib.mc1201.world.WorldShapesPayload;

import java.io.IOException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class RimulibForgeClient {

    private RimulibForgeClient() {}

    /**
     * Registers everything and returns; the work happens later, when each event fires or a payload
     * arrives.
     */
    public static void init(IEventBus modBus) {
        SaoUi.init();

        CutsceneDirector.load();

        // Skill key mappings and White Space's shader are registered on the
        // mod bus.
        modBus.addListener((final RegisterKeyMappingsEvent event) ->
                ClientPlatformImpl.INSTANCE.during(event, SkillKeys::register));
        // The shader is built from the event's resource provider. The callback stores the
        // registered instance in SaoUi.shader. An IOException is rethrown as
        // IllegalStateException, so a shader that fails to load stops registration rather than
        // leaving the field unset.
        modBus.addListener((final RegisterShadersEvent event) -> {
            try {
                var shader = new ShaderInstance(event.getResourceProvider(),
                        SaoUi.SHADER, DefaultVertexFormat.f_85819_);
                event.registerShader(shader, instance -> SaoUi.shader = instance);
            } catch (IOException e) {
                throw new IllegalStateException("White Space's shader did not load", e);
            }
        });
        // Player input is held for as long as WhiteSpace.typing returns true.
        ClientHooks.holdInput(WhiteSpace::typing);

        var bus = MinecraftForge.EVENT_BUS;

        // Forge events passed on through the relay.
        BusRelay.hear(TickEvent.RenderTickEvent.class);
        BusRelay.hear(RenderLevelStageEvent.class);
        BusRelay.hear(ViewportEvent.ComputeFogColor.class);
        BusRelay.hear(ViewportEvent.ComputeFov.class);

        // On the title screen: report an incompatible GPU, or offer to warm
        // up shaders.
        bus.addListener((final ScreenEvent.Opening opening) -> {
            // Acts only on the title screen, and only when ShaderWarmup.any() is true. An
            // incompatible GPU takes precedence: its screen replaces the title and the warmup
            // offer is not checked. If neither branch applies, the title screen opens unchanged.
            if (opening.getScreen() instanceof TitleScreen title
                    && ShaderWarmup.any()) {
                var mc = Minecraft.m_91087_();
                if (!GpuCheck.result().compatible()) {
                    opening.setNewScreen(new GpuIncompatibleScreen(GpuCheck.result()));
                } else if (ShaderWarmup.offer()) {
                    opening.setNewScreen(new ShaderWarmupScreen(title));
                }
            }
        });

        // White Space prepares before the HUD and draws after all of it.
        bus.addListener(EventPriority.HIGHEST, (final RenderGuiEvent.Pre gui) -> WhiteSpace.beforeHud());
        // LOWEST priority makes this run after the other Post listeners, so White Space draws over
        // the rest of the HUD.
        bus.addListener(EventPriority.LOWEST, (final RenderGuiEvent.Post gui) ->
                WhiteSpace.render(gui.getGuiGraphics(), gui.getPartialTick()));

        // Leaving a world clears the client-side state kept for it.
        bus.addListener((final ClientPlayerNetworkEvent.LoggingOut down) -> WhiteSpace.clear());
        // A second listener on the same logout event, so both clears run.
        bus.addListener((final ClientPlayerNetworkEvent.LoggingOut down) -> { BulwarkView.clear(); ClientShapes.clear(); });

        // Per-tick client updates. Key clicks are consumed one at a time.
        bus.addListener((final TickEvent.ClientTickEvent event) -> {
            // ClientTickEvent fires for both START and END. Returning on anything but END runs
            // these updates once per tick.
            if (event.phase != TickEvent.Phase.END) return;
            var mc = Minecraft.m_91087_();
            EffectProblems.tick(mc);
            BulwarkView.tick();
            CutsceneKeys.tick(mc);
            ClientSkills.tick();
            WhiteSpace.tick(mc);
            // Cutscenes do not advance while the game is paused.
            if (!mc.m_91104_()) CutsceneDirector.tick();

            // The while loop drains every menu key press queued since the last tick. A press that
            // comes while the condition below fails is still consumed and is dropped rather than
            // kept for later.
            if (SkillKeys.hasMenu()) {
                while (SkillKeys.menu.m_90859_()) {
                    if (mc.f_91074_ != null && mc.f_91080_ == null) {
                        WhiteSpace.openMenu(mc);
                    }
                }
            }
            // Skills in hidden sets are never selected by key. A skill with no key mapping gives
            // null and is skipped. Presses are drained the same way as the menu key, so three
            // presses in one tick call select up to three times.
            for (SkillSet set : SkillSet.all()) {
                if (set.hidden) continue;
                for (Skill skill : set.skills) {
                    KeyMapping key = SkillKeys.of(skill);
                    while (key != null && key.m_90859_()) {
                        if (mc.f_91080_ == null && SkillHolder.holds(mc.f_91074_, set)) {
                            ClientSkills.select(skill);
                        }
                    }
                }
            }
        });

        // Handlers hand the update to the client's executor instead of applying it inside the
        // handler.
        RimuNetClient.receive(BulwarkPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> BulwarkView.accept(payload.wards())));
        RimuNetClient.receive(WorldShapesPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> ClientShapes.accept(payload.worlds())));

        // Entities the server reports as erased are let go on the client.
        RimuNetClient.receive(ErasePayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> {
                    // With no level loaded, the whole payload is ignored.
                    ClientLevel level = ctx.client().f_91073_;
                    if (level == null) return;
                    for (int id : payload.ids()) {
                        // IDs that match no entity in this level are skipped.
                        Entity entity = level.m_6815_(id);
                        if (entity != null) Erasure.letGo(entity);
                    }
                }));
    }
}
