package cyou.rimuru.rimulib.mc1201.client;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.mc1201.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1201.client.platform.ClientPlatform;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The cutscene key: each press toggles or skips through {@link CutsceneDirector}, and any message
 * it answers with is shown to the player.
 */
public final class CutsceneKeys {

    private static KeyMapping key;

    private CutsceneKeys() {
    }

    /**
     * Synchronized and cached so repeated calls register the key once and hand back the same
     * mapping.
     */
    public static synchronized KeyMapping register() {
        if (key == null) {
            key = ClientPlatform.get().registerKey(new KeyMapping(
                    "key.rimulib.cutscenes", InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_J, category()));
        }
        return key;
    }

    /** The controls category the cutscene key joins. */
    public static String category() {
        return "key.category.rimulib.general";
    }

    public static KeyMapping key() {
        return key;
    }

    /** The key's bound name cut to three characters at most, or empty while the key is missing
     * or unbound. */
    public static String label() {
        // The label is empty before register has run or while the key is unbound.
        if (key == null || key.m_90862_()) {
            return "";
        }
        String name = key.m_90863_().getString();
        // For example a bound name of "Space" is shown as "Spa".
        return name.length() <= 3 ? name : name.substring(0, 3);
    }

    /** Called at the end of each client tick. */
    public static void tick(Minecraft minecraft) {
        if (key == null) {
            return;
        }
        // Draining every queued press means several presses within one tick each toggle or skip
        // once.
        while (key.m_90859_()) {
            String message = CutsceneDirector.toggleOrSkip();
            // Messages during a tick with no local player are dropped.
            if (message != null && minecraft.f_91074_ != null) {
                // shown on the action bar
                minecraft.f_91074_.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.GOLD), true);
            }
        }
    }
}
