package cyou.rimuru.rimulib.client.render;

import cyou.rimuru.rimulib.LogServer;
import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.platform.Platform;

import java.net.URI;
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
 * Collects spell effect problems and, on the next tick a local player exists, messages the player
 * once per mod along with a link to its log (or the log file's path when there is no link).
 * Reports are deduplicated per mod and problem so repeated errors don't repeat messages.
 */
public final class EffectProblems {

    /**
     * Keys are "namespace/what". Nothing here removes them, so each problem is logged and queued
     * at most once.
     */
    private static final Set<String> REPORTED = new LinkedHashSet<>();
    /** Pending reports, keyed by the owning mod id, in the order they were reported. */
    private static final Map<String, List<String>> PENDING = new LinkedHashMap<>();

    private EffectProblems() {}

    /** Reports one problem, attributed to the calling mod (Rimulib as the fallback). */
    public static void report(String what, String detail) {
        // The caller is the class that invoked report(what, detail), used to find the owning mod.
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass();
        report(Rimulib.owner(caller).map(RimuMod::id).orElse("rimulib"), what, detail);
    }

    /** Reports one problem, attributed to {@code namespace}. Safe to call off the render thread. */
    public static void report(String namespace, String what, String detail) {
        // Both collections are touched only inside tasks run by Minecraft.execute and in tick().
        // That is why they are plain, unsynchronised maps and sets.
        Minecraft.getInstance().execute(() -> {
            // Deduplication uses the namespace as given, while PENDING uses the resolved mod id.
            // Unknown namespaces are grouped under Rimulib itself.
            if (!REPORTED.add(namespace + "/" + what)) {
                return;
            }
            RimuMod mod = Rimulib.mod(namespace).orElse(Rimulib.self());
            mod.log().warn("Spell effect problem: {} ({})", what, detail);
            PENDING.computeIfAbsent(mod.id(), k -> new ArrayList<>()).add(what);
        });
    }

    /** Called every client tick: flushes queued reports once there's a local player. */
    public static void tick(Minecraft minecraft) {
        // Reports made before a world is joined stay queued until a player exists.
        if (PENDING.isEmpty() || minecraft.player == null) {
            return;
        }

        // The first call here runs the GPU probe if nothing has yet.
        String renderer = GpuCheck.result().renderer();
        PENDING.forEach((id, problems) -> {
            RimuMod mod = Rimulib.mod(id).orElse(Rimulib.self());
            String name = Platform.get().modName(id).orElse(id);
            String url = LogServer.url(mod.log());
            String joined = String.join(", ", problems);

            MutableComponent message;
            // With no log URL, the message points at the log file under logs/rimulib instead.
            if (url == null) {
                message = Component.translatable("gui.rimulib.effects_failed_file", name,
                        renderer, joined, "logs/rimulib/" + mod.log().file());
            } else {
                MutableComponent link = Component.literal(url).withStyle(s -> s
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                        .withUnderlined(true));
                message = Component.translatable("gui.rimulib.effects_failed",
                        name, renderer, joined, link);
            }
            minecraft.player.sendSystemMessage(message.withStyle(ChatFormatting.GOLD));
        });
        // Cleared only after every mod's message is sent, so each batch is shown once.
        PENDING.clear();
    }
}
