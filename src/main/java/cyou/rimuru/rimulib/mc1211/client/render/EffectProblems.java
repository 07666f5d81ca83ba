/*
 * Collects spell-effect failures per mod and shows them in chat once a player exists. report hands
 * its work to the client thread through Minecraft.execute. It logs each namespace/problem pair
 * only the first time and queues the problem under the mod's id. tick posts one gold message per
 * queued mod, naming the renderer, the problems, and a log link or file path, then empties the
 * queue. REPORTED is never cleared, so a repeated problem is never logged or shown again.
 */
package cyou.rimuru.rimulib.mc1211.client.render;

import cyou.rimuru.rimulib.mc1211.LogServer;
import cyou.rimuru.rimulib.mc1211.RimuMod;
import cyou.rimuru.rimulib.mc1211.Rimulib;
import cyou.rimuru.rimulib.mc1211.platform.Platform;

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

public final class EffectProblems {
    private static final Set<String> REPORTED = new LinkedHashSet<>();
    private static final Map<String, List<String>> PENDING = new LinkedHashMap<>();

    private EffectProblems() {}

    /** Reports on behalf of the mod that owns the calling class. */
    public static void report(String what, String detail) {
        // The calling class decides the mod; a caller that belongs to no known mod is reported
        // under "rimulib".
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        report(Rimulib.owner(caller).map(RimuMod::id).orElse("rimulib"), what, detail);
    }

    public static void report(String namespace, String what, String detail) {
        Minecraft.getInstance().execute(() -> {
            // The key leaves out detail, so "ns/bloom" reported again with a different detail is
            // dropped.
            if (!REPORTED.add(namespace + "/" + what)) {
                return;
            }
            // An unknown namespace falls back to the library's own mod, so PENDING is keyed by
            // that mod's id rather than by the namespace.
            RimuMod mod = Rimulib.mod(namespace).orElse(Rimulib.self());
            mod.log().warn("Spell effect problem: {} ({})", what, detail);
            PENDING.computeIfAbsent(mod.id(), k -> new ArrayList<>()).add(what);
        });
    }

    public static void tick(Minecraft minecraft) {
        // Messages wait while there is no player, for example on the title screen, so problems
        // found before joining are shown later instead of lost.
        if (PENDING.isEmpty() || minecraft.player == null) {
            return;
        }
        // This may run the GPU probe for the first time, which issues GL calls.
        String card = GpuCheck.result().renderer();
        PENDING.forEach((id, problems) -> {
            RimuMod mod = Rimulib.mod(id).orElse(Rimulib.self());
            String name = Platform.get().modName(id).orElse(id);
            // A null link means no log server URL, so the message points at the log file instead.
            String link = LogServer.url(mod.log());
            String list = String.join(", ", problems);
            MutableComponent message = link == null
                    ? Component.translatable("gui.rimulib.effects_failed_file", name, card, list, "logs/rimulib/" + mod.log().file())
                    : Component.translatable("gui.rimulib.effects_failed", name, card, list, Component.literal(link)
                            .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, link)).withUnderlined(true)));
            minecraft.player.displayClientMessage(message.withStyle(ChatFormatting.GOLD), false);
        });
        // Clearing only after every entry is sent means each batch is posted exactly once.
        PENDING.clear();
    }
}
