package cyou.rimuru.rimulib.mc1201.client.api;

import cyou.rimuru.rimulib.mc1201.client.magic.LockedSkill;
import cyou.rimuru.rimulib.mc1201.client.magic.SkillColors;
import cyou.rimuru.rimulib.mc1201.client.magic.SkillKeys;
import cyou.rimuru.rimulib.mc1201.client.magic.WhiteSpace;
import cyou.rimuru.rimulib.mc1201.client.magic.WhiteSpaceSource;
import cyou.rimuru.rimulib.mc1201.math.Recolor;
import cyou.rimuru.rimulib.mc1201.skill.Skill;
import cyou.rimuru.rimulib.mc1201.skill.SkillSet;

import java.util.function.Consumer;
import java.util.function.IntPredicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/** The client API for the White Space skill menu. */
public final class MenuApi {

    private MenuApi() {}

    /** The White Space source for a mod. */
    public static WhiteSpaceSource source(String modId) { return WhiteSpaceSource.of(modId); }

    /** The color the menu uses for a skill. */
    public static int color(Skill skill) { return SkillColors.of(skill); }

    /** The recolor built from a skill's color. */
    public static Recolor recolor(Skill skill) { return SkillColors.recolor(skill); }

    /**
     * Stores the skill's color with SkillColors, the same class that color() and recolor() read
     * from.
     */
    public static void setColor(Skill skill, int rgb) { SkillColors.set(skill, rgb); }

    /** Opens the menu. */
    public static void open() { WhiteSpace.open(Minecraft.m_91087_()); }

    /**
     * Reports WhiteSpace.active(). The client tick opens the menu from its key only when a player
     * is present and no screen is shown.
     */
    public static boolean isOpen() { return WhiteSpace.active(); }

    /** See WhiteSpace.capturesInput. */
    public static boolean capturesInput() { return WhiteSpace.capturesInput(); }

    /** The skill currently being bound to a key. */
    public static Skill binding() { return WhiteSpace.binding(); }

    /** See WhiteSpace.onKey. */
    public static void onKey(IntPredicate hook) { WhiteSpace.onKey(hook); }

    /** The key bound to a skill. */
    public static KeyMapping key(Skill skill) { return SkillKeys.of(skill); }

    /** The key that opens the menu. */
    public static KeyMapping menuKey() { return SkillKeys.menu; }

    /** The cutscene key. */
    public static KeyMapping filmKey() { return SkillKeys.cutscenes; }

    /**
     * Registers the callback with WhiteSpaceSource for this set; the callback is handed an
     * ItemStack.
     */
    public static void ownScreen(SkillSet set, Consumer<ItemStack> open) {
        WhiteSpaceSource.ownScreen(set, open);
    }

    /** Adds locked skills to a set. */
    public static void lock(SkillSet set, LockedSkill... skills) { LockedSkill.add(set, skills); }
}
