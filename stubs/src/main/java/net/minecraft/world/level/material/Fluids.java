// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.material;

public final class Fluids {

    public static final Fluid EMPTY = new Fluid();
    public static final FlowingFluid WATER = new FlowingFluid();
    public static final FlowingFluid LAVA = new FlowingFluid();

    private Fluids() {
    }
}
