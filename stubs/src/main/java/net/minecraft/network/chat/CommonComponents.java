// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.chat;

/** Shared texts. */
public final class CommonComponents {

    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");

    private CommonComponents() {
    }

    /** {@code caption: ON} or {@code caption: OFF}. */
    public static MutableComponent optionStatus(Component caption, boolean on) {
        return Component.translatable("options.generic_value", caption, on ? OPTION_ON : OPTION_OFF);
    }
}
