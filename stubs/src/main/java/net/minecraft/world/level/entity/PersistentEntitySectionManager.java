// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.entity;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A level's entities: filed by id and UUID, in sections by position, and told to the level's
 * callbacks; closing it saves them to its permanent storage and closes that.
 */
public class PersistentEntitySectionManager<T extends Entity> implements AutoCloseable {

    // Rimulib's ForceDespawn finds the fields below by type: keep one Set, one LevelCallback, one
    // EntityLookup and one EntitySectionStorage.
    private final Set<UUID> knownUuids = new HashSet<>();
    private final LevelCallback<T> callbacks;
    private final EntityPersistentStorage<T> permanentStorage;
    private final EntityLookup<T> visibleEntityStorage = new EntityLookup<>();
    private final EntitySectionStorage<T> sectionStorage;

    public PersistentEntitySectionManager(Class<T> type, LevelCallback<T> callbacks, EntityPersistentStorage<T> permanentStorage) {
        this.callbacks = callbacks;
        this.permanentStorage = permanentStorage;
        this.sectionStorage = new EntitySectionStorage<>(type);
    }

    /** Files a new entity; refused when an entity with its UUID is already known. */
    public boolean addNewEntity(T entity) {
        if (!knownUuids.add(entity.getUUID())) return false;
        long key = SectionPos.asLong(entity.blockPosition());
        EntitySection<T> section = sectionStorage.getOrCreateSection(key);
        section.add(entity);
        visibleEntityStorage.add(entity.getId(), entity.getUUID(), entity);
        entity.setLevelCallback(new Callback(entity, key, section));
        callbacks.onTrackingStart(entity);
        callbacks.onTickingStart(entity);
        return true;
    }

    public T getEntity(int id) {
        return visibleEntityStorage.getEntity(id);
    }

    public T getEntity(UUID uuid) {
        return visibleEntityStorage.getEntity(uuid);
    }

    public List<T> getAllEntities() {
        return visibleEntityStorage.getAllEntities();
    }

    /** Keeps an entity's section current as it moves, and strikes it from the books when removed. */
    private final class Callback implements EntityInLevelCallback {
        private final T entity;
        private long key;
        private EntitySection<T> section;

        Callback(T entity, long key, EntitySection<T> section) {
            this.entity = entity;
            this.key = key;
            this.section = section;
        }

        @Override
        public void onMove() {
            long now = SectionPos.asLong(entity.blockPosition());
            if (now == key) return;
            leaveSection();
            key = now;
            section = sectionStorage.getOrCreateSection(now);
            section.add(entity);
        }

        @Override
        public void onRemove(Entity.RemovalReason reason) {
            leaveSection();
            callbacks.onTickingEnd(entity);
            callbacks.onTrackingEnd(entity);
            visibleEntityStorage.remove(entity.getId(), entity.getUUID(), entity);
            if (reason.shouldDestroy()) callbacks.onDestroyed(entity);
            knownUuids.remove(entity.getUUID());
            entity.setLevelCallback(EntityInLevelCallback.NULL);
        }

        private void leaveSection() {
            section.remove(entity);
            if (section.isEmpty() && sectionStorage.getSection(key) == section) sectionStorage.remove(key);
        }
    }

    /** Writes every entity to the storage. */
    public void saveAll() {
        if (permanentStorage instanceof Saving saving) saving.saveAll();
    }

    @Override
    public void close() throws IOException {
        saveAll();
        permanentStorage.close();
    }

    /** A storage that can be told to write what it holds. */
    public interface Saving {
        void saveAll();
    }
}
