// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.phys.shapes;

/** Who a shape is asked for; the stand-in's shapes are the same for everyone. */
public interface CollisionContext {

    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }
}
