/*
 * Checks that effect problems reported for two connected mods are held back while there is no
 * player. Once a player exists, they are said as one chat line per mod, listing that mod's failing
 * subjects, and each line carries a link or path to the log. Each batch is said only once. The
 * game's level and player are swapped for a new pair during the test and restored in finally, so
 * later tests keep theirs.
 */
package cyou.rimuru.rimulib.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.rimulib.api.RimulibApi;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Effect problems reach the player as one chat line per mod, with a link to its log. */
class EffectProblemsTest {

    @Test
    void oneChatLinePerModWithItsLog() {
        Gl.context();
        RimulibApi.connect("fxprob1", EffectProblemsTest.class);
        RimulibApi.connect("fxprob2", EffectProblemsTest.class);
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        try {
            minecraft.player = null;
            // Within one mod's line, subjects are joined with a comma and a space in the order
            // they were reported.
            EffectProblems.report("fxprob1", "effect fxprob1:a", "boom");
            EffectProblems.report("fxprob1", "effect fxprob1:a", "boom again");
            EffectProblems.report("fxprob1", "effect fxprob1:b", "bang");
            EffectProblems.report("fxprob2", "image fxprob2:c.png", "missing");
            // runAllTasks runs the queued tasks, so any reports handed to the main thread are in
            // place before the first tick.
            minecraft.runAllTasks();
            // Nothing is said before there is a player to say it to.
            EffectProblems.tick(minecraft);

            minecraft.level = new ClientLevel(Level.OVERWORLD);
            // A new level and player are installed so that the next tick has someone to say the
            // lines to.
            minecraft.player = new LocalPlayer(minecraft.level);
            EffectProblems.tick(minecraft);
            List<String> lines = minecraft.player.chat.stream().map(Component::getString).toList();
            assertEquals(2, lines.size(), lines::toString);
            assertTrue(lines.get(0).contains("effect fxprob1:a, effect fxprob1:b"), lines.get(0));
            assertTrue(lines.get(1).contains("image fxprob2:c.png"), lines.get(1));
            for (String line : lines) {
                // Each line carries either an http link to the log server or a path under
                // logs/rimulib/.
                assertTrue(line.contains("http://") || line.contains("logs/rimulib/"), line);
            }
            EffectProblems.tick(minecraft);
            assertEquals(2, minecraft.player.chat.size(), "each batch is said once");
        } finally {
            minecraft.level = level;
            minecraft.player = player;
        }
    }
}
