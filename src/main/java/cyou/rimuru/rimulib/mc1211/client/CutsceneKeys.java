package cyou.rimuru.rimulib.mc1211.client;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.mc1211.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1211.client.platform.ClientPlatform;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The shared key that toggles or skips cutscenes.
 */
public final class CutsceneKeys {
    private static KeyMapping key;

    private CutsceneKeys() {}

    /** Registers the key once; later calls return the same mapping. */
    public static synchronized KeyMapping register() {
        // Synchronized with the null check so the key is registered with the platform only once.
        if (key == null) {
            key = ClientPlatform.get().registerKey(new KeyMapping(
                    "key.rimulib.cutscenes", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, category()));
        }
        return key;
    }

    /** The controls category it sits in. */
    public static String category() {
        return "key.category.rimulib.general";
    }

    public static KeyMapping key() {
        return key;
    }

    /**
     * The key's name, short enough to live on a skip control: cut to its first three characters, or
     * empty when unbound.
     */
    public static String label() {
        // An unregistered or unbound key gives an empty label rather than a name for nothing.
        if (key == null || key.isUnbound()) return "";
        String name = key.getTranslatedKeyMessage().getString();
        // Names of three characters or fewer are kept whole.
        return name.length() <= 3 ? name : name.substring(0, 3);
    }

    public static void tick(Minecraft minecraft) {
        if (key == null) return;
        // Drains every queued press, so several presses in one tick each toggle or skip once.
        while (key.consumeClick()) {
            String message = CutsceneDirector.toggleOrSkip();
            // The message shows above the hotbar (the true flag), and only when there is a player
            // to receive it.
            if (message != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.GOLD), true);
            }
        }
    }
}
