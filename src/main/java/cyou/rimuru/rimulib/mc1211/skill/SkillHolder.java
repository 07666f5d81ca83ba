package cyou.rimuru.rimulib.mc1211.skill;

import net.minecraft.world.entity.player.Player;

/**
 * Marks an item as a hand-held carrier of one {@link SkillSet}'s skills, so charging and
 * the keybinds can find it without knowing about a concrete item.
 */
public interface SkillHolder {
    SkillSet skillSet();

    /** The skill-holding item in either hand, main first, or null. */
    static SkillHolder held(Player player) {
        // A null player yields null rather than throwing.
        if (player == null) return null;
        if (player.getMainHandItem().getItem() instanceof SkillHolder h) return h;
        if (player.getOffhandItem().getItem() instanceof SkillHolder h) return h;
        return null;
    }

    /**
     * Compares by identity: the holder must return this exact SkillSet instance.
     */
    static boolean holds(Player player, SkillSet set) {
        return player != null
                && (player.getMainHandItem().getItem() instanceof SkillHolder h && h.skillSet() == set
                || player.getOffhandItem().getItem() instanceof SkillHolder h2 && h2.skillSet() == set);
    }
}
