// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.saveddata;

/** Data kept in a server's data storage; written on save when dirty. */
public abstract class SavedData {

    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
