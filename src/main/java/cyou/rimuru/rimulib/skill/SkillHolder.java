/*
 * Finds a skill-bearing item in a player's hands, where the item class itself implements this
 * interface and names its SkillSet. Both lookups check the main hand first and then the off hand.
 */
package cyou.rimuru.rimulib.skill;

import net.minecraft.world.entity.player.Player;

public interface SkillHolder {

    SkillSet skillSet();

    static SkillHolder held(Player player) {
        if (player == null) {
            return null;
        }
        if (player.getMainHandItem().getItem() instanceof SkillHolder main) {
            return main;
        }
        return player.getOffhandItem().getItem() instanceof SkillHolder off ? off : null;
    }

    /**
     * Sets are compared by reference, so only the same SkillSet instance matches; a null player
     * gives false.
     */
    static boolean holds(Player player, SkillSet set) {
        return player != null && ((player.getMainHandItem().getItem() instanceof SkillHolder main && main.skillSet() == set)
                || (player.getOffhandItem().getItem() instanceof SkillHolder off && off.skillSet() == set));
    }
}
