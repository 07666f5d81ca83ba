// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.dimension.end;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The end's dragon fight, kept in the server's data storage. */
public class EnderDragonFight extends SavedData {

    public static final Codec<EnderDragonFight> CODEC = Codec.of(
            fight -> Map.of("needs_state_scanning", fight.needsStateScanning, "dragon_killed", fight.dragonKilled,
                    "previously_killed", fight.previouslyKilled),
            plain -> {
                Map<?, ?> map = (Map<?, ?>) plain;
                return new EnderDragonFight((Boolean) map.get("needs_state_scanning"), (Boolean) map.get("dragon_killed"),
                        (Boolean) map.get("previously_killed"), Optional.empty(), 0, Optional.empty(), Optional.empty(),
                        List.of(), List.of());
            });

    public static final SavedDataType<EnderDragonFight> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("minecraft", "ender_dragon_fight"), EnderDragonFight::createDefault, CODEC, null);

    private final boolean needsStateScanning;
    private boolean dragonKilled;
    private boolean previouslyKilled;

    public EnderDragonFight(boolean needsStateScanning, boolean dragonKilled, boolean previouslyKilled,
            Optional<?> dragonUUID, int respawnTime, Optional<?> exitPortalLocation, Optional<?> respawnStage,
            List<?> gateways, List<?> respawnCrystals) {
        // The optional values and lists are ignored, so only the three flags are kept and encoded.
        this.needsStateScanning = needsStateScanning;
        this.dragonKilled = dragonKilled;
        this.previouslyKilled = previouslyKilled;
    }

    /** A fight as in a new world: a dragon waiting to be fought. */
    public static EnderDragonFight createDefault() {
        return new EnderDragonFight(true, false, false, Optional.empty(), 0, Optional.empty(), Optional.empty(),
                List.of(), List.of());
    }

    public boolean hasPreviouslyKilledDragon() {
        return previouslyKilled;
    }

    public boolean isDragonKilled() {
        return dragonKilled;
    }

    /** Marks the fight won by killing this dragon. */
    public void setDragonKilled(net.minecraft.world.entity.boss.enderdragon.EnderDragon dragon) {
        // Takes no account of which dragon died, while Minecraft acts only for the fight's own
        // dragon and also opens the exit portal and places the egg on a first kill.
        dragonKilled = true;
        previouslyKilled = true;
    }
}
