// Stand-in for Fabric Loader (not served by any registry here): called members only.
package net.fabricmc.loader.api;

@FunctionalInterface
public interface Version {
    String getFriendlyString();
}
