package cyou.rimuru.rimulib.mc1201.client.render;

import cyou.rimuru.rimulib.mc1201.LogServer;
import cyou.rimuru.rimulib.mc1201.RimuMod;
import cyou.rimuru.rimulib.mc1201.Rimulib;
import cyou.rimuru.rimulib.mc1201.platform.Platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Spell-effect failure reporting: each (mod, problem) pair is logged once, and the pending problems
 * are summarised in one gold chat line per mod once a player is present.
 */
public final class EffectProblems {

    private static final Set<String> REPORTED = new LinkedHashSet<>();
    private static final Map<String, List<String>> PENDING = new LinkedHashMap<>();

    private EffectProblems() {
    }

    /**
     * Report a failure cause for {@code what} — the owning mod id comes from the calling class,
     * falling back to {@code rimulib}.
     */
    public static void report(String what, String detail) {
        // This is the class that called this method. Calling it through a helper would attribute
        // the problem to the helper's mod.
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        report(Rimulib.owner(caller).map(RimuMod::id).orElse("rimulib"), what, detail);
    }

    /** As {@link #report(String, String)} with an explicit owning mod id. */
    public static void report(String ns, String what, String detail) {
        // All access to REPORTED and PENDING is deferred to the client thread, so the plain
        // collections see one thread. tick must run there as well.
        Minecraft.m_91087_().execute(() -> {
            // The key includes the namespace, so one name in two mods is reported twice. REPORTED
            // is never cleared, so a repeat is dropped for the rest of the process.
            if (!REPORTED.add(ns + "/" + what)) return;
            RimuMod mod = Rimulib.mod(ns).orElse(Rimulib.self());
            mod.log().warn("Spell effect problem: {} ({})", what, detail);
            // Keyed by the resolved mod's id, not by ns. An unknown namespace is grouped under the
            // fallback mod.
            PENDING.computeIfAbsent(mod.id(), k -> new ArrayList<>()).add(what);
        });
    }

    /** Flush pending per-mod summaries into one chat line each. */
    public static void tick(Minecraft mc) {
        // Problems stay queued until f_91074_ is set, so nothing reported before then is lost.
        if (PENDING.isEmpty() || mc.f_91074_ == null) return;
        // The first result() call runs GL queries, so tick also has to run on the render thread.
        String renderer = GpuCheck.result().renderer();
        PENDING.forEach((ns, names) -> {
            RimuMod mod = Rimulib.mod(ns).orElse(Rimulib.self());
            String modName = Platform.get().modName(ns).orElse(ns);
            String url = LogServer.url(mod.log());
            String list = String.join(", ", names);
            // Without a log URL, point at the local log file instead.
            MutableComponent base = url == null
                    ? Component.m_237110_("gui.rimulib.effects_failed_file", modName, renderer, list,
                            "logs/rimulib/" + mod.log().file())
                    : Component.m_237110_("gui.rimulib.effects_failed", modName, renderer, list,
                            Component.m_237113_(url).m_130938_(s -> s
                                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                                    .m_131162_(true)));
            mc.f_91074_.m_5661_(base.m_130940_(ChatFormatting.GOLD), false);
        });
        // Cleared after sending. REPORTED still holds the keys, so the same problems never queue
        // again.
        PENDING.clear();
    }
}
