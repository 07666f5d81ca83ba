// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.material;

/** The fluid in a block state: none, still, or randomly ticking. */
public final class FluidState {

    public static final FluidState EMPTY = new FluidState(true, false);
    public static final FluidState STILL = new FluidState(false, false);
    public static final FluidState TICKING = new FluidState(false, true);

    private final boolean empty;
    private final boolean randomlyTicking;

    private FluidState(boolean empty, boolean randomlyTicking) {
        this.empty = empty;
        this.randomlyTicking = randomlyTicking;
    }

    /** Still fluid is water, ticking fluid lava. */
    public Fluid getType() {
        return empty ? Fluids.EMPTY : randomlyTicking ? Fluids.LAVA : Fluids.WATER;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isRandomlyTicking() {
        return randomlyTicking;
    }
}
