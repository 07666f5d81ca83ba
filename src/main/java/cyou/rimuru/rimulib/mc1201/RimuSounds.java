package cyou.rimuru.rimulib.mc1201;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Rimulib's own sounds, in the {@code rimulib} namespace.
 */
public final class RimuSounds {

    // Declared before the constants: Java initialises fields top to bottom, and
    // make() adds to ALL, so ALL must already exist when the first make() runs.
    private static final List<SoundEvent> ALL = new ArrayList<>();

    /** Staff spell selection. */
    public static final SoundEvent STAFF_SELECT = make("staff_select");

    /** Waystone teleport warp-in. */
    public static final SoundEvent WS_WARP_IN = make("ws_warp_in");
    /** Waystone teleport warp-out. */
    public static final SoundEvent WS_WARP_OUT = make("ws_warp_out");
    /** Waystone hover cue. */
    public static final SoundEvent WS_HOVER = make("ws_hover");
    /** Waystone GUI open. */
    public static final SoundEvent WS_OPEN = make("ws_open");
    /** Waystone info-panel open. */
    public static final SoundEvent WS_INFO_OPEN = make("ws_info_open");
    /** Waystone info-panel close. */
    public static final SoundEvent WS_INFO_CLOSE = make("ws_info_close");
    /** Waystone bind. */
    public static final SoundEvent WS_BIND = make("ws_bind");
    /** Waystone bound confirmation. */
    public static final SoundEvent WS_BOUND = make("ws_bound");
    /** Waystone teleport denied. */
    public static final SoundEvent WS_DENY = make("ws_deny");
    /** Waystone shatter. */
    public static final SoundEvent WS_SHATTER = make("ws_shatter");

    private RimuSounds() {
    }

    /**
     * Forces the class to load so every constant exists before the
     * registry reads {@code ALL}.
     */
    public static void init() {
        // the static initialiser is the work; this just makes the call site
        // explicit
    }

    /** Registers every sound here from a {@code RegisterEvent}. */
    public static void register(RegisterEvent event) {
        // Runs for every registry's RegisterEvent; the helper is only called for the sound event
        // registry key.
        event.register(Registries.f_256840_, helper ->
                ALL.forEach(sound -> helper.register(sound.m_11660_(), sound)));
    }

    /** Creates and records a sound event in the {@code rimulib} namespace. */
    private static SoundEvent make(String name) {
        // Made outside the registry, so these objects must be handed to register() before the game
        // uses them.
        SoundEvent sound = SoundEvent.m_262824_(new ResourceLocation(Rimulib.MOD_ID, name));
        // Order matters here: ALL is filled during class init, which is why init() must run before
        // the register event fires.
        ALL.add(sound);
        return sound;
    }
}
