package cyou.rimuru.rimulib.client.magic;

import cyou.rimuru.rimulib.RimuSounds;
import cyou.rimuru.rimulib.math.Recolor;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;
import cyou.rimuru.rimulib.skill.Tuning;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * the client-side skill state: which skill of each set is selected, what is left to recharge, the full recharge
 * of each skill, and which skills are currently locked (with the reason).
 */
public final class ClientSkills {

    /**
     * selections are keyed by set identity, so two distinct set objects never share a pick even if
     * they compare equal.
     */
    private static final Map<SkillSet, Skill> SELECTED = new IdentityHashMap<>();
    /**
     * remaining ticks per namespace, indexed by SkillSet.indexOf; tick decrements these arrays in
     * place.
     */
    private static final Map<String, int[]> REMAINING = new HashMap<>();
    /**
     * full recharge per namespace, same indexing as REMAINING; apply keeps every entry at least 1.
     */
    private static final Map<String, int[]> TOTAL = new HashMap<>();
    private static final Map<String, Component[]> LOCKS = new HashMap<>();

    /**
     * starts at the cap, so nothing counts as freshly selected before the first select; the cap is
     * 2^30 - 1.
     */
    private static int sinceSelect = 1073741823;

    private ClientSkills() {}

    /** the selected skill of this set (its first skill before any selection). */
    public static Skill selected(SkillSet set) {
        // the default is evaluated on every call, so the set must hold at least one skill.
        return SELECTED.getOrDefault(set, set.skills.getFirst());
    }

    /** the skill the player has chosen in this set, {@code null} when nothing was chosen yet. */
    public static Skill chosen(SkillSet set) {
        return SELECTED.get(set);
    }

    /** selects {@code skill} in its set, plays the select sound and shows its title in the overlay. */
    public static void select(Skill skill) {
        SkillSet set = SkillSet.of(skill);
        SELECTED.put(set, skill);
        sinceSelect = 0;
        Player player = Minecraft.getInstance().player;
        if (player != null) {
            player.level().playLocalSound(player.getX(), player.getY(), player.getZ(),
                    RimuSounds.STAFF_SELECT, SoundSource.PLAYERS, 0.8F, 0.9F + set.skills.indexOf(skill) * 0.05F, false);
            player.sendOverlayMessage(Component.literal("✦ " + skill.title()).withColor(SkillColors.of(skill)));
        }
    }

    /** the skill's picked color, or its authored color when the player has not picked one (packed rgb). */
    public static int color(Skill skill) {
        return SkillColors.of(skill);
    }

    /** the art recolor matching {@link #color}. */
    public static Recolor recolor(Skill skill) {
        return SkillColors.recolor(skill);
    }

    /** the skill after the selected one, wrapping around to the first. */
    public static Skill next(SkillSet set) {
        // with skills [a, b, c] and c selected, (2 + 1) % 3 = 0 gives a.
        return set.skills.get((set.skills.indexOf(selected(set)) + 1) % set.skills.size());
    }

    /** ticks left until this skill may be cast (0 when nothing was synced for it). */
    public static int remaining(Skill skill) {
        SkillSet set = SkillSet.of(skill);
        if (set == null) {
            return 0;
        }
        int[] left = REMAINING.get(set.namespace());
        int slot = SkillSet.indexOf(skill);
        // a slot past the synced array counts as ready instead of throwing.
        return left == null || slot >= left.length ? 0 : left[slot];
    }

    /**
     * the recharge shade: the share of the recharge still left (1 right after casting, at most 1), 0 when castable.
     */
    public static float recharging(Skill skill) {
        int left = remaining(skill);
        // 30 left of a 60 total gives 0.5; the min caps it at 1 when the remaining exceeds the
        // total.
        return left <= 0 ? 0 : Math.min(1, (float) left / rechargeTicks(skill));
    }

    /** the full recharge the shade drains from: the synced total, the authored cooldown before the first sync. */
    public static int rechargeTicks(Skill skill) {
        SkillSet set = SkillSet.of(skill);
        int[] total = set == null ? null : TOTAL.get(set.namespace());
        int slot = set == null ? -1 : SkillSet.indexOf(skill);
        // also covers skills without a set and slots past the synced array.
        return total == null || slot < 0 || slot >= total.length ? skill.cooldown() : total[slot];
    }

    /** the synced lock reason, or null when {@code skill} is not locked. */
    public static Component lockReason(Skill skill) {
        SkillSet set = SkillSet.of(skill);
        Component[] locks = set == null ? null : LOCKS.get(set.namespace());
        int slot = set == null ? -1 : SkillSet.indexOf(skill);
        // a null entry in the synced array means that skill is unlocked.
        return locks == null || slot < 0 || slot >= locks.length ? null : locks[slot];
    }

    /** true while this skill has a lock reason (see {@link #lockReason}). */
    public static boolean locked(Skill skill) {
        return lockReason(skill) != null;
    }

    /** ticks since the last select (saturates high). */
    public static int sinceSelect() {
        return sinceSelect;
    }

    /** stores the synced recharges of a namespace; every total is at least 1. */
    public static void apply(String namespace, int[] remaining, int[] total) {
        // cloned because tick drains this array in place, which must not touch the caller's array.
        int[] left = remaining.clone();
        int[] full = new int[left.length];
        for (int i = 0; i < full.length; i++) {
            // totals are padded or cut to the length of remaining, so remaining {5, 0, 0} with
            // total {40} stores {40, 1, 1}.
            full[i] = Math.max(1, i < total.length ? total[i] : 1);
        }
        REMAINING.put(namespace, left);
        TOTAL.put(namespace, full);
    }

    /** stores the synced lock reasons of a namespace, replacing the previous ones. */
    public static void applyLocks(String namespace, Component[] reasons) {
        // cloned so later writes to the caller's array do not change the stored locks.
        LOCKS.put(namespace, reasons.clone());
    }

    /** ticks; drains the recharges. */
    public static void tick() {
        for (int[] left : REMAINING.values()) {
            for (int i = 0; i < left.length; i++) {
                if (left[i] > 0) {
                    left[i]--;
                }
            }
        }
        // stops at the cap so the counter never overflows.
        if (sinceSelect < 1073741823) {
            sinceSelect++;
        }
    }

    /** drops all selections, recharges, locks and tuning limits. */
    public static void clear() {
        SELECTED.clear();
        REMAINING.clear();
        TOTAL.clear();
        LOCKS.clear();
        Tuning.clearLimits();
    }
}
