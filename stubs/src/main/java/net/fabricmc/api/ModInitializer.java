// Stand-in for Fabric Loader (not served by any registry here): called members only.
package net.fabricmc.api;

/** The "main" entrypoint type. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
