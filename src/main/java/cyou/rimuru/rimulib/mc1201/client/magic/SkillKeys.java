package cyou.rimuru.rimulib.mc1201.client.magic;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.mc1201.client.CutsceneKeys;
import cyou.rimuru.rimulib.mc1201.client.platform.ClientPlatform;
import cyou.rimuru.rimulib.mc1201.skill.Skill;
import cyou.rimuru.rimulib.mc1201.skill.SkillSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/// The keys: one mapping per skill of every visible set (unbound unless the
/// skill names a default key), the menu key (H by default), and the shared
/// cutscene-camera key from {@link CutsceneKeys}.
public final class SkillKeys
{
    /** The menu key (H, rebindable). Null when no set is visible. */
    public static KeyMapping menu;
    
    /** The shared cutscene-camera key from {@link CutsceneKeys}. */
    public static KeyMapping cutscenes;
    
    /**
     * Guards against registering mappings twice; checked under the class lock.
     */
    private static boolean registered;
    private static final Map<Skill, KeyMapping> KEYS = new IdentityHashMap<>();
    /**
     * Reverse lookup from mapping to skill, used to tell skill keys from others in clashes.
     */
    private static final Map<KeyMapping, Skill> SKILLS = new IdentityHashMap<>();

    private SkillKeys()
    {
    }

    /**
     * Register: every visible set skill, plus the menu key and the shared
     * cutscene key. Later calls are skipped.
     */
    public static synchronized void register()
    {
        if (registered)
        {
            return;
        }
        registered = true;
        boolean any = false;
        for (SkillSet set : SkillSet.all())
        {
            if (set.hidden)
            {
                continue; // hidden sets get no keys
            }
            any = true;
            String category = "key.category." + set.id.m_135827_() + "." + set.id.m_135815_();
            for (int i = 0; i < set.skills.size(); i++)
            {
                Skill skill = set.skills.get(i);
                // A defaultKey of 0 registers the mapping unbound.
                int key = skill.defaultKey() == 0 ? InputConstants.f_84822_.m_84873_() : skill.defaultKey();
                KeyMapping mapping = ClientPlatform.get().registerKey(
                        new KeyMapping(set.keyName(skill), InputConstants.Type.KEYSYM, key, category));
                KEYS.put(skill, mapping);
                SKILLS.put(mapping, skill);
            }
        }
        // No visible set, no menu.
        if (any)
        {
            menu = ClientPlatform.get().registerKey(new KeyMapping("key.rimulib.skill_menu",
                    InputConstants.Type.KEYSYM, 72, CutsceneKeys.category()));
        }
        // Assigned even when there is no menu.
        cutscenes = CutsceneKeys.key();
    }

    /**
     * Whether the menu key exists (some set is visible to navigate).
     *
     * @return boolean
     */
    public static boolean hasMenu()
    {
        return menu != null;
    }

    /**
     * The mapping registered for {@code skill}.
     *
     * @param skill skill
     * @return the result
     */
    public static KeyMapping of(Skill skill)
    {
        return KEYS.get(skill);
    }

    /**
     * What a skill's key gets called on the readout: empty when unbound,
     * the whole name when it is at most 3 characters, otherwise the first
     * 3 characters of a single word or the initials of several words
     * (words starting with a digit kept whole), at most 4 characters.
     *
     * @param skill skill
     * @return string
     */
    public static String label(Skill skill)
    {
        return label(of(skill));
    }

    /**
     * Label.
     *
     * @param key key
     * @return the result
     */
    public static String label(KeyMapping key)
    {
        // Unbound keys get an empty label.
        if (key.m_90862_()) return "";
        String name = name(key).getString();
        if (name.length() <= 3) return name;
        String[] words = name.split(" ");
        // A single long word is cut to its first three characters, e.g. "Space" becomes "Spa".
        if (words.length == 1) return name.substring(0, 3);
        StringBuilder abbr = new StringBuilder();
        for (String w : words)
        {
            if (!w.isEmpty())
            {
                // Words starting with a digit stay whole, so "Keypad 1" abbreviates to "K1".
                abbr.append(Character.isDigit(w.charAt(0)) ? w : w.substring(0, 1));
            }
        }
        // Cut to four characters.
        return abbr.length() <= 4 ? abbr.toString() : abbr.substring(0, 4);
    }

    /**
     * The key's name: single-character keyboard keys show as their
     * upper-cased character, everything else keeps the stock translated
     * name; "?" for no mapping.
     *
     * @param key key
     * @return name
     */
    public static Component name(KeyMapping key)
    {
        if (key == null) return Component.m_237113_("?");
        String separator = "key.keyboard.";
        String token = key.m_90865_(); // getSavedKey(): the bound constant's name, e.g. "key.keyboard.q"
        // Only one-character keyboard tokens are upper-cased; longer ones use the translated name.
        if (token.startsWith(separator) && token.length() == separator.length() + 1)
        {
            return Component.m_237113_(token.substring(separator.length()).toUpperCase(Locale.ROOT));
        }
        return key.m_90863_();
    }

    /**
     * Rebind.
     *
     * @param skill skill
     * @param to to
     */
    public static void rebind(Skill skill, InputConstants.Key to)
    {
        // Requires a skill registered by register; an unknown one has no mapping.
        KEYS.get(skill).m_90848_(to);
        // Rebuilds the key lookup so the new binding takes effect.
        KeyMapping.m_90854_();
        // Saves options so the binding persists.
        Minecraft.m_91087_().f_91066_.m_92169_();
    }

    /**
     * Clashing bindings: other registered keys bound to the same key.
     * Non-skill keys and keys of skills in the same set clash; skills of
     * other sets do not.
     *
     * @param skill skill
     * @return list
     */
    public static List<KeyMapping> clashes(Skill skill)
    {
        KeyMapping mine = of(skill);
        List<KeyMapping> clashes = new ArrayList<>();
        if (mine.m_90862_())
        {
            return clashes; // unbound keys clash with nothing
        }
        SkillSet set = SkillSet.of(skill);
        for (KeyMapping other : Minecraft.m_91087_().f_91066_.f_92059_)
        {
            if (other == mine || !other.m_90850_(mine))
            {
                continue;
            }
            Skill owner = SKILLS.get(other);
            // Skill keys of other sets are skipped since at most one set's keys are expected
            // active.
            if (owner == null || SkillSet.of(owner) == set)
            {
                clashes.add(other);
            }
        }
        return clashes;
    }
}
