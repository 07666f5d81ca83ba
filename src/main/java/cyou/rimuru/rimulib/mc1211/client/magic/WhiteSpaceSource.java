package cyou.rimuru.rimulib.mc1211.client.magic;

import cyou.rimuru.rimulib.mc1211.skill.SkillSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A mod that uses {@link WhiteSpace} claims itself here: its order among the
 * sources, whether films are shown, an optional credit notice, a blocking rule,
 * a config page and a feature toggle.
 *
 * <p>One source per namespace; a namespace that never claims one keeps the
 * defaults — order 0, films true, no notice.
 */
public final class WhiteSpaceSource {

    /**
     * Guarded by its own monitor: every lookup, claim and snapshot locks it. It keeps claim order,
     * which breaks ties between equal orders.
     */
    private static final List<WhiteSpaceSource> SOURCES = new ArrayList<>();

    /** Skill set → open action for mods that draw their own screen. */
    private static final Map<SkillSet, Consumer<ItemStack>> OWN_SCREENS = Collections.synchronizedMap(new IdentityHashMap<>());

    final String namespace;
    int order;
    /**
     * A source that never calls films(...) shows films.
     */
    boolean films = true;
    boolean everyone;
    boolean legacy;
    /**
     * By default a source never blocks.
     */
    BooleanSupplier blocked = () -> false;
    String notice;
    String handle;
    ConfigPage config;
    String toggleName;
    String toggleHint;
    BooleanSupplier toggleGet;
    Consumer<Boolean> toggleSet;

    private WhiteSpaceSource(String namespace) {
        this.namespace = namespace;
    }

    // ---- claims ----------------------------------------------------------------

    /** Returns the source for a namespace, creating it on first use. */
    public static WhiteSpaceSource of(String modId) {
        // Find-or-create under one lock, so two claims for the same namespace racing each other
        // still share one source.
        synchronized (SOURCES) {
            for (WhiteSpaceSource existing : SOURCES) {
                if (existing.namespace.equals(modId)) {
                    return existing;
                }
            }
            WhiteSpaceSource created = new WhiteSpaceSource(modId);
            SOURCES.add(created);
            return created;
        }
    }

    /** Where this mod sits among the sources — higher reads earlier. Default {@code 0}. */
    public WhiteSpaceSource order(int order) {
        this.order = order;
        return this;
    }

    /** Whether films are shown for this source. Default {@code true}. */
    public WhiteSpaceSource films(boolean films) {
        this.films = films;
        return this;
    }

    /** Whether this source is open to everyone. Default {@code false}. */
    public WhiteSpaceSource everyone(boolean everyone) {
        this.everyone = everyone;
        return this;
    }

    /** Marks this source as legacy. Default {@code false}. */
    public WhiteSpaceSource legacy(boolean legacy) {
        this.legacy = legacy;
        return this;
    }

    /** A rule that, while it holds, marks this source as blocked. */
    public WhiteSpaceSource blocked(BooleanSupplier blocked) {
        this.blocked = blocked;
        return this;
    }

    /** Pins a credit notice and handle. */
    public WhiteSpaceSource credit(String title, String detail) {
        notice = title;
        handle = detail;
        return this;
    }

    /** Adds this mod's settings page. */
    public WhiteSpaceSource config(ConfigPage config) {
        this.config = config;
        return this;
    }

    /** Adds a feature toggle with its name, hint, getter and setter. */
    public WhiteSpaceSource toggle(String name, String hint, BooleanSupplier enabled, Consumer<Boolean> set) {
        toggleName = name;
        toggleHint = hint;
        toggleGet = enabled;
        toggleSet = set;
        return this;
    }

    /** Registers the action that opens a skill set's own screen. */
    public static void ownScreen(SkillSet skillSet, Consumer<ItemStack> open) {
        // Keyed by identity, not equals. A second registration for the same skill set replaces the
        // first.
        OWN_SCREENS.put(skillSet, open);
    }

    /**
     * Null when no action was registered for this exact instance.
     */
    static Consumer<ItemStack> ownScreen(SkillSet skillSet) {
        return OWN_SCREENS.get(skillSet);
    }

    // ---- reading (client) ------------------------------------------------------

    static List<WhiteSpaceSource> all() {
        synchronized (SOURCES) {
            // Copied under the lock, so callers iterate without holding it and later claims never
            // change a returned list.
            List<WhiteSpaceSource> sorted = new ArrayList<>(SOURCES);
            // Negated so the highest order comes first. List.sort is stable, so equal orders keep
            // claim order.
            sorted.sort(Comparator.comparingInt((WhiteSpaceSource s) -> -s.order));
            return sorted;
        }
    }

    static WhiteSpaceSource forNamespace(String namespace) {
        synchronized (SOURCES) {
            for (WhiteSpaceSource s : SOURCES) {
                if (s.namespace.equals(namespace)) {
                    return s;
                }
            }
            // Unlike of(...), this never creates a source.
            return null;
        }
    }

    static boolean anyBlocked() {
        // Rules run on a snapshot, outside the lock. The loop stops at the first rule that holds,
        // so later rules are not evaluated.
        for (WhiteSpaceSource s : all()) {
            if (s.blocked.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The first source, highest order first, with a credit notice. */
    static WhiteSpaceSource credited() {
        // When two sources have equal order, the one claimed earlier wins.
        for (WhiteSpaceSource s : all()) {
            if (s.notice != null) {
                return s;
            }
        }
        return null;
    }

    /**
     * The namespace whose {@code gui.<ns>.void.title} applies for an item:
     * the item's own when that namespace has a source and the translation key
     * exists, otherwise the only source's when there is exactly one.
     */
    static String titleNamespace(Item item) {
        if (item != null) {
            String ns = BuiltInRegistries.ITEM.getKey(item).getNamespace();
            if (forNamespace(ns) != null && Language.getInstance().has("gui." + ns + ".void.title")) {
                return ns;
            }
        }
        List<WhiteSpaceSource> all = all();
        // Null when no source matched the item and there are zero sources or more than one.
        return all.size() == 1 ? all.get(0).namespace : null;
    }
}
