// Stand-in for Fabric Loader (not served by any registry here): called members only.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
