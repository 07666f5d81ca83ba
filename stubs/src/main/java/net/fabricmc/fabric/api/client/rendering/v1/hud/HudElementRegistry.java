// Stand-in for Fabric API (not served by any registry here): called members only.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD's elements in drawing order; the game's gui draws them each frame. */
public final class HudElementRegistry {

    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds an element drawn after every element added so far. */
    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element " + id + " is already registered");
        ELEMENTS.put(id, element);
    }

    /** Stand-in: the element under this id, or null. */
    public static synchronized HudElement get(Identifier id) {
        return ELEMENTS.get(id);
    }

    /** Stand-in: draws every element in order, as the game's gui does. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        HudElement[] all;
        synchronized (HudElementRegistry.class) {
            all = ELEMENTS.values().toArray(HudElement[]::new);
        }
        for (HudElement element : all) element.render(graphics, tickCounter);
    }
}
