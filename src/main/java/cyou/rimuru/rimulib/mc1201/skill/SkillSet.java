/*
 * Groups skills into registered sets and keeps static lookups across them: which set owns each
 * skill, and a numbering per namespace that runs across all of that namespace's sets in
 * registration order. register and registerHidden build a set that add records; extend appends
 * skills with their own caster to an existing set and to the numbering. whenRegistered callbacks
 * fire for sets of a namespace whether those sets came before or after. cast passes a Tuning
 * through the set's gates in order before handing it to a caster.
 */
package cyou.rimuru.rimulib.mc1201.skill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SkillSet {

    /**
     * Every set, in registration order.
     */
    private static final List<SkillSet> SETS = new ArrayList<>();
    /**
     * Per namespace, the skills of all its sets in the order added; a skill's position here is its
     * INDEX value.
     */
    private static final Map<String, List<Skill>> BY_NAMESPACE = new HashMap<>();
    /**
     * Keyed by identity, so two equal but distinct skill objects count as separate skills.
     */
    private static final Map<Skill, SkillSet> OWNER = new IdentityHashMap<>();
    private static final Map<Skill, Integer> INDEX = new IdentityHashMap<>();
    /**
     * Callbacks per namespace, run for each set added under it.
     */
    private static final Map<String, List<Consumer<SkillSet>>> WATCHERS = new HashMap<>();

    @FunctionalInterface
    public interface Caster<S extends Skill> {
        boolean cast(ServerPlayer player, S skill, Tuning tuning);
    }

    @FunctionalInterface
    public interface Gate {
        Tuning check(ServerPlayer player, Skill skill, Tuning tuning);
    }

    public final ResourceLocation id;
    public final int accent;
    public final List<Skill> skills;
    public final boolean hidden;
    private final Caster<Skill> caster;
    private final List<Skill> rows;
    /**
     * Casters for skills added through extend; cast prefers these over the set's own caster.
     */
    private final Map<Skill, Caster<Skill>> added = new IdentityHashMap<>();
    /**
     * Run in order by cast, each receiving the Tuning the previous one returned.
     */
    private final List<Gate> gates = new ArrayList<>();

    private SkillSet(ResourceLocation id, int accent, List<Skill> skills,
                     Caster<Skill> caster, boolean hidden) {
        this.id = id;
        this.accent = accent;
        // rows is the growable list that extend adds to; skills is a read-only view of it, so it
        // shows extended skills too.
        this.rows = new ArrayList<>(skills);
        this.skills = Collections.unmodifiableList(rows);
        this.caster = caster;
        this.hidden = hidden;
    }

    public static <S extends Skill> SkillSet register(ResourceLocation id, int accent,
                                                      S[] skills, Caster<S> caster) {
        // The wrapper adapts the Caster<S> to Caster<Skill>, so every set stores one caster type.
        return add(new SkillSet(id, accent, java.util.List.of(skills),
                (player, skill, tuning) -> ((Caster) caster).cast(player, skill, tuning), false));
    }

    public static SkillSet registerHidden(ResourceLocation id, int accent, Skill[] skills) {
        // Hidden sets still take part in ownership and numbering, but their caster always returns
        // false.
        return add(new SkillSet(id, accent, java.util.List.of(skills), (player, skill, tuning) -> false, true));
    }

    private static synchronized SkillSet add(SkillSet set) {
        List<Skill> numbered = BY_NAMESPACE.computeIfAbsent(set.id.m_135827_(), k -> new ArrayList<>());
        for (Skill skill : set.skills) {
            // On a skill that already has a set, the exception leaves the skills earlier in the
            // array owned and numbered, and the set is neither added to SETS nor announced.
            if (OWNER.putIfAbsent(skill, set) != null) {
                throw new IllegalStateException("Skill " + skill.id() + " already belongs to a set");
            }
            // The index is the namespace's count before this skill, so a namespace holding 5
            // skills gives the next one index 5.
            INDEX.put(skill, numbered.size());
            numbered.add(skill);
        }
        SETS.add(set);
        // Iterating a copy lets a watcher register further watchers without disturbing this loop.
        for (Consumer<SkillSet> watcher : List.copyOf(WATCHERS.getOrDefault(set.id.m_135827_(), java.util.List.of()))) {
            watcher.accept(set);
        }
        return set;
    }

    /**
     * The watcher is stored first, then run at once for each matching set already present, and
     * later for every set that add records.
     */
    public static synchronized void whenRegistered(String namespace, Consumer<SkillSet> watcher) {
        WATCHERS.computeIfAbsent(namespace, k -> new ArrayList<>()).add(watcher);
        for (SkillSet set : List.copyOf(SETS)) {
            if (set.id.m_135827_().equals(namespace)) watcher.accept(set);
        }
    }

    @SuppressWarnings("unchecked")
    public <S extends Skill> void extend(S[] more, Caster<S> own) {
        synchronized (SkillSet.class) {
            List<Skill> numbered = BY_NAMESPACE.computeIfAbsent(id.m_135827_(), k -> new ArrayList<>());
            for (S skill : more) {
                if (OWNER.putIfAbsent(skill, this) != null) {
                    throw new IllegalStateException("Skill " + skill.id() + " already belongs to a set");
                }
                INDEX.put(skill, numbered.size());
                numbered.add(skill);
                rows.add(skill);
                added.put(skill, (Caster<Skill>) (player, cast, tuning) -> ((Caster) own).cast(player, cast, tuning));
            }
        }
    }

    public void gate(Gate gate) {
        gates.add(gate);
    }

    public static List<SkillSet> all() {
        // A read-only view of the live list, so later registrations show up in it; all(namespace)
        // returns a snapshot copy instead.
        return Collections.unmodifiableList(SETS);
    }

    public static synchronized List<SkillSet> all(String namespace) {
        List<SkillSet> out = new ArrayList<>();
        for (SkillSet set : SETS) {
            if (set.id.m_135827_().equals(namespace)) out.add(set);
        }
        return out;
    }

    public static int skillCount(String namespace) {
        List<Skill> numbered = BY_NAMESPACE.get(namespace);
        return numbered == null ? 0 : numbered.size();
    }

    public static Skill byIndex(String namespace, int index) {
        List<Skill> numbered = BY_NAMESPACE.get(namespace);
        // An unknown namespace or an out-of-range index gives null.
        return numbered == null || index < 0 || index >= numbered.size() ? null : numbered.get(index);
    }

    public static int indexOf(Skill skill) {
        // The skill must be registered: a missing entry unboxes null and throws
        // NullPointerException.
        return INDEX.get(skill);
    }

    public static SkillSet of(Skill skill) {
        return OWNER.get(skill);
    }

    public String namespace() {
        return id.m_135827_();
    }

    public boolean cast(ServerPlayer player, Skill skill, Tuning tuning) {
        Tuning used = tuning;
        // A gate may swap the Tuning seen by later gates and the caster, or return null to refuse,
        // which ends the cast with false.
        for (Gate gate : gates) {
            used = gate.check(player, skill, used);
            if (used == null) return false;
        }
        Caster<Skill> own = added.get(skill);
        return (own == null ? caster : own).cast(player, skill, used);
    }

    public ResourceLocation art(Skill skill) {
        // Art, key and description names combine the id's namespace, its m_135815_ value and
        // skill.id(), so two sets in one namespace that hold skills with the same id stay apart.
        return new ResourceLocation(id.m_135827_(), "skill/" + id.m_135815_() + "/" + skill.id());
    }

    public String keyName(Skill skill) {
        return "key." + id.m_135827_() + "." + id.m_135815_() + "." + skill.id();
    }

    public Component description(Skill skill) {
        return Component.m_237115_("skill." + id.m_135827_() + "." + id.m_135815_() + "." + skill.id() + ".desc");
    }
}
