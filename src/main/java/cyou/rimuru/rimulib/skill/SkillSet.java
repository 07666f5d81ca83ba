package cyou.rimuru.rimulib.skill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * One mod's ordered skill roster, registered whole. Every skill is numbered
 * by its registration position within its namespace; another mod's skills
 * are invisible to it.
 */
public final class SkillSet {
	private static final List<SkillSet> SETS = new ArrayList<>();
	private static final Map<String, List<Skill>> BY_NAMESPACE = new HashMap<>();
	/**
	 * Identity maps key skills by instance, so equal but distinct skill objects count as separate
	 * skills.
	 */
	private static final Map<Skill, SkillSet> OWNER = new IdentityHashMap<>();
	private static final Map<Skill, Integer> INDEX = new IdentityHashMap<>();
	private static final Map<String, List<Consumer<SkillSet>>> WATCHERS = new HashMap<>();

	public final Identifier id;
	public final int accent;
	public final List<Skill> skills;
	/** True for sets registered through {@link #registerHidden}. */
	public final boolean hidden;

	private final Caster<Skill> caster;
	/** The set's skills in slot order, including later extensions. */
	private final List<Skill> rows;
	/** Per-skill casters for {@link #extend} skills; the set's own caster
	 *  covers the rest. */
	private final Map<Skill, Caster<Skill>> added = new IdentityHashMap<>();
	private final List<Gate> gates = new ArrayList<>();

	private SkillSet(Identifier id, int accent, List<Skill> skills, Caster<Skill> caster, boolean hidden) {
		this.id = id;
		this.accent = accent;
		this.rows = new ArrayList<>(skills);
		this.skills = Collections.unmodifiableList(rows);
		this.caster = caster;
		this.hidden = hidden;
	}

	/** Registers the mod's whole roster; array order is slot order. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static <S extends Skill> SkillSet register(Identifier id, int accent, S[] skills, Caster<S> caster) {
		// The raw cast lets a Caster<S> stand as a Caster<Skill>. A skill that is not an S fails
		// with ClassCastException inside the caster.
		return add(new SkillSet(id, accent, List.of(skills),
				(player, skill, tuning) -> ((Caster) caster).cast(player, skill, tuning), false));
	}

	/** Registers a hidden set whose caster never casts. */
	public static SkillSet registerHidden(Identifier id, int accent, Skill[] skills) {
		return add(new SkillSet(id, accent, List.of(skills), (player, skill, tuning) -> false, true));
	}

	private static synchronized SkillSet add(SkillSet set) {
		List<Skill> numbered = BY_NAMESPACE.computeIfAbsent(set.id.getNamespace(), k -> new ArrayList<>());
		for (Skill skill : set.skills) {
			// A skill instance belongs to one set only. On a duplicate, the exception leaves
			// earlier skills of the same array owned and numbered, and the set never reaches SETS
			// or the watchers.
			if (OWNER.putIfAbsent(skill, set) != null) {
				throw new IllegalStateException("Skill " + skill.id() + " already belongs to a set");
			}
			// Numbering is namespace-wide. If one set registers 3 skills, the next set in the same
			// namespace starts at index 3. Extensions continue the same count, so a set's rows
			// need not hold consecutive indices.
			INDEX.put(skill, numbered.size());
			numbered.add(skill);
		}
		SETS.add(set);
		// Watchers run while the class lock is held. They iterate a snapshot, so a watcher may add
		// watchers.
		for (Consumer<SkillSet> watcher : List.copyOf(WATCHERS.getOrDefault(set.id.getNamespace(), List.of()))) {
			watcher.accept(set);
		}
		return set;
	}

	/** Runs when a set of {@code namespace} registers — immediately for sets
	 *  already registered — so callers need not assume an init order. */
	public static synchronized void whenRegistered(String namespace, Consumer<SkillSet> watcher) {
		WATCHERS.computeIfAbsent(namespace, k -> new ArrayList<>()).add(watcher);
		// The watcher is added before the replay, and the snapshot lets it register sets of its
		// own. Those sets reach it through add, since the lock is reentrant.
		for (SkillSet set : List.copyOf(SETS)) {
			if (set.id.getNamespace().equals(namespace)) {
				watcher.accept(set);
			}
		}
	}

	/** Appends more skills behind the set's own, each cast by {@code own}. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public <S extends Skill> void extend(S[] more, Caster<S> own) {
		synchronized (SkillSet.class) {
			List<Skill> numbered = BY_NAMESPACE.computeIfAbsent(id.getNamespace(), k -> new ArrayList<>());
			for (S skill : more) {
				if (OWNER.putIfAbsent(skill, this) != null) {
					throw new IllegalStateException("Skill " + skill.id() + " already belongs to a set");
				}
				INDEX.put(skill, numbered.size());
				numbered.add(skill);
				rows.add(skill);
				added.put(skill, (player, cast, tuning) -> ((Caster) own).cast(player, cast, tuning));
			}
		}
	}

	/** Appends a pipeline stage: runs after every earlier gate. A stage
	 *  returns null to swallow the cast, or the tuning to pass along. */
	public void gate(Gate gate) {
		gates.add(gate);
	}

	public static List<SkillSet> all() {
		// A read-only view of the live list, so later registrations show up in it.
		return Collections.unmodifiableList(SETS);
	}

	/** A mod's sets in registration order. */
	public static synchronized List<SkillSet> all(String namespace) {
		List<SkillSet> out = new ArrayList<>();
		for (SkillSet set : SETS) {
			if (set.id.getNamespace().equals(namespace)) {
				out.add(set);
			}
		}
		return out;
	}

	/** Number of skills registered under a namespace, 0 when none. */
	public static int skillCount(String namespace) {
		List<Skill> numbered = BY_NAMESPACE.get(namespace);
		return numbered == null ? 0 : numbered.size();
	}

	/** The skill at an index, null past the end of what's loaded. */
	public static Skill byIndex(String namespace, int index) {
		List<Skill> numbered = BY_NAMESPACE.get(namespace);
		return numbered == null || index < 0 || index >= numbered.size() ? null : numbered.get(index);
	}

	public static int indexOf(Skill skill) {
		// Only for registered skills: an unknown one yields null, and unboxing that null throws
		// NullPointerException.
		return INDEX.get(skill);
	}

	public static SkillSet of(Skill skill) {
		return OWNER.get(skill);
	}

	public String namespace() {
		return id.getNamespace();
	}

	/** Server side: runs the set's gate pipeline, then casts with the
	 *  resulting tuning. False when a gate swallowed it. */
	public boolean cast(ServerPlayer player, Skill skill, Tuning tuning) {
		Tuning used = tuning;
		for (Gate gate : gates) {
			// Gates run in the order added, and each one sees the tuning the previous one
			// returned.
			used = gate.check(player, skill, used);
			if (used == null) {
				return false;
			}
		}
		// Extensions carry their own caster; declaration skills use the set's.
		Caster<Skill> own = added.get(skill);
		return (own == null ? caster : own).cast(player, skill, used);
	}

	/** The art resource of {@code skill}. */
	public Identifier art(Skill skill) {
		// Example: set ns:fire and skill bolt give ns:skill/fire/bolt, and keyName gives
		// key.ns.fire.bolt.
		return Identifier.fromNamespaceAndPath(id.getNamespace(), "skill/" + id.getPath() + "/" + skill.id());
	}

	/** The translation key a skill's keybind names itself by. */
	public String keyName(Skill skill) {
		return "key." + id.getNamespace() + "." + id.getPath() + "." + skill.id();
	}

	/** The translatable description of a skill. */
	public Component description(Skill skill) {
		return Component.translatable("skill." + id.getNamespace() + "." + id.getPath() + "." + skill.id() + ".desc");
	}

	@FunctionalInterface
	public interface Caster<S extends Skill> {
		/** Runs the cast; false when it did not cast. */
		boolean cast(ServerPlayer player, S skill, Tuning tuning);
	}

	/** One pipeline stage: sees each cast's tuning, may replace it, may
	 *  swallow the cast by returning null. */
	@FunctionalInterface
	public interface Gate {
		Tuning check(ServerPlayer player, Skill skill, Tuning tuning);
	}
}
