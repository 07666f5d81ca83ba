// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound by id; a variable-range one is heard as far as its volume carries. */
public record SoundEvent(Identifier location, float range, boolean variableRange) {

    public static SoundEvent createVariableRangeEvent(Identifier id) {
        return new SoundEvent(id, 16f, true);
    }
}
