package cyou.rimuru.rimulib.mc1201.client.magic;

import cyou.rimuru.rimulib.mc1201.skill.SkillSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

/// A mod's registration with the white space: its order, its flags, an optional block rule
/// and an optional title credit, keyed by namespace.
public final class WhiteSpaceSource {

	/**
	 * A list searched linearly, guarded by its own monitor; of(), all() and forNamespace() all
	 * lock it.
	 */
	private static final List<WhiteSpaceSource> SOURCES = new ArrayList<>();
	/**
	 * Keyed by identity, so only the same SkillSet instance finds its opener. Like SOURCES,
	 * guarded by its own monitor.
	 */
	private static final Map<SkillSet, Consumer<ItemStack>> OWN_SCREENS = new IdentityHashMap<>();

	final String namespace;

	int order;

	boolean films = true;

	boolean everyone;

	boolean legacy;

	BooleanSupplier blocked = () -> false;

	String notice;
	String handle;

	private WhiteSpaceSource(String namespace) {
		this.namespace = namespace;
	}

	/// the source for a namespace — the same namespace again returns the same source, created
	/// on first use
	public static WhiteSpaceSource of(String namespace) {
		// Find-or-create runs under one lock, so two threads asking for the same namespace share
		// one source.
		synchronized (SOURCES) {
			Iterator<WhiteSpaceSource> iterator = SOURCES.iterator();
			while (iterator.hasNext()) {
				WhiteSpaceSource source = iterator.next();
				if (source.namespace.equals(namespace)) {
					return source;
				}
			}
			WhiteSpaceSource created = new WhiteSpaceSource(namespace);
			SOURCES.add(created);
			return created;
		}
	}

	/// this source's place among the sources — greater comes first
	public WhiteSpaceSource order(int order) {
		this.order = order;
		return this;
	}

	public WhiteSpaceSource films(boolean films) {
		this.films = films;
		return this;
	}

	public WhiteSpaceSource everyone(boolean everyone) {
		this.everyone = everyone;
		return this;
	}

	public WhiteSpaceSource legacy(boolean legacy) {
		this.legacy = legacy;
		return this;
	}

	/// a rule that, while true, marks this source as blocked
	public WhiteSpaceSource blocked(BooleanSupplier blocked) {
		this.blocked = blocked;
		return this;
	}

	/// the title-screen credit
	public WhiteSpaceSource credit(String notice, String handle) {
		this.notice = notice;
		this.handle = handle;
		return this;
	}

	/// registers a skill set's own screen opener
	public static void ownScreen(SkillSet set, Consumer<ItemStack> open) {
		synchronized (OWN_SCREENS) {
			OWN_SCREENS.put(set, open);
		}
	}

	static Consumer<ItemStack> ownScreen(SkillSet set) {
		synchronized (OWN_SCREENS) {
			return OWN_SCREENS.get(set);
		}
	}

	// a snapshot of every source, highest order first
	static List<WhiteSpaceSource> all() {
		synchronized (SOURCES) {
			List<WhiteSpaceSource> sorted = new ArrayList<>(SOURCES);
			// Negating the order puts the highest first; equal orders keep registration order, as
			// List.sort is stable.
			sorted.sort(Comparator.comparingInt((WhiteSpaceSource s) -> -s.order));
			return sorted;
		}
	}

	/// the source registered for a namespace, or `null`
	static WhiteSpaceSource forNamespace(String namespace) {
		synchronized (SOURCES) {
			Iterator<WhiteSpaceSource> iterator = SOURCES.iterator();
			while (iterator.hasNext()) {
				WhiteSpaceSource source = iterator.next();
				if (source.namespace.equals(namespace)) {
					return source;
				}
			}
			return null;
		}
	}

	/// true once any source's block rule holds
	static boolean anyBlocked() {
		// Works on a snapshot, so a block rule can register sources without disturbing this loop.
		for (WhiteSpaceSource source : all()) {
			if (source.blocked.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/// the first source, highest order first, that carries a credit, or `null`
	static WhiteSpaceSource credited() {
		for (WhiteSpaceSource source : all()) {
			// Only the notice decides whether a source counts as credited; the handle may still be
			// null.
			if (source.notice != null) {
				return source;
			}
		}
		return null;
	}

	/// the only source's namespace when exactly one is registered, otherwise `null`
	static String titleNamespace() {
		List<WhiteSpaceSource> all = all();
		return all.size() == 1 ? all.get(0).namespace : null;
	}
}
