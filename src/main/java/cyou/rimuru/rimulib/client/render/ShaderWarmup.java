package cyou.rimuru.rimulib.client.render;

import cyou.rimuru.rimulib.Rimulib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Builds every registered spell shader ahead of use, a few per frame.
 */
public final class ShaderWarmup {
    // Where each namespace's fx shaders live.
    private static final String DIR = "shaders/fx";
    /**
     * Queued first for every namespace with a directory warmer, even when no file by that name
     * exists.
     */
    private static final String[] FIRST = { "composite", "bloom_down", "bloom_up" };

    /**
     * Insertion ordered. Re-registering a namespace replaces its warmer but keeps its place.
     */
    private static final Map<String, Predicate<String>> WARMERS = new LinkedHashMap<>();
    /**
     * Extras only append, so the same program can be listed more than once.
     */
    private static final List<Extra> EXTRAS = new ArrayList<>();

    private record Extra(String namespace, List<String> names, Predicate<String> warmer) {}

    /**
     * Null means the plan is rebuilt on the next read. next is not reset, so a rebuild while
     * warming carries on from the same index.
     */
    private static Plan plan;
    private static int next;
    private static int failed;
    private static final List<String> BROKEN = new ArrayList<>();
    private static long started;
    private static long spent;
    private static boolean offered;
    private static boolean finished;
    private static String lastEntry = "";
    private static long lastNanos;
    private static boolean lastOk = true;

    private ShaderWarmup() {}

    /**
     * Hand a mod's warmer for every fragment shader directly under {@code shaders/fx}, given the name without extension.
     */
    public static synchronized void register(String namespace, Predicate<String> warmer) {
        WARMERS.put(namespace, warmer);
        // Dropping the plan makes the next read rescan resources.
        plan = null;
    }

    /**
     * Hand a mod's warmer for a fixed list of programs.
     */
    public static synchronized void register(
        String namespace,
        List<String> programs,
        Predicate<String> warmer
    ) {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(warmer, "warmer");
        // List.copyOf throws on a null list or a null name.
        EXTRAS.add(new Extra(namespace, List.copyOf(programs), warmer));
        plan = null;
    }

    /**
     * Whether anyone has handed over a warmer.
     */
    public static synchronized boolean any() {
        return !WARMERS.isEmpty() || !EXTRAS.isEmpty();
    }

    /**
     * True only the first time it is asked, and only when there is anything to warm.
     */
    public static boolean offer() {
        // Not synchronized, so it is meant for a single thread.
        if (offered) {
            return false;
        }
        offered = true;
        return !programs().isEmpty();
    }

    public static void offerAgain() {
        offered = false;
    }

    /**
     * Every program it would build, as {@code namespace:name}: per namespace composite, bloom_down and bloom_up first,
     * then the rest in name order, then the listed extras.
     */
    public static List<String> programs() {
        return plan().entries();
    }

    /**
     * The programs to warm and the chain that warms each, walked in the same order.
     */
    private static synchronized Plan plan() {
        if (plan == null) {
            List<String> ordered = new ArrayList<>();
            List<Predicate<String>> warmers = new ArrayList<>();
            // Namespaces with a directory warmer come first, in registration order, then
            // namespaces that only have extras.
            Set<String> namespaces = new LinkedHashSet<>(WARMERS.keySet());
            EXTRAS.forEach(extra -> namespaces.add(extra.namespace()));
            for (String namespace : namespaces) {
                Predicate<String> chain = WARMERS.get(namespace);
                if (chain != null) {
                    List<String> names = new ArrayList<>();
                    Minecraft.getInstance().getResourceManager()
                        .listResources(DIR, id -> id.getNamespace().equals(namespace) && id.getPath().endsWith(".fsh"))
                        .keySet()
                        .stream()
                        .map(Identifier::getPath)
                        .map(path -> path.substring(
                            DIR.length() + 1,
                            path.length() - ".fsh".length()
                        ))
                        .filter(simple -> !simple.contains("/"))
                        .sorted()
                        .forEach(names::add);

                    for (String first : FIRST) {
                        // Removed before the name is queued, so a fixed first program appears only
                        // once.
                        names.remove(first);
                        ordered.add(namespace + ":" + first);
                        warmers.add(chain);
                    }
                    for (String name : names) {
                        ordered.add(namespace + ":" + name);
                        warmers.add(chain);
                    }
                }

                for (Extra extra : EXTRAS) {
                    if (!extra.namespace().equals(namespace)) {
                        continue;
                    }
                    for (String name : extra.names()) {
                        ordered.add(namespace + ":" + name);
                        warmers.add(extra.warmer());
                    }
                }
            }
            // Entries and warmers line up by index. warmOne depends on that.
            plan = new Plan(List.copyOf(ordered), List.copyOf(warmers));
        }
        return plan;
    }

    private record Plan(List<String> entries, List<Predicate<String>> warmers) {

    }

    private static boolean warmOne(Plan queue, int index) {
        String entry = queue.entries().get(index);
        // The warmer gets the name without its namespace: "ns:composite" passes "composite".
        return queue.warmers().get(index).test(entry.substring(entry.indexOf(':') + 1));
    }

    /**
     * Build programs until the budget is spent, at least one per call.
     */
    public static void step(long budgetNanos) {
        Plan queue = plan();
        List<String> programs = queue.entries();
        // Also logs when the plan is empty. finish logs only once.
        if (finished || next >= programs.size()) {
            finish();
            return;
        }
        if (started == 0L) {
            // Set on the first step, so the total includes the frames between steps, not just
            // compile time.
            started = System.nanoTime();
        }
        long from = System.nanoTime();
        // Always one, or a program slower than the budget would stop the queue dead.
        do {
            long one = System.nanoTime();
            lastOk = warmOne(queue, next);
            if (!lastOk) {
                failed++;
                BROKEN.add(programs.get(next));
            }
            // Failed programs still count toward the budget and the total.
            lastNanos = System.nanoTime() - one;
            lastEntry = programs.get(next);
            spent += lastNanos;
            next++;
        } while (next < programs.size() && System.nanoTime() - from < budgetNanos);

        if (next >= programs.size()) {
            finish();
        }
    }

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

    /**
     * The programs whose warmer reported a failure.
     */
    public static List<String> broken() {
        return BROKEN;
    }

    /**
     * Whether warming has finished.
     */
    public static boolean done() {
        return finished;
    }

    /**
     * The programs examined so far.
     */
    static int warmed() {
        // Counts failed programs as well as built ones.
        return next;
    }

    /**
     * Which program is up next.
     */
    static String current() {
        List<String> programs = programs();
        return next < programs.size() ? programs.get(next) : "";
    }

    /**
     * Which mod's programs are being examined right now.
     */
    static String currentNamespace() {
        // After the last program this falls back to the last one examined.
        String entry = current().isEmpty() ? lastEntry : current();
        int colon = entry.indexOf(':');
        return colon < 0 ? "" : entry.substring(0, colon);
    }

    /**
     * The last program that was examined.
     */
    static String lastEntry() {
        return lastEntry;
    }
}
