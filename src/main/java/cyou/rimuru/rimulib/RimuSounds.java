/*
 * Registers the library's sound events in the game's sound registry under the library namespace,
 * all at once when the class is first initialized.
 */
package cyou.rimuru.rimulib;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class RimuSounds {

    public static final SoundEvent STAFF_SELECT = register("staff_select");
    public static final SoundEvent WS_WARP_IN = register("ws_warp_in");
    public static final SoundEvent WS_WARP_OUT = register("ws_warp_out");
    public static final SoundEvent WS_HOVER = register("ws_hover");
    public static final SoundEvent WS_OPEN = register("ws_open");
    public static final SoundEvent WS_INFO_OPEN = register("ws_info_open");
    public static final SoundEvent WS_INFO_CLOSE = register("ws_info_close");
    public static final SoundEvent WS_BIND = register("ws_bind");
    public static final SoundEvent WS_BOUND = register("ws_bound");
    public static final SoundEvent WS_DENY = register("ws_deny");
    public static final SoundEvent WS_SHATTER = register("ws_shatter");

    private RimuSounds() {
    }

    /**
     * Calling it forces class initialization, which runs every static register call above.
     */
    public static void init() {
    }

    /**
     * Each event uses variable range, and the registry id is also the sound's own id, so "ws_bind"
     * becomes rimulib:ws_bind.
     */
    private static SoundEvent register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath(Rimulib.MOD_ID, name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id,
                SoundEvent.createVariableRangeEvent(id));
    }
}
