package cyou.rimuru.rimulib.mc1211.client.render;

import cyou.rimuru.rimulib.mc1211.Rimulib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Compiles spell shaders ahead of their first use, a few per frame within a time budget, behind
 * {@link ShaderWarmupScreen}.
 */
public final class ShaderWarmup {

    /** The directory spell shaders are listed from. */
    private static final String DIR = "shaders/fx";

    /** Programs warmed before the rest of a namespace's shaders. */
    private static final String[] FIRST = {"composite", "bloom_down", "bloom_up"};

    /**
     * Keyed by namespace in registration order. Registering the same namespace again replaces the
     * warmer but keeps its place.
     */
    private static final Map<String, Predicate<String>> WARMERS = new LinkedHashMap<>();
    private static final List<Extra> EXTRAS = new ArrayList<>();

    /** The walk, built on first use and dropped whenever a warmer registers. */
    private static Plan plan;

    /**
     * Index into the current plan's entries. Every program before it has been warmed.
     */
    private static int next;
    private static int failed;
    private static final List<String> BROKEN = new ArrayList<>();
    private static long started;
    private static long spent;
    private static boolean offered;
    private static boolean finished;

    /** The entry a call warmed, kept after {@link #next} moves past it so a panel can still name it. */
    private static String lastEntry = "";
    private static long lastNanos;
    private static boolean lastOk = true;

    private record Extra(String namespace, List<String> names, Predicate<String> warmer) {}

    /** The resolved walk: one entry per program, and the warmer that takes it. */
    private record Plan(List<String> entries, List<Predicate<String>> warmers) {}

    private ShaderWarmup() {}

    /**
     * Registers a warmer for every shader in the namespace's fx directory. The warmer gets a
     * program name and reports whether it compiled.
     */
    public static synchronized void register(final String namespace, final Predicate<String> warmer) {
        WARMERS.put(namespace, warmer);
        plan = null;
    }

    /** Registers a warmer for the named programs of a namespace, walked after its fx shaders. */
    public static synchronized void register(final String namespace, final List<String> programs, final Predicate<String> warmer) {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(warmer, "warmer");
        // List.copyOf throws on a null list or a null name, and it keeps later changes to the
        // caller's list out of the plan.
        EXTRAS.add(new Extra(namespace, List.copyOf(programs), warmer));
        plan = null;
    }

    /** True when any namespace registered one, the gate for offering the screen. */
    public static synchronized boolean any() {
        return !WARMERS.isEmpty() || !EXTRAS.isEmpty();
    }

    /** Whether the warmup screen should be shown: true only once, and only if there is anything to warm. */
    public static boolean offer() {
        // offered is set even when there is nothing to warm, so the screen is not offered again
        // unless offerAgain runs.
        if (offered) {
            return false;
        }
        offered = true;
        return !programs().isEmpty();
    }

    /** Lets the screen be offered again after it closed before the walk finished. */
    public static void offerAgain() {
        offered = false;
    }

    /** The {@code namespace:name} of every program, in the order a step walks them. */
    public static List<String> programs() {
        return plan().entries();
    }

    /** Lists each registered namespace's fx shaders and extra programs, in walk order. */
    private static synchronized Plan plan() {
        if (plan == null) {
            final var entries = new ArrayList<String>();
            final var warmers = new ArrayList<Predicate<String>>();
            // Namespaces with an fx warmer come first, then those with only extras, each in
            // first-registered order.
            final Set<String> namespaces = new LinkedHashSet<>(WARMERS.keySet());
            EXTRAS.forEach(extra -> namespaces.add(extra.namespace()));
            for (final String namespace : namespaces) {
                final var warmer = WARMERS.get(namespace);
                if (warmer != null) {
                    final var names = new ArrayList<String>();
                    // A path like shaders/fx/glow.fsh becomes glow. Files in subdirectories are
                    // dropped, and the rest are sorted by name.
                    Minecraft.getInstance().getResourceManager()
                        .listResources(DIR, id -> id.getNamespace().equals(namespace) && id.getPath().endsWith(".fsh")).keySet().stream()
                        .map(ResourceLocation::getPath)
                        .map(path -> path.substring(DIR.length() + 1, path.length() - ".fsh".length()))
                        .filter(name -> !name.contains("/"))
                        .sorted()
                        .forEach(names::add);
                    // The FIRST programs are added for every namespace with a warmer, whether or
                    // not its directory lists them. They are also removed from the sorted names so
                    // none appears twice.
                    for (final String first : FIRST) {
                        names.remove(first);
                        entries.add(namespace + ":" + first);
                        warmers.add(warmer);
                    }
                    for (final String name : names) {
                        entries.add(namespace + ":" + name);
                        warmers.add(warmer);
                    }
                }
                // Extras follow the namespace's fx shaders and are not checked against them, so
                // one name can be warmed twice.
                for (final Extra extra : EXTRAS) {
                    if (extra.namespace().equals(namespace)) {
                        for (final String name : extra.names()) {
                            entries.add(namespace + ":" + name);
                            warmers.add(extra.warmer());
                        }
                    }
                }
            }

            plan = new Plan(List.copyOf(entries), List.copyOf(warmers));
        }

        return plan;
    }

    private static boolean warmOne(final Plan walk, final int index) {
        final String entry = walk.entries().get(index);
        // The warmer gets the part after the first colon, without the namespace.
        return walk.warmers().get(index).test(entry.substring(entry.indexOf(':') + 1));
    }

    /** Warms programs until the budget runs out or the walk ends, recording the ones that fail. */
    public static void step(final long budgetNanos) {
        final Plan walk = plan();
        final List<String> entries = walk.entries();
        // Also reached with an empty plan, which then finishes at once.
        if (finished || next >= entries.size()) {
            finish();
            return;
        }
        if (started == 0L) {
            started = System.nanoTime();
        }
        final long from = System.nanoTime();
        // At least one program is warmed per call, even when that one alone outlasts the budget.
        // With a 4 ms budget and 3 ms compiles, a call warms two: the check sees 3 ms after the
        // first and 6 ms after the second.
        do {
            final long one = System.nanoTime();
            lastOk = warmOne(walk, next);
            if (!lastOk) {
                failed++;
                BROKEN.add(entries.get(next));
            }
            lastNanos = System.nanoTime() - one;
            lastEntry = entries.get(next);
            spent += lastNanos;
            next++;
        } while (next < entries.size() && System.nanoTime() - from < budgetNanos);
        if (next >= entries.size()) {
            finish();
        }
    }

    /**
     * Runs once and only logs. The count is the plan size, broken programs included.
     */
    private static void finish() {
        if (finished) {
            return;
        }
        finished = true;
        Rimulib.log().info(
            "Warmed {} spell shaders in {} ms ({} ms compiling{})",
            plan == null ? 0 : plan.entries().size(),
            started == 0L ? 0L : (System.nanoTime() - started) / 1_000_000L,
            spent / 1_000_000L,
            failed > 0 ? ", " + failed + " broken" : ""
        );
    }

    /** The programs that failed to warm, in walk order. */
    public static List<String> broken() {
        return BROKEN;
    }

    public static boolean done() {
        return finished;
    }

    /** How many programs have been warmed so far. */
    static int warmed() {
        return next;
    }

    /** The {@code namespace:name} of whatever is being compiled, so a stall shows which shader held it. */
    static String current() {
        final List<String> entries = programs();
        // Empty once the walk has passed the last entry.
        return next < entries.size() ? entries.get(next) : "";
    }

    /** The namespace being compiled, for a screen to group programs under. Holds {@link #lastEntry} once the walk ends. */
    static String currentNamespace() {
        final String entry = current().isEmpty() ? lastEntry : current();
        final int colon = entry.indexOf(':');

        // An entry without a colon, the empty one included, gives an empty namespace.
        return colon < 0 ? "" : entry.substring(0, colon);
    }

    /** The last program warmed, or empty before any has been. */
    static String lastEntry() {
        return lastEntry;
    }
}
