// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level;

/** A height range cut into 16-high sections from {@link #getMinY}. */
public interface LevelHeightAccessor {

    int getMinY();

    int getHeight();

    /** The highest block y inside the range. */
    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default int getSectionsCount() {
        return getHeight() >> 4;
    }

    default int getMinSectionY() {
        return getMinY() >> 4;
    }

    default int getSectionIndex(int y) {
        return (y >> 4) - getMinSectionY();
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + getMinSectionY();
    }
}
