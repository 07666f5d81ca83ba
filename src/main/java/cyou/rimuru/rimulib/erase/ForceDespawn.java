package cyou.rimuru.rimulib.erase;

import cyou.rimuru.rimulib.Rimulib;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.util.ClassInstanceMultiMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.LevelCallback;

/**
 * Strikes an entity off the level's books directly.
 *
 * <p>The tick lists, entity managers, lookups, section storages and tracking maps are found
 * reflectively by field type rather than by name, and the found fields are cached per class.
 * Every edit is made only where the map holds this exact entity, and each step is attempted
 * on its own so that one failure does not stop the rest.
 */
public final class ForceDespawn {
    /**
     * EntityTickList can have more than one Int2ObjectMap field. live() picks the one a fresh add
     * lands in, and shared() checks whether two of them point at the same map.
     */
    private static final List<Field> TICK_MAPS = fields(EntityTickList.class,
            type -> type == Int2ObjectMap.class);
    private static final List<Field> BY_ID = fields(EntityLookup.class,
            type -> type == Int2ObjectMap.class);
    private static final List<Field> BY_UUID = fields(EntityLookup.class,
            type -> type == Map.class);
    private static final List<Field> SECTION_MAP = fields(EntitySectionStorage.class,
            type -> type == Long2ObjectMap.class);
    private static final List<Field> SECTION_STORE = fields(EntitySection.class,
            type -> type == ClassInstanceMultiMap.class);
    private static final List<Field> BY_CLASS = fields(ClassInstanceMultiMap.class,
            type -> type == Map.class);
    private static final List<Field> INSTANCES = fields(ClassInstanceMultiMap.class,
            type -> type == List.class);
    private static final List<Field> TRACKED = fields(ChunkMap.class,
            type -> type == Int2ObjectMap.class);
    private static final List<Field> CALLBACK = fields(Entity.class,
            type -> type == EntityInLevelCallback.class);

    /**
     * Both caches are keyed by runtime class, so each level or manager subclass gets its own scan,
     * inherited fields included. The scan runs once per class.
     */
    private static final Map<Class<?>, Books> BOOKS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Shelf> SHELVES = new ConcurrentHashMap<>();
    // Which of the tick list's map fields holds the live map, found once by a probe.
    private static volatile Field liveTicks;

    /** The tick list and entity manager fields of one level class. */
    private record Books(List<Field> tickLists, List<Field> managers) {}

    /** The lookup, section, callback and known-UUID fields of one manager class. */
    private record Shelf(List<Field> lookups, List<Field> sections,
                         List<Field> callbacks, List<Field> known) {}

    /** One reflective edit, run through {@link #attempt}. */
    private interface Step {
        void run() throws ReflectiveOperationException;
    }

    private ForceDespawn() {}

    /** Whether some book of the level files this exact entity — {@link #of} would act. */
    static boolean holds(Level level, Entity entity) {
        try {
            // The checks run in the same order as of(): tick lists, then each manager's lookups
            // and current section, then the chunk map's tracking.
            var books = books(level);
            if (ticks(books, level, entity)) return true;
            for (var f : books.managers) {
                var manager = f.get(level);
                if (manager == null) continue;
                var shelf = shelf(manager);
                if (listed(shelf, manager, entity) || filed(shelf, manager, entity)) return true;
            }
            // The tracking entry is matched by entity id alone, not by identity.
            return level instanceof ServerLevel server && tracked(server, entity) != null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // When the books cannot be read, fall back to the level's own id lookup.
            return level.getEntity(entity.getId()) == entity;
        }
    }

    /** The entity the level's lookups hold under this UUID, if any. */
    static Entity find(ServerLevel level, UUID id) {
        try {
            for (var f : books(level).managers) {
                var manager = f.get(level);
                if (manager == null) continue;
                for (var l : shelf(manager).lookups) {
                    var lookup = l.get(manager);
                    for (var m : BY_UUID) {
                        // A null map in a non-null lookup throws here, which falls through to the
                        // plain UUID lookup below.
                        var found = lookup == null ? null : ((Map<?, ?>) m.get(lookup)).get(id);
                        if (found instanceof Entity entity) return entity;
                    }
                }
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return level.getEntity(id);
        }
    }

    /** Scrubs every book of the level that files this entity. */
    static void of(Level level, Entity entity) {
        // This returns before any listener is called, so an entity no book holds produces no
        // callbacks.
        if (!holds(level, entity)) return;
        final boolean ticking;
        final Books books;
        try {
            books = books(level);
            // Read once, before any edit. untick() below would clear the entry the callbacks
            // depend on.
            ticking = ticks(books, level, entity);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Rimulib.log().warn("[erase] could not read the books of {}", level, e);
            return;
        }
        for (var f : books.managers) {
            attempt(entity, () -> {
                var manager = f.get(level);
                if (manager == null) return;
                var shelf = shelf(manager);
                // This must be read before the lookups are edited a few lines down; otherwise it
                // would always be false and the tracking and destroy callbacks would be skipped.
                final boolean listed = listed(shelf, manager, entity);
                // Listeners are told only about what the books actually held.
                for (var c : shelf.callbacks) {
                    var callbacks = (LevelCallback<Entity>) c.get(manager);
                    if (callbacks == null) continue;
                    if (ticking) attempt(entity, () -> callbacks.onTickingEnd(entity));
                    if (listed) {
                        attempt(entity, () -> callbacks.onTrackingEnd(entity));
                        attempt(entity, () -> callbacks.onDestroyed(entity));
                    }
                }
                // Sections are emptied before lookups. Both steps come after the callbacks, so
                // listeners see the entity still listed.
                for (var s : shelf.sections) attempt(entity, () -> unfile(s.get(manager), entity));
                for (var l : shelf.lookups) attempt(entity, () -> unlist(l.get(manager), entity));
            });
        }
        // Tick lists are edited only after every manager has been told about the entity.
        for (var f : books.tickLists) {
            attempt(entity, () -> untick(f.get(level), entity));
        }
        if (level instanceof ServerLevel server) attempt(entity, () -> untrack(server, entity));
        // Replacing the entity's callback means its later moves or removal no longer report to the
        // books it was just struck from.
        for (var f : CALLBACK) {
            attempt(entity, () -> f.set(entity, EntityInLevelCallback.NULL));
        }
    }

    /** Marks the UUID as known on every entity manager of the level. */
    static void bar(ServerLevel level, UUID id) {
        try {
            for (var f : books(level).managers) {
                var manager = f.get(level);
                // A null manager contributes no fields instead of failing the whole loop.
                for (var k : manager == null ? List.<Field>of() : shelf(manager).known) {
                    var known = (Set<UUID>) k.get(manager);
                    if (known != null) known.add(id);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Rimulib.log().warn("[erase] could not keep the name {} on the level's books", id, e);
        }
    }

    /** Unmarks the UUID on every entity manager, unless an entity is still listed under it. */
    static void unbar(ServerLevel level, UUID id) {
        // find() falls back to level.getEntity on a read failure, so the UUID can still stay
        // marked when reflection fails.
        if (find(level, id) != null) return;
        try {
            for (var f : books(level).managers) {
                var manager = f.get(level);
                for (var k : manager == null ? List.<Field>of() : shelf(manager).known) {
                    var known = (Set<UUID>) k.get(manager);
                    if (known != null) known.remove(id);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Rimulib.log().warn("[erase] could not free the name {} on the level's books", id, e);
        }
    }

    /** Whether the level's tick lists hold the entity. */
    private static boolean ticks(Books books, Level level, Entity entity)
            throws IllegalAccessException {
        for (var f : books.tickLists) {
            final Int2ObjectMap<?> live = live(f.get(level), entity);
            if (live != null && live.get(entity.getId()) == entity) return true;
        }
        return false;
    }

    /** Whether some lookup of the manager lists the entity by id or uuid. */
    private static boolean listed(Shelf shelf, Object manager, Entity entity)
            throws IllegalAccessException {
        for (var l : shelf.lookups) {
            var lookup = l.get(manager);
            if (lookup == null) continue;
            for (var f : BY_ID) {
                if (((Int2ObjectMap<?>) f.get(lookup)).get(entity.getId()) == entity) return true;
            }
            for (var f : BY_UUID) {
                if (((Map<?, ?>) f.get(lookup)).get(entity.getUUID()) == entity) return true;
            }
        }
        return false;
    }

    /** Whether the section storage files the entity in its current section. */
    private static boolean filed(Shelf shelf, Object manager, Entity entity)
            throws IllegalAccessException {
        // Only the section under the entity's current block is looked at. unfile() searches every
        // section when this one misses.
        final long key = SectionPos.asLong(entity.blockPosition());
        for (var s : shelf.sections) {
            var storage = s.get(manager);
            for (var f : SECTION_MAP) {
                final var map = storage == null ? null : f.get(storage);
                final var section = map == null ? null : ((Long2ObjectMap<?>) map).get(key);
                // With take false, pull only reads and changes nothing.
                if (section != null && pull(section, entity, false)) return true;
            }
        }
        return false;
    }

    /** The tick list's live map — told apart by adding the entity to a probe list. */
    private static Int2ObjectMap<?> live(Object list, Entity entity) throws IllegalAccessException {
        // No list, or no map field in EntityTickList, means nothing can tick the entity.
        if (list == null || TICK_MAPS.isEmpty()) return null;
        var f = liveTicks;
        if (f == null) {
            // If the probe throws or no field holds the entity, the first field is used.
            f = TICK_MAPS.get(0);
            try {
                // A fresh list takes the probe's add, so no real list is touched to find the live
                // field.
                var probe = new EntityTickList();
                probe.add(entity);
                for (var m : TICK_MAPS) {
                    var map = m.get(probe);
                    // If several fields hold the entity, the last one wins.
                    if (map != null && ((Int2ObjectMap<?>) map).get(entity.getId()) == entity) f = m;
                }
            } catch (RuntimeException ignored) {}
            // Cached once for all lists, because the fields come from EntityTickList itself rather
            // than the instance's class.
            liveTicks = f;
        }
        return (Int2ObjectMap<?>) f.get(list);
    }

    /** Whether more than one of the list's map fields holds this map. */
    private static boolean shared(Object list, Object map) throws IllegalAccessException {
        int held = 0;
        // Compares references. For example, two fields pointing at one map give held = 2 and
        // return true.
        for (var f : TICK_MAPS) held += f.get(list) == map ? 1 : 0;
        return held > 1;
    }

    /**
     * Drops the entity from the tick list's live map when that map holds it. A map shared
     * by several fields is not edited directly; the list is given an add first, and the
     * removal goes ahead only if the live map is no longer shared afterwards.
     */
    private static void untick(Object list, Entity entity) throws IllegalAccessException {
        var live = live(list, entity);
        if (live == null || live.get(entity.getId()) != entity) return;
        // When the live map is shared, it is read again after the add. If it is still shared,
        // nothing is removed.
        if (shared(list, live)) {
            try {
                ((EntityTickList) list).add(entity);
            } catch (RuntimeException ignored) {}
            live = live(list, entity);
            if (live == null || shared(list, live)) return;
        }
        // The identity is checked again because live may now be a different map than the first
        // read.
        if (live.get(entity.getId()) == entity) live.remove(entity.getId());
    }

    private static void unlist(Object lookup, Entity entity) throws IllegalAccessException {
        if (lookup == null) return;
        for (var f : BY_ID) {
            final Int2ObjectMap<Object> map = (Int2ObjectMap<Object>) f.get(lookup);
            // Both maps are matched by identity. Another entity filed under the same id or UUID is
            // left in place.
            if (map != null && map.get(entity.getId()) == entity) map.remove(entity.getId());
        }
        for (var f : BY_UUID) {
            final Map<Object, Object> map = (Map<Object, Object>) f.get(lookup);
            if (map != null && map.get(entity.getUUID()) == entity) map.remove(entity.getUUID());
        }
    }

    private static void unfile(Object storage, Entity entity) throws IllegalAccessException {
        if (storage == null) return;
        final long key = SectionPos.asLong(entity.blockPosition());
        for (var f : SECTION_MAP) {
            final Long2ObjectMap<Object> map = (Long2ObjectMap<Object>) f.get(storage);
            if (map == null) continue;
            // Try the entity's current section first; if it is not there, search every section.
            final var emptied = new LongArrayList();
            final var here = map.get(key);
            if (here != null && pull(here, entity, true)) {
                // A section is dropped only once nothing is left in it.
                if (((EntitySection<?>) here).isEmpty()) emptied.add(key);
            } else {
                // The entity was not in the section for its current position, so every section is
                // searched. It may be filed under an earlier one.
                for (var e : map.long2ObjectEntrySet()) {
                    if (pull(e.getValue(), entity, true) && ((EntitySection<?>) e.getValue()).isEmpty()) {
                        emptied.add(e.getLongKey());
                    }
                }
            }
            for (long k : emptied) ((EntitySectionStorage<?>) storage).remove(k);
        }
    }

    /** Tells whether this section's stores hold the entity, pulling it out when {@code take} is set. */
    private static boolean pull(Object section, Entity entity, boolean take)
            throws IllegalAccessException {
        boolean found = false;
        for (var s : SECTION_STORE) {
            var store = s.get(section);
            if (store == null) continue;
            for (var f : INSTANCES) {
                final List<Object> all = (List<Object>) f.get(store);
                // Entries are removed by identity, not equals(). found stays true once any store
                // held the entity.
                found |= all != null && (take ? all.removeIf(o -> o == entity) : holdsSame(all, entity));
            }
            // The per-class buckets only need clearing when the entity is taken out.
            if (!take) continue;
            for (var f : BY_CLASS) {
                final Map<Object, List<Object>> by = (Map<Object, List<Object>>) f.get(store);
                if (by == null) continue;
                // The class buckets also count toward found, even if the instance list had already
                // lost the entity.
                for (var list : by.values()) found |= list.removeIf(o -> o == entity);
            }
        }
        return found;
    }

    private static boolean holdsSame(List<Object> all, Entity entity) {
        // Identity comparison, matching the removeIf in pull().
        for (var o : all) if (o == entity) return true;
        return false;
    }

    /** The chunk map's tracking entry for the entity, if any. */
    private static Object tracked(ServerLevel level, Entity entity) throws IllegalAccessException {
        for (var f : TRACKED) {
            var map = f.get(level.getChunkSource().chunkMap);
            // The first non-null entry wins, and it is matched by id only.
            final var tracked = map == null ? null : ((Int2ObjectMap<?>) map).get(entity.getId());
            if (tracked != null) return tracked;
        }
        return null;
    }

    /** Drops the tracking entry and removes the entity's pairing from every player that saw it. */
    private static void untrack(ServerLevel level, Entity entity) throws IllegalAccessException {
        for (var f : TRACKED) {
            var map = f.get(level.getChunkSource().chunkMap);
            // The entry is removed before its fields are read, so it is gone from the map even if
            // the pairing step below is skipped.
            final var tracked = map == null ? null : ((Int2ObjectMap<?>) map).remove(entity.getId());
            if (tracked == null) continue;
            ServerEntity sent = null;
            Set<Object> seenBy = null;
            // Fields of the tracking entry are scanned on every call, not cached. If there are
            // several Set fields, the last one read becomes seenBy.
            for (var t : fields(tracked.getClass(),
                    type -> type == ServerEntity.class || type == Set.class)) {
                if (t.getType() == ServerEntity.class) {
                    sent = (ServerEntity) t.get(tracked);
                } else {
                    seenBy = (Set<Object>) t.get(tracked);
                }
            }
            if (sent == null || seenBy == null) continue;
            // Walking a copy lets seenBy change while pairings are removed. Each removal is its
            // own attempt, so one failing player does not stop the rest.
            for (var c : List.copyOf(seenBy)) {
                if (c instanceof ServerPlayerConnection connection) {
                    final var pairing = sent;
                    attempt(entity, () -> pairing.removePairing(connection.getPlayer()));
                }
            }
            // The set is cleared only after every pairing has been tried.
            seenBy.clear();
        }
    }

    private static Books books(Level level) {
        return BOOKS.computeIfAbsent(level.getClass(), type -> new Books(
                fields(type, t -> t == EntityTickList.class),
                fields(type, t -> !t.isPrimitive() && !t.isArray()
                        && !fields(t, u -> u == EntityLookup.class).isEmpty())));
    }

    private static Shelf shelf(Object manager) {
        return SHELVES.computeIfAbsent(manager.getClass(), type -> new Shelf(
                fields(type, t -> t == EntityLookup.class),
                fields(type, t -> t == EntitySectionStorage.class),
                fields(type, t -> t == LevelCallback.class),
                fields(type, t -> t == Set.class)));
    }

    /** Runs one step, logging a failure instead of passing it on. */
    private static void attempt(Entity entity, Step step) {
        try {
            step.run();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Rimulib.log().warn("[erase] could not strike {} off the level's books", entity, e);
        }
    }

    /** Every non-static field of matching type, inherited ones included, made accessible. */
    private static List<Field> fields(Class<?> owner, Predicate<Class<?>> kind) {
        final var out = new ArrayList<Field>();
        // Subclass fields come first, then each superclass up to, but not including, Object.
        for (var c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
            for (final var f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !kind.test(f.getType())) continue;
                try {
                    // setAccessible can throw a RuntimeException when the module denies access.
                    // Only that field is lost.
                    f.setAccessible(true);
                    out.add(f);
                } catch (RuntimeException e) {
                    // A field that cannot be opened is skipped; the others are still used.
                    Rimulib.log().warn("[erase] {} of {} is shut to us", f.getName(), c.getName(), e);
                }
            }
        }
        return out;
    }
}
