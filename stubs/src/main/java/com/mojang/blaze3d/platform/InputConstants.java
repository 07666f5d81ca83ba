// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Keys and mouse buttons by type and code. */
public final class InputConstants {

    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        // Every key event maps to a KEYBOARD key by its key code alone, and the scancode is
        // ignored; Minecraft's getKey gives a KEYSYM key, or a SCANCODE key when the key code is
        // -1.
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    /** The name part of a keyboard usage code: letters, digits, space, F1-F24 and a few named keys. */
    private static String keyboardName(int code) {
        // Codes are read as USB usage codes here (4 is a, 30 is 1), unlike Minecraft, which names
        // keyboard keys from GLFW key codes (GLFW_KEY_A is 65).
        if (code >= 4 && code <= 29) return String.valueOf((char) ('a' + code - 4));
        if (code >= 30 && code <= 38) return String.valueOf((char) ('1' + code - 30));
        if (code >= 58 && code <= 69) return "f" + (code - 57);
        if (code >= 104 && code <= 115) return "f" + (code - 91);
        return switch (code) {
            case 39 -> "0";
            case 40 -> "enter";
            case 41 -> "escape";
            case 42 -> "backspace";
            case 43 -> "tab";
            case 44 -> "space";
            case 76 -> "delete";
            case 79 -> "right";
            case 80 -> "left";
            case 81 -> "down";
            case 82 -> "up";
            case 225 -> "left.shift";
            case 224 -> "left.control";
            default -> code < 0 ? "unknown" : Integer.toString(code);
        };
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE,
        KEYBOARD;

        private final Map<Integer, Key> keys = new HashMap<>();

        public synchronized Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> new Key(this, c));
        }
    }

    /** One key or button; one instance per type and code. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** "key.keyboard.h", "key.keyboard.left.shift", "key.mouse.left"; keyboard codes are usage codes. */
        public String getName() {
            if (type == Type.MOUSE) {
                return "key.mouse." + (value == 1 ? "left" : value == 2 ? "middle" : value == 3 ? "right" : Integer.toString(value));
            }
            return "key.keyboard." + keyboardName(value);
        }

        /** The name the options screen shows for this key. */
        public Component getDisplayName() {
            // Builds literal English text from the name, where Minecraft gives a translatable or
            // platform key-name component.
            String name = getName();
            String last = name.substring(name.lastIndexOf('.') + 1);
            if (type == Type.MOUSE) {
                return Component.literal(value <= 3 ? Character.toUpperCase(last.charAt(0)) + last.substring(1) + " Button" : "Button " + value);
            }
            if (last.length() == 1) {
                return Component.literal(last.toUpperCase(java.util.Locale.ROOT));
            }
            StringBuilder words = new StringBuilder();
            for (String word : name.substring("key.keyboard.".length()).split("\\.")) {
                if (words.length() > 0) words.append(' ');
                words.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return Component.literal(words.toString());
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
