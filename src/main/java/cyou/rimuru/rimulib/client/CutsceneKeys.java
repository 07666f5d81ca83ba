package cyou.rimuru.rimulib.client;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.platform.ClientPlatform;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The shared key that toggles or skips cutscenes. It belongs to RimuLib rather than to any
 * one mod, so mods on RimuLib get one key between them.
 */
public final class CutsceneKeys {
    private static KeyMapping key;
    private static KeyMapping.Category category;

    private CutsceneKeys() {}

    /** Registers the key once; later calls return the same one. */
    public static synchronized KeyMapping register() {
        // Synchronized so two callers cannot both register it.
        if (key == null) {
            key = ClientPlatform.get().registerKey(new KeyMapping(
                    "key.rimulib.cutscenes",
                    InputConstants.Type.KEYBOARD,
                    13,
                    category(),
                    0));
        }
        return key;
    }

    /** The one category every mod on RimuLib files its keys under, made once. */
    public static synchronized KeyMapping.Category category() {
        if (category == null) {
            // Made lazily and only once, so register() and every mod that calls this share one
            // category instance.
            category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("rimulib", "general"));
        }
        return category;
    }

    /** The key, once registered. */
    public static KeyMapping key() {
        // Null until register() has run.
        return key;
    }

    /** Its bound name, cut to three characters, or empty when unregistered or unbound. */
    public static String label() {
        if (key == null || key.isUnbound()) {
            return "";
        }
        String name = key.getTranslatedKeyMessage().getString();
        // "Enter" becomes "Ent"; "F1" stays whole.
        return name.length() <= 3 ? name : name.substring(0, 3);
    }

    /** Each client tick: handles presses of the key and shows the director's answer. */
    public static void tick(Minecraft minecraft) {
        if (key == null) {
            return;
        }
        // Drains every queued click, so presses made between ticks are not lost. Each click asks
        // the director separately.
        while (key.consumeClick()) {
            String message = CutsceneDirector.toggleOrSkip();
            // A null message, or no player, shows nothing, but the toggle or skip has still
            // happened.
            if (message != null && minecraft.player != null) {
                minecraft.player.sendOverlayMessage(Component.literal(message).withStyle(ChatFormatting.GOLD));
            }
        }
    }
}
