// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.entity;

/** The level's side of its entity books: told when an entity starts or ends ticking and being tracked. */
public interface LevelCallback<T> {

    void onTickingStart(T entity);

    void onTickingEnd(T entity);

    void onTrackingStart(T entity);

    void onTrackingEnd(T entity);

    void onDestroyed(T entity);
}
