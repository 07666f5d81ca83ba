package cyou.rimuru.rimulib.skill;

import net.minecraft.class_1657;

/**
 * Item types that carry a skill set; held and holds look at the main hand first, then the off
 * hand.
 */
public interface SkillHolder {

    SkillSet skillSet();

    static SkillHolder held(class_1657 player) {
        if (player == null) {
            return null;
        }
        if (player.method_6047().method_7909() instanceof SkillHolder main) {
            return main;
        }
        return player.method_6079().method_7909() instanceof SkillHolder off ? off : null;
    }

    /**
     * Compares sets by identity, so only the registered instance matches.
     */
    static boolean holds(class_1657 player, SkillSet set) {
        return player != null && ((player.method_6047().method_7909() instanceof SkillHolder main && main.skillSet() == set)
                || (player.method_6079().method_7909() instanceof SkillHolder off && off.skillSet() == set));
    }
}
