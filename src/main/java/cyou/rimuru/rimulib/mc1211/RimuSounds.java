package cyou.rimuru.rimulib.mc1211;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Rimulib's own sounds, registered under the {@code rimulib} namespace so any mod can play them
 * without bundling its own copies.
 */
public final class RimuSounds {
    /**
     * Filled by make() during static initialisation, so it lists every constant below in field
     * order.
     */
    private static final List<SoundEvent> ALL = new ArrayList<>();

    public static final SoundEvent STAFF_SELECT = make("staff_select");

    public static final SoundEvent WS_WARP_IN = make("ws_warp_in");
    public static final SoundEvent WS_WARP_OUT = make("ws_warp_out");
    public static final SoundEvent WS_HOVER = make("ws_hover");
    public static final SoundEvent WS_OPEN = make("ws_open");
    public static final SoundEvent WS_INFO_OPEN = make("ws_info_open");
    public static final SoundEvent WS_INFO_CLOSE = make("ws_info_close");
    public static final SoundEvent WS_BIND = make("ws_bind");
    public static final SoundEvent WS_BOUND = make("ws_bound");
    public static final SoundEvent WS_DENY = make("ws_deny");
    public static final SoundEvent WS_SHATTER = make("ws_shatter");

    private RimuSounds() {}

    /** Forces class loading so every sound exists before registration. */
    public static void init() {}

    /** Registers every sound held here. Hang on the mod bus: {@code modBus.addListener(RimuSounds::register)}. */
    public static void register(RegisterEvent event) {
        // Each sound registers under its own location, which make() places in the rimulib
        // namespace.
        event.register(Registries.SOUND_EVENT, helper -> ALL.forEach(sound -> helper.register(sound.getLocation(), sound)));
    }

    private static SoundEvent make(String name) {
        SoundEvent sound = SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("rimulib", name));
        ALL.add(sound);
        return sound;
    }
}
