// Stand-in for Fabric Loader (not served by any registry here): called members only.
package net.fabricmc.api;

/** The "client" entrypoint type. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
