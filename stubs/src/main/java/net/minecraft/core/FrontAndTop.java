// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.core;

/** A facing pair (front and top), as jigsaw blocks and crafters use; front and top lie on different axes. */
public enum FrontAndTop {
    DOWN_EAST(Direction.DOWN, Direction.EAST), DOWN_NORTH(Direction.DOWN, Direction.NORTH),
    DOWN_SOUTH(Direction.DOWN, Direction.SOUTH), DOWN_WEST(Direction.DOWN, Direction.WEST),
    UP_EAST(Direction.UP, Direction.EAST), UP_NORTH(Direction.UP, Direction.NORTH),
    UP_SOUTH(Direction.UP, Direction.SOUTH), UP_WEST(Direction.UP, Direction.WEST),
    WEST_UP(Direction.WEST, Direction.UP), EAST_UP(Direction.EAST, Direction.UP),
    NORTH_UP(Direction.NORTH, Direction.UP), SOUTH_UP(Direction.SOUTH, Direction.UP);

    private final Direction front;
    private final Direction top;

    FrontAndTop(Direction front, Direction top) {
        this.front = front;
        this.top = top;
    }

    public Direction front() {
        return front;
    }

    public Direction top() {
        return top;
    }

    /** The pair, or an exception for a pair that is not one. */
    public static FrontAndTop fromFrontAndTop(Direction front, Direction top) {
        for (FrontAndTop o : values()) if (o.front == front && o.top == top) return o;
        throw new IllegalArgumentException("No orientation with front " + front + " and top " + top);
    }
}
