// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.input;

/** A key as the window reports it. */
public record KeyEvent(int key, int scancode, int modifiers) {

    /** Key codes are the keyboard's usage codes: 41 is Escape. */
    public boolean isEscape() {
        return key == 41;
    }
}
