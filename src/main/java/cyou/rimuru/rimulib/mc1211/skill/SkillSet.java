package cyou.rimuru.rimulib.mc1211.skill;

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

/** A named group of skills; its id's namespace and path prefix art and translation keys. */
public final class SkillSet {
    /**
     * all() hands out a live read-only view, so sets registered later show up in it.
     */
    private static final List<SkillSet> SETS = new ArrayList<>();
    // Skills numbered per namespace, in registration order.
    private static final Map<String, List<Skill>> BY_NAMESPACE = new HashMap<>();
    /**
     * Identity maps: a skill instance is owned and numbered once, even if another instance equals
     * it.
     */
    private static final Map<Skill, SkillSet> OWNER = new IdentityHashMap<>();
    private static final Map<Skill, Integer> INDEX = new IdentityHashMap<>();
    private static final Map<String, List<Consumer<SkillSet>>> WATCHERS = new HashMap<>();

    /** Receives the casting player, the spell, and the confirmed tuning. */
    @FunctionalInterface
    public interface Caster<S extends Skill> {
        boolean cast(ServerPlayer player, S skill, Tuning tuning);
    }

    /** Vetoes or edits a cast on its way to the caster, null blocks it. */
    @FunctionalInterface
    public interface Gate {
        Tuning check(ServerPlayer player, Skill skill, Tuning tuning);
    }

    public final ResourceLocation id;
    public final int accent;
    public final List<Skill> skills;
    /** Set registered with registerHidden; its own caster refuses every cast. */
    public final boolean hidden;
    private final Caster<Skill> caster;
    private final List<Skill> rows;
    // Casters of skills added through extend.
    private final Map<Skill, Caster<Skill>> added = new IdentityHashMap<>();
    private final List<Gate> gates = new ArrayList<>();

    private SkillSet(ResourceLocation id, int accent, List<Skill> skills, Caster<Skill> caster, boolean hidden) {
        this.id = id;
        this.accent = accent;
        // rows is a private copy so extend can append to it; skills is a read-only view of rows,
        // so callers see extended skills too.
        this.rows = new ArrayList<>(skills);
        this.skills = Collections.unmodifiableList(rows);
        this.caster = caster;
        this.hidden = hidden;
    }

    /** A named skill set whose skills are cast by caster. */
    public static <S extends Skill> SkillSet register(
        ResourceLocation id,
        int accent,
        S[] skills,
        Caster<S> caster
    ) {
        // Skills added later by extend never reach this caster; cast() sends them to their own.
        return add(new SkillSet(id, accent, List.of(skills), (p, s, t) -> caster.cast(p, (S) s, t), false));
    }

    /** A hidden set whose caster refuses every cast. */
    public static SkillSet registerHidden(ResourceLocation id, int accent, Skill[] skills) {
        return add(new SkillSet(id, accent, List.of(skills), (p, s, t) -> false, true));
    }

    private static synchronized SkillSet add(SkillSet set) {
        // Numbering runs across all sets of a namespace. For example, sets of 3 and then 2 skills
        // get indices 0 to 2 and 3 to 4.
        List<Skill> numbered = BY_NAMESPACE.computeIfAbsent(set.id.getNamespace(), k -> new ArrayList<>());
        for (Skill skill : set.skills) {
            // A skill may belong to one set only.
            if (OWNER.putIfAbsent(skill, set) != null)
                throw new IllegalStateException("Skill " + skill.id() + " already belongs to a set");
            INDEX.put(skill, numbered.size());
            numbered.add(skill);
        }
        SETS.add(set);
        // Notify the watchers of this namespace.
        for (Consumer<SkillSet> watcher : List.copyOf(WATCHERS.getOrDefault(set.id.getNamespace(), List.of())))
            watcher.accept(set);
        return set;
    }

    /** Fires for every existing and future set in the namespace. */
    public static synchronized void whenRegistered(String namespace, Consumer<SkillSet> watcher) {
        // The watcher is stored before replay, and replay walks a copy, so a set registered from
        // inside the watcher reaches it once, through add.
        WATCHERS.computeIfAbsent(namespace, k -> new ArrayList<>()).add(watcher);
        for (SkillSet set : List.copyOf(SETS))
            if (set.id.getNamespace().equals(namespace)) watcher.accept(set);
    }

    /** Adds skills to this set, numbered in its namespace and cast by own
     * after this set's gates. */
    public <S extends Skill> void extend(S[] more, Caster<S> own) {
        // Extended skills get numbers and an owner, but no watcher is notified for them.
        synchronized (SkillSet.class) {
            List<Skill> numbered = BY_NAMESPACE.computeIfAbsent(id.getNamespace(), k -> new ArrayList<>());
            for (S skill : more) {
                if (OWNER.putIfAbsent(skill, this) != null)
                    throw new IllegalStateException("Skill " + skill.id() + " already belongs to a set");
                INDEX.put(skill, numbered.size());
                numbered.add(skill);
                rows.add(skill);
                // This per-skill caster overrides the set's caster, even in a hidden set; gates
                // still run first.
                added.put(skill, (p, s, t) -> own.cast(p, (S) s, t));
            }
        }
    }

    /** Append a gate. The chain runs in registration order and stops at null. */
    public void gate(Gate gate) {
        gates.add(gate);
    }

    /** Every registered set, in registration order. */
    public static List<SkillSet> all() {
        return Collections.unmodifiableList(SETS);
    }

    /** Every set a mod registered, hidden ones included. */
    public static synchronized List<SkillSet> all(String namespace) {
        List<SkillSet> out = new ArrayList<>();
        for (SkillSet set : SETS)
            if (set.id.getNamespace().equals(namespace)) out.add(set);
        return out;
    }

    /** Number of skills numbered in this namespace. */
    public static int skillCount(String namespace) {
        List<Skill> numbered = BY_NAMESPACE.get(namespace);
        return numbered == null ? 0 : numbered.size();
    }

    /** Resolve a skill index in its namespace, null out of range. */
    public static Skill byIndex(String namespace, int index) {
        List<Skill> numbered = BY_NAMESPACE.get(namespace);
        return numbered != null && index >= 0 && index < numbered.size() ? numbered.get(index) : null;
    }

    public static int indexOf(Skill skill) {
        // Throws NullPointerException for a skill never registered, because the null Integer is
        // unboxed.
        return INDEX.get(skill);
    }

    public static SkillSet of(Skill skill) {
        // Null for a skill never registered.
        return OWNER.get(skill);
    }

    public String namespace() {
        return id.getNamespace();
    }

    public boolean cast(ServerPlayer player, Skill skill, Tuning tuning) {
        Tuning used = tuning;
        for (Gate gate : gates) {
            // Each gate sees the tuning returned by the gate before it.
            used = gate.check(player, skill, used);
            // A gate returning null blocks the cast.
            if (used == null) return false;
        }
        Caster<Skill> own = added.get(skill);
        return (own == null ? caster : own).cast(player, skill, used);
    }

    /** The skill's texture, <namespace>:skill/<setPath>/<skillId>. */
    public ResourceLocation art(Skill skill) {
        // For example, set mymod:fire and skill bolt give mymod:skill/fire/bolt.
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "skill/" + id.getPath() + "/" + skill.id());
    }

    /** The skill's bind-key translation, key.<namespace>.<setPath>.<skillId>. */
    public String keyName(Skill skill) {
        return "key." + id.getNamespace() + "." + id.getPath() + "." + skill.id();
    }

    /** The skill's description, skill.<namespace>.<setPath>.<skillId>.desc. */
    public Component description(Skill skill) {
        return Component.translatable("skill." + id.getNamespace() + "." + id.getPath() + "." + skill.id() + ".desc");
    }
}
