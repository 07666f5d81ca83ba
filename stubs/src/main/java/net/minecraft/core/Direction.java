// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.core;

/** The six block faces, numbered as the game stores them (down 0, up 1, north 2, south 3, west 4, east 5). */
public enum Direction {
    DOWN(Axis.Y), UP(Axis.Y), NORTH(Axis.Z), SOUTH(Axis.Z), WEST(Axis.X), EAST(Axis.X);

    private final Axis axis;

    Direction(Axis axis) {
        this.axis = axis;
    }

    public int get3DDataValue() {
        return ordinal();
    }

    public Axis getAxis() {
        return axis;
    }

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    public enum Axis {
        X, Y, Z
    }
}
