package cyou.rimuru.rimulib.mc1211.client.magic;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.mc1211.client.CutsceneKeys;
import cyou.rimuru.rimulib.mc1211.client.platform.ClientPlatform;
import cyou.rimuru.rimulib.mc1211.skill.Skill;
import cyou.rimuru.rimulib.mc1211.skill.SkillSet;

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
 * Every key binding a {@link SkillSet} earns, registered from {@link SkillSet#keyName}.
 */
public final class SkillKeys {
    /** Opens the skill menu; only registered when some set is visible. */
    public static KeyMapping menu;
    /** The cutscene key from {@link CutsceneKeys}. */
    public static KeyMapping cutscenes;

    private static boolean registered;
    private static final Map<Skill, KeyMapping> KEYS = new IdentityHashMap<>();
    private static final Map<KeyMapping, Skill> SKILLS = new IdentityHashMap<>();

    private SkillKeys() {}

    /** Registers every visible set's keys; later calls do nothing. */
    public static synchronized void register() {
        // Guarded so keys are registered once even if called again.
        if (registered) return;
        registered = true;
        boolean any = false;
        for (SkillSet set : SkillSet.all()) {
            if (set.hidden) continue;
            any = true;
            // One key category per skill set.
            String category = "key.category." + set.id.getNamespace() + "." + set.id.getPath();
            for (int i = 0; i < set.skills.size(); i++) {
                Skill skill = set.skills.get(i);
                // A default key of 0 means the binding starts unbound.
                int code = skill.defaultKey() == 0 ? InputConstants.UNKNOWN.getValue() : skill.defaultKey();
                KeyMapping k = ClientPlatform.get().registerKey(new KeyMapping(
                        set.keyName(skill), InputConstants.Type.KEYSYM, code, category));
                KEYS.put(skill, k);
                SKILLS.put(k, skill);
            }
        }
        // The menu key only exists when there is a visible set to show.
        if (any) menu = ClientPlatform.get().registerKey(new KeyMapping(
                "key.rimulib.skill_menu", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, CutsceneKeys.category()));
        // Set whether or not any set is visible.
        cutscenes = CutsceneKeys.key();
    }

    /** Whether the menu key was registered. */
    public static boolean hasMenu() {
        return menu != null;
    }

    /** The key bound to {@code skill}, or null if none was registered for it. */
    public static KeyMapping of(Skill skill) {
        return KEYS.get(skill);
    }

    public static String label(Skill skill) {
        return label(of(skill));
    }

    /**
     * A short form of a key's name: empty when unbound, the name itself up to
     * three characters, the first three letters of a single word, or else the
     * initials of its words (numbers kept whole), at most four.
     */
    public static String label(KeyMapping key) {
        if (key.isUnbound()) return "";
        // Splitting on spaces; an empty name fails at substring below only if longer than 3, so
        // short names return as they are.
        String name = name(key).getString();
        if (name.length() <= 3) return name;
        String[] words = name.split(" ");
        if (words.length == 1) return name.substring(0, 3);
        StringBuilder started = new StringBuilder();
        for (String word : words) if (!word.isEmpty()) {
            started.append(Character.isDigit(word.charAt(0)) ? word : word.substring(0, 1));
        }
        // Digits keep the whole word, so "Numpad 10" gives "N10".
        return started.length() <= 4 ? started.toString() : started.substring(0, 4);
    }

    /**
     * What a key reads as: "?" for none, a single-character keyboard key as
     * that character in upper case, otherwise its translated name.
     */
    public static Component name(KeyMapping key) {
        if (key == null) return Component.literal("?");
        String saved = key.saveString();
        String prefix = "key.keyboard.";
        // Only single characters after the prefix, as "key.keyboard.r", read as a capital letter.
        if (saved.startsWith(prefix) && saved.length() == prefix.length() + 1) {
            return Component.literal(saved.substring(prefix.length()).toUpperCase(Locale.ROOT));
        }
        return key.getTranslatedKeyMessage();
    }

    /** Binds {@code skill}'s key to {@code key} and saves the options. */
    public static void rebind(Skill skill, InputConstants.Key key) {
        // Fails when the skill had no key registered, as in a hidden set.
        KEYS.get(skill).setKey(key);
        // Rebuilds the key lookup so the new binding takes effect at once.
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    /**
     * Every other mapping on the same key as {@code skill}'s: keys that belong
     * to no skill, and keys of skills in the same set.
     */
    public static List<KeyMapping> clashes(Skill skill) {
        KeyMapping mine = of(skill);
        List<KeyMapping> out = new ArrayList<>();
        // Also fails when the skill has no registered key.
        if (mine.isUnbound()) return out; // an unbound key matches no press
        SkillSet set = SkillSet.of(skill);
        for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
            if (other == mine || !other.same(mine)) continue;
            Skill owner = SKILLS.get(other);
            // Skills of other sets are not counted as clashes.
            if (owner == null || SkillSet.of(owner) == set) {
                out.add(other);
            }
        }
        return out;
    }
}
