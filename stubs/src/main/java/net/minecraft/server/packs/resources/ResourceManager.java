// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** Where resources are read from. */
public interface ResourceManager extends ResourceProvider {

    /** Every resource under {@code folder} (ids {@code ns:folder/...}) that {@code filter} accepts. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);
}
