// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named binding: its key, whether it is held, and the presses not yet consumed. */
public class KeyMapping {

    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new LinkedHashMap<>();

    private final String name;
    private final Category category;
    private final int order;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int value, Category category, int order) {
        this.name = name;
        this.key = type.getOrCreate(value);
        this.category = category;
        this.order = order;
        synchronized (ALL) {
            ALL.put(name, this);
            MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        }
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    /** The key's name as the options file stores it. */
    public String saveString() {
        return key.getName();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    public boolean isDown() {
        return isDown;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** A press of {@code key}: every mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        synchronized (ALL) {
            for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
                mapping.clickCount++;
            }
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        synchronized (ALL) {
            for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
                mapping.isDown = down;
            }
        }
    }

    /** Rebuilds the key lookup after bindings changed. */
    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping mapping : ALL.values()) {
                MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
            }
        }
    }

    /** A heading the controls screen files bindings under. */
    public record Category(Identifier id) {

        private static final List<Category> SORT_ORDER = new ArrayList<>();

        public static final Category MOVEMENT = register(Identifier.fromNamespaceAndPath("minecraft", "movement"));
        public static final Category INVENTORY = register(Identifier.fromNamespaceAndPath("minecraft", "inventory"));
        public static final Category MISC = register(Identifier.fromNamespaceAndPath("minecraft", "misc"));
        public static final Category DEBUG = register(Identifier.fromNamespaceAndPath("minecraft", "debug"));

        /**
         * Registering the same id twice adds a second entry here, where Minecraft throws
         * IllegalArgumentException for an id already registered.
         */
        public static Category register(Identifier id) {
            Category category = new Category(id);
            synchronized (SORT_ORDER) {
                SORT_ORDER.add(category);
            }
            return category;
        }
    }
}
