// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.renderpearl.api.device;

/** What the device reports about itself. */
public record DeviceInfo(String name, String vendorName, String backendName, String driverInfo, boolean isZZeroToOne) {
}
