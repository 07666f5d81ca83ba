package cyou.rimuru.rimulib.mc1201.client.render;

import cyou.rimuru.rimulib.mc1201.Rimulib;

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
 * Warms spell-shader programs at startup, a frame budget at a time.
 * <p>
 * Mods register the chains that compile their own programs; this class only
 * schedules them.
 */
public final class ShaderWarmup {
    /** Where spell shaders live. */
    private static final String DIR = "shaders/fx";
    /** Engine passes, warmed first in each namespace with a chain. */
    private static final String[] FIRST = { "composite", "bloom_down", "bloom_up" };

    /** namespace -> chain that warms one program by name and reports whether it linked. */
    private static final Map<String, Predicate<String>> WARMERS = new LinkedHashMap<>();
    /** Programs outside {@link #DIR}, each set warmed through its own chain. */
    private static final List<Extra> EXTRAS = new ArrayList<>();

    /**
     * Programs supplied by the owning mod, warmed by the given chain.
     */
    private record Extra(String namespace, List<String> names, Predicate<String> warmer) {}

    /** Warm targets and their chains. */
    private record Plan(List<String> entries, List<Predicate<String>> warmers) {}

    /**
     * This is built lazily by plan() and cleared by each register, so the next read rescans.
     */
    private static Plan plan;

    /** Next entry awaiting compilation. */
    private static int next;
    private static int failed;
    /** Entries that failed to link. */
    private static final List<String> BROKEN = new ArrayList<>();

    private static long started;
    private static long spent;

    /** Set once a caller has been told to open the window. */
    private static boolean offered;
    private static boolean finished;
    /** The entry warmed last. */
    private static String lastEntry = "";
    private static long lastNanos;
    private static boolean lastOk = true;

    private ShaderWarmup() {}

    /**
     * Points the warmup at a mod's spell chain. The namespace's {@code shaders/fx}
     * directory is scanned for top-level programs, after the engine passes.
     *
     * @param namespace the mod namespace
     * @param warmer    warms the {@code shaders/fx} program by name, returning whether it linked
     */
    public static synchronized void register(String namespace, Predicate<String> warmer) {
        // Registering a namespace again replaces its chain. The map keeps first-registration
        // order.
        WARMERS.put(namespace, warmer);
        plan = null;
    }

    /**
     * Points the warmup at programs a mod names itself, outside {@link #DIR}.
     *
     * @param namespace namespace owning the programs
     * @param programs  program names
     * @param warmer    warms one program by name, returning whether it linked
     */
    public static synchronized void register(String namespace, List<String> programs,
            Predicate<String> warmer) {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(warmer, "warmer");
        // List.copyOf throws on a null list or null names, and it freezes the names.
        EXTRAS.add(new Extra(namespace, List.copyOf(programs), warmer));
        plan = null;
    }

    /** True once any chain or shader set is registered. */
    public static synchronized boolean any() {
        return !WARMERS.isEmpty() || !EXTRAS.isEmpty();
    }

    /**
     * Asks to open the warmup window. Yes only the first time, and only if there is work.
     *
     * @return true when this call owns the launch and should open the screen
     */
    public static boolean offer() {
        // The flag is set before the check, so even an empty plan uses up the offer.
        if (offered) return false;
        offered = true;
        return !programs().isEmpty();
    }

    /**
     * Forgets the earlier answer so the next offer may open the window again.
     */
    public static void offerAgain() {
        offered = false;
    }

    /**
     * Warm targets as {@code namespace:name}, per namespace: engine passes, discovered
     * programs, then registered extras.
     *
     * @return every warm target, stable until a new registration
     */
    public static List<String> programs() {
        return plan().entries();
    }

    private static synchronized Plan plan() {
        if (plan == null) {
            List<String> entries = new ArrayList<>();
            List<Predicate<String>> chains = new ArrayList<>();
            // Namespaces with a chain come first, in registration order, then those known only
            // from extras.
            Set<String> namespaces = new LinkedHashSet<>(WARMERS.keySet());
            EXTRAS.forEach(extra -> namespaces.add(extra.namespace()));
            for (String namespace : namespaces) {
                Predicate<String> warmer = WARMERS.get(namespace);
                if (warmer != null) {
                    List<String> names = new ArrayList<>();
                    // Top-level fragment shaders only; subfolders are skipped.
                    Minecraft.m_91087_().m_91098_()
                            .m_214159_(DIR, id -> id.m_135827_().equals(namespace) && id.m_135815_().endsWith(".fsh"))
                            .keySet().stream()
                            .map(ResourceLocation::m_135815_)
                            .map(path -> path.substring(DIR.length() + 1, path.length() - ".fsh".length()))
                            .filter(name -> !name.contains("/"))
                            .sorted()
                            .forEach(names::add);
                    // Engine passes are always listed, even if the scan did not find them.
                    // Removing them from names keeps them from being listed twice.
                    for (String first : FIRST) {
                        names.remove(first);
                        entries.add(namespace + ":" + first);
                        chains.add(warmer);
                    }
                    for (String name : names) {
                        entries.add(namespace + ":" + name);
                        chains.add(warmer);
                    }
                }
                for (Extra extra : EXTRAS) {
                    if (!extra.namespace().equals(namespace)) continue;
                    for (String name : extra.names()) {
                        entries.add(namespace + ":" + name);
                        chains.add(extra.warmer());
                    }
                }
            }
            // Both lists are parallel: entry i is warmed by chain i.
            plan = new Plan(List.copyOf(entries), List.copyOf(chains));
        }
        return plan;
    }

    // Passes the name without its namespace to the entry's chain; false means the link failed.
    private static boolean warmOne(Plan plan, int index) {
        String entry = plan.entries().get(index);
        // The name is everything after the first colon.
        return plan.warmers().get(index).test(entry.substring(entry.indexOf(':') + 1));
    }

    /**
     * Warms entries until the budget is spent, at least one per call, and finishes
     * once every entry has been attempted.
     *
     * @param nanos how much of this frame may be spent before yielding
     */
    public static void step(long nanos) {
        Plan plan = plan();
        List<String> entries = plan.entries();
        if (finished || next >= entries.size()) {
            finish();
            return;
        }
        // The total time counts from the first step, not from registration.
        if (started == 0L) started = System.nanoTime();
        long budget = System.nanoTime();
        // The do-while warms at least one entry per call, even with a zero budget. The budget is
        // checked only between entries, so one slow compile can overrun it.
        do {
            long t0 = System.nanoTime();
            lastOk = warmOne(plan, next);
            if (!lastOk) {
                failed++;
                BROKEN.add(entries.get(next));
            }
            lastNanos = System.nanoTime() - t0;
            lastEntry = entries.get(next);
            spent += lastNanos;
            next++;
        } while (next < entries.size() && System.nanoTime() - budget < nanos);
        if (next >= entries.size()) finish();
    }

    private static void finish() {
        if (finished) return;
        finished = true;
        // Times are whole milliseconds, truncated. This line is logged only once.
        Rimulib.log().info("Warmed {} spell shaders in {} ms ({} ms compiling{})",
                plan == null ? 0 : plan.entries().size(),
                started == 0L ? 0L : (System.nanoTime() - started) / 1_000_000L, spent / 1_000_000L,
                failed > 0 ? ", " + failed + " broken" : "");
    }

    /** The programs that failed to link. */
    public static List<String> broken() {
        // This is the live internal list, not a copy.
        return BROKEN;
    }

    public static boolean done() {
        return finished;
    }

    /**
     * Entries attempted so far.
     *
     * @return the number of attempted entries
     */
    static int warmed() {
        return next;
    }

    /** The entry to be warmed next, or empty when none is left. */
    static String current() {
        List<String> entries = programs();
        // This returns an empty string once every entry has been attempted.
        return next < entries.size() ? entries.get(next) : "";
    }

    /** The namespace of {@link #current}, or of {@link #lastEntry} when nothing is left. */
    static String currentNamespace() {
        String entry = current().isEmpty() ? lastEntry : current();
        int colon = entry.indexOf(':');
        return colon < 0 ? "" : entry.substring(0, colon);
    }

    static String lastEntry() {
        return lastEntry;
    }
}
