/*
 * Static pass-throughs that let other mods reach the White Space menu, skill colours, skill keys
 * and locked-skill lists without touching those classes directly. Each method forwards its
 * arguments unchanged and keeps no state of its own. How null or repeated input is handled is left
 * to the class it forwards to.
 */
package cyou.rimuru.rimulib.client.api;

import cyou.rimuru.rimulib.client.magic.LockedSkill;
import cyou.rimuru.rimulib.client.magic.SkillColors;
import cyou.rimuru.rimulib.client.magic.SkillKeys;
import cyou.rimuru.rimulib.client.magic.WhiteSpace;
import cyou.rimuru.rimulib.client.magic.WhiteSpaceSource;
import cyou.rimuru.rimulib.math.Recolor;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;

import java.util.function.Consumer;
import java.util.function.IntPredicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * The menu's client-facing registers, grouped so each name says what it does.
 */
@SuppressWarnings("unused")
public final class MenuApi {

    private MenuApi() {}

    /** Claim one mod's corner of the menu. */
    public static WhiteSpaceSource source(String modId) {
        return WhiteSpaceSource.of(modId);
    }

    public static int color(Skill skill) {
        return SkillColors.of(skill);
    }

    public static Recolor recolor(Skill skill) {
        return SkillColors.recolor(skill);
    }

    public static void setColor(Skill skill, int rgb) {
        SkillColors.set(skill, rgb);
    }

    public static void open() {
        // Fetches the client instance itself, so callers need not pass one.
        WhiteSpace.open(Minecraft.getInstance());
    }

    public static boolean isOpen() {
        return WhiteSpace.active();
    }

    public static boolean capturesInput() {
        // Kept apart from isOpen, which only reports whether the menu is active.
        return WhiteSpace.capturesInput();
    }

    public static Skill binding() {
        return WhiteSpace.binding();
    }

    public static void onKey(IntPredicate intercept) {
        WhiteSpace.onKey(intercept);
    }

    /** A skill's key. */
    public static KeyMapping key(Skill skill) {
        // The client tick checks this result for null before reading clicks, so a skill may come
        // back without a key.
        return SkillKeys.of(skill);
    }

    /** The menu's own key. */
    public static KeyMapping menuKey() {
        // The client tick reads this key only after SkillKeys.hasMenu() is true.
        return SkillKeys.menu;
    }

    public static KeyMapping filmKey() {
        return SkillKeys.cutscenes;
    }

    public static void ownScreen(SkillSet set, Consumer<ItemStack> open) {
        WhiteSpaceSource.ownScreen(set, open);
    }

    public static void lock(SkillSet set, LockedSkill... skills) {
        LockedSkill.add(set, skills);
    }
}
