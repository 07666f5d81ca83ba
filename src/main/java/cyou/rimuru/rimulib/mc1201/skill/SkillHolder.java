package cyou.rimuru.rimulib.mc1201.skill;

import net.minecraft.world.entity.player.Player;

/**
 * An item that carries a {@link SkillSet}.
 */
public interface SkillHolder {

    SkillSet skillSet();

    /** The skill item in hand, main hand first, or null. */
    static SkillHolder held(Player player) {
        if (player == null) {
            return null;
        }
        // The main hand is checked first, so with two skill items the off-hand one is never
        // returned.
        if (player.m_21205_().m_41720_() instanceof SkillHolder h) {
            return h;
        }
        if (player.m_21206_().m_41720_() instanceof SkillHolder h) {
            return h;
        }
        return null;
    }

    /** Whether the player is holding an item carrying {@code set}. */
    static boolean holds(Player player, SkillSet set) {
        // Compares by identity, so only the registered set instance matches.
        return player != null && (player.m_21205_().m_41720_() instanceof SkillHolder main && main.skillSet() == set
                || player.m_21206_().m_41720_() instanceof SkillHolder off && off.skillSet() == set);
    }
}
