// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import java.util.ArrayList;
import java.util.List;

/** The structures placed in a level, looked up by position. */
public class StructureManager {

    private final LevelAccessor level;
    private final List<StructureStart> starts = new ArrayList<>();

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    public void addStart(StructureStart start) {
        starts.add(start);
    }

    /** The start of {@code structure} with a piece at {@code pos}, or the invalid start. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart start : starts) {
            if (start.getStructure() == structure && start.getBoundingBox().isInside(pos.getX(), pos.getY(), pos.getZ())) return start;
        }
        return StructureStart.INVALID_START;
    }

    public boolean structureHasPieceAt(int x, int y, int z, StructureStart start) {
        return start.isValid() && start.getBoundingBox().isInside(x, y, z);
    }
}
