// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.input;

/** A typed character as the window reports it. */
public record CharacterEvent(int codepoint, int modifiers) {
}
