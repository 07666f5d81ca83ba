package cyou.rimuru.rimulib.client.magic;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.client.CutsceneKeys;
import cyou.rimuru.rimulib.client.platform.ClientPlatform;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * the skill keys: one key per selectable {@link Skill} of each visible set, in a category per set, and one menu
 * key.
 */
public final class SkillKeys {

    /** the menu key, registered only when at least one visible skill set exists. */
    public static KeyMapping menu;

    /** the cutscene key from {@link CutsceneKeys}. */
    public static KeyMapping cutscenes;

    /**
     * register runs once; the method is synchronized so two callers cannot both pass this check.
     */
    private static boolean registered;
    /**
     * identity maps, so lookups match the exact mapping object given to registerKey.
     */
    private static final Map<Skill, KeyMapping> KEYS = new IdentityHashMap<>();
    /** skill mappings back to their {@link Skill}. */
    private static final Map<KeyMapping, Skill> SKILLS = new IdentityHashMap<>();

    private SkillKeys() {}

    /** registers the keys for every selectable {@link Skill} and the menu key, once. */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        boolean any = false;
        for (SkillSet set : SkillSet.all()) {
            // hidden sets get no category, no keys, and do not count toward the menu key.
            if (set.hidden) {
                continue;
            }
            any = true;
            KeyMapping.Category category = KeyMapping.Category.register(set.id);
            for (int i = 0; i < set.skills.size(); i++) {
                Skill skill = set.skills.get(i);
                // skills with a select warning get no key
                if (skill.selectWarning() == null) {
                    // defaults outside letters, digits, space and F1-F24 map to the unknown key,
                    // so the skill starts unbound.
                    int key = scancode(skill.defaultKey());
                    KeyMapping mapping = ClientPlatform.get().registerKey(new KeyMapping(set.keyName(skill), InputConstants.Type.KEYBOARD,
                            key, category, i));
                    KEYS.put(skill, mapping);
                    SKILLS.put(mapping, skill);
                }
            }
        }
        if (any) {
            // 11 is the scancode of H (see scancode)
            menu = ClientPlatform.get().registerKey(new KeyMapping("key.rimulib.skill_menu", InputConstants.Type.KEYBOARD, 11,
                    CutsceneKeys.category(), 0));
        }
        // assigned even when no visible set exists and no menu key was registered.
        cutscenes = CutsceneKeys.key();
    }

    /** whether the menu key was registered. */
    public static boolean hasMenu() {
        return menu != null;
    }

    /** the key of {@code skill}, or null when it has none. */
    public static KeyMapping of(Skill skill) {
        return KEYS.get(skill);
    }

    /** the cap text of {@code skill}'s key ({@code ""} when it has none). */
    public static String label(Skill skill) {
        KeyMapping mapping = of(skill);
        return mapping == null ? "" : label(mapping);
    }

    /**
     * the cap text of a key: names up to three characters as-is, a longer single word cut to three, several words
     * as initials (words starting with a digit kept whole), at most four characters.
     */
    public static String label(KeyMapping mapping) {
        if (mapping.isUnbound()) {
            return "";
        }
        String name = name(mapping).getString();
        // "Tab" stays as is, "Backspace" becomes "Bac", "Left Shift" becomes "LS".
        if (name.length() <= 3) {
            return name;
        }
        // splitting on single spaces leaves empty words for doubled spaces; those are skipped
        // below.
        String[] words = name.split(" ");
        if (words.length == 1) {
            return name.substring(0, 3);
        }
        StringBuilder initials = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                // a word led by a digit is kept whole: "Button 12" becomes "B12".
                initials.append(Character.isDigit(word.charAt(0)) ? word : word.substring(0, 1));
            }
        }
        return initials.length() <= 4 ? initials.toString() : initials.substring(0, 4);
    }

    /** the name a key shows: single-character keyboard keys in capitals, the translated name otherwise. */
    public static Component name(KeyMapping mapping) {
        if (mapping == null) {
            return Component.literal("?");
        }
        String saved = mapping.saveString();
        var prefix = "key.keyboard.";
        // "key.keyboard.q" shows as "Q"; longer names such as "key.keyboard.left.shift" use the
        // translated name.
        if (saved.startsWith(prefix) && saved.length() == prefix.length() + 1) {
            return Component.literal(saved.substring(prefix.length()).toUpperCase(Locale.ROOT));
        }
        return mapping.getTranslatedKeyMessage();
    }

    /**
     * rebinds the skill's key, refreshes the key mappings and saves the options.
     */
    public static void rebind(Skill skill, InputConstants.Key key) {
        KeyMapping mapping = KEYS.get(skill);
        if (mapping == null) {
            return;
        }
        mapping.setKey(key);
        // rebuilds the key lookup so presses of the new key reach this mapping.
        KeyMapping.resetMapping();
        // writes the new binding to the options file right away.
        Minecraft.getInstance().options.save();
    }

    /**
     * the other keys bound like the given skill's key (empty when it is free or unbound): any non-debug key,
     * except skill keys of other skill sets.
     */
    public static List<KeyMapping> clashes(Skill skill) {
        KeyMapping mine = of(skill);
        List<KeyMapping> clashes = new ArrayList<>();
        if (mine == null || mine.isUnbound()) {
            return clashes;
        }
        SkillSet set = SkillSet.of(skill);
        for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
            // identity comparison skips the skill's own mapping; debug keys never count as
            // clashes.
            if (other != mine && other.same(mine) && other.getCategory() != KeyMapping.Category.DEBUG) {
                Skill owner = SKILLS.get(other);
                // a skill key of another set is left out; a key of the same set, or any key that
                // is not a skill key, is reported.
                if (owner == null || SkillSet.of(owner) == set) {
                    clashes.add(other);
                }
            }
        }
        return clashes;
    }

    /**
     * the scancode of a GLFW key code for letters, digits, space and F1-F24; unknown for any other key.
     */
    static int scancode(int glfw) {
        if (glfw >= GLFW.GLFW_KEY_A && glfw <= GLFW.GLFW_KEY_Z) {
            // GLFW_KEY_H is GLFW_KEY_A + 7, giving 0x04 + 7 = 11.
            return 0x0004 + (glfw - GLFW.GLFW_KEY_A); // USB HID a-z
        }
        if (glfw == GLFW.GLFW_KEY_0) {
            // 0 follows 9 in this order, so 1 is 0x1E, 9 is 0x26 and 0 is 0x27.
            return 0x0027;
        }
        if (glfw >= GLFW.GLFW_KEY_1 && glfw <= GLFW.GLFW_KEY_9) {
            return 0x001E + (glfw - GLFW.GLFW_KEY_1); // USB HID 1-9
        }
        if (glfw == GLFW.GLFW_KEY_SPACE) {
            return 0x002C;
        }
        if (glfw >= GLFW.GLFW_KEY_F1 && glfw <= GLFW.GLFW_KEY_F12) {
            return 0x003A + (glfw - GLFW.GLFW_KEY_F1); // USB HID F1-F12
        }
        if (glfw >= GLFW.GLFW_KEY_F13 && glfw <= GLFW.GLFW_KEY_F24) {
            return 0x0068 + (glfw - GLFW.GLFW_KEY_F13); // USB HID F13-F24
        }
        // any other key maps to the unknown key, leaving the mapping unbound.
        return UNKNOWN_KEY;
    }

    /** the value of an unknown key. */
    private static final int UNKNOWN_KEY = InputConstants.UNKNOWN.getValue();

}
