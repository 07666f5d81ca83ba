package cyou.rimuru.rimulib.client.magic;

import cyou.rimuru.rimulib.RimuConfig;
import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.math.Recolor;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;

import java.util.HashMap;
import java.util.Map;

/**
 * the skill color picker's model: each {@link Skill#colorPicker() opted-in} skill's picked tint, stored in a
 * properties file per namespace. a skill without a stored line uses its authored {@link Skill#color()}; an
 * unparseable line counts as no line.
 */
public final class SkillColors {

    /** the picker's quick picks (packed rgb). */
    public static final int[] PRESETS = {
            0xFF3348, 0xFF7A2A, 0xF4B63F, 0x3DDC6A, 0x2FE0FF, 0x2F86FF, 0x8A5CFF, 0xFF5CC8, 0xF2F4FF,
    };

    /**
     * only picks that differ from the authored color are held; absence means the authored color.
     */
    private static final Map<Skill, Integer> PICKED = new HashMap<>();
    /**
     * namespaces already read; a namespace is marked before its file is read, so a missing file is
     * not retried.
     */
    private static final Map<String, Boolean> LOADED = new HashMap<>();

    private SkillColors() {}

    /** the tint: player pick, else the authored color, white for no skill. */
    public static int of(Skill skill) {
        if (skill == null) {
            return 0xFFFFFF;
        }
        if (!skill.colorPicker()) {
            // skills that have not opted in ignore any stored pick and never load the file.
            return skill.color() & 0xFFFFFF;
        }
        load(skill);
        Integer picked = PICKED.get(skill);
        return picked == null ? skill.color() & 0xFFFFFF : picked;
    }

    /** whether a player pick differs from the authored color. */
    public static boolean picked(Skill skill) {
        // since equal picks are never stored, this is true exactly when an opted-in skill has a
        // stored pick.
        return of(skill) != (skill.color() & 0xFFFFFF);
    }

    /** the art recolor from the authored color to {@link #of}. */
    public static Recolor recolor(Skill skill) {
        return Recolor.of(skill.color(), of(skill));
    }

    /** sets the pick and saves it (a color equal to the authored one removes the line). */
    public static void set(Skill skill, int rgb) {
        if (skill == null || !skill.colorPicker()) {
            return;
        }
        load(skill);
        // drops any alpha byte so the comparison with the masked authored color holds.
        rgb &= 0xFFFFFF;
        if (rgb == (skill.color() & 0xFFFFFF)) {
            PICKED.remove(skill);
        } else {
            PICKED.put(skill, rgb);
        }
        RimuConfig file = file(namespace(skill));
        if (PICKED.containsKey(skill)) {
            file.set(key(skill), Recolor.hex(rgb));
        } else {
            file.remove(key(skill));
        }
        // every change is saved at once.
        file.save();
    }

    /** back to the authored color. */
    public static void reset(Skill skill) {
        set(skill, skill.color());
    }

    private static void load(Skill skill) {
        String namespace = namespace(skill);
        // putIfAbsent returns null only on the first call for a namespace.
        if (LOADED.putIfAbsent(namespace, true) != null) {
            return;
        }
        RimuConfig file = file(namespace);
        if (!file.exists()) {
            return;
        }
        for (SkillSet set : SkillSet.all(namespace)) {
            for (Skill s : set.skills) {
                // a negative parse result is treated as no line.
                int rgb = Recolor.parse(file.getString(key(s), null));
                // lines for skills that have not opted in, or equal to the authored color, are not
                // kept.
                if (rgb >= 0 && s.colorPicker() && rgb != (s.color() & 0xFFFFFF)) {
                    PICKED.put(s, rgb);
                }
            }
        }
    }

    private static String namespace(Skill skill) {
        return SkillSet.of(skill).namespace();
    }

    private static String key(Skill skill) {
        // a set path "fire" and skill id "bolt" give "fire.bolt.color".
        return SkillSet.of(skill).id.getPath() + "." + skill.id() + ".color";
    }

    /** {@code <namespace>_skills.properties}, owned by the mod of that namespace, else by rimulib itself. */
    private static RimuConfig file(String namespace) {
        // a namespace with no registered mod stores its file under rimulib.
        RimuMod mod = Rimulib.mod(namespace).orElse(Rimulib.self());
        return mod.properties(namespace + "_skills.properties");
    }
}
