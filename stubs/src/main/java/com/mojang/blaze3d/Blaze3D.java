// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.blaze3d;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Blaze3D {

    /** Every address handed to the system browser, in order. */
    public static final List<URI> OPENED = new CopyOnWriteArrayList<>();

    private Blaze3D() {
    }

    /** Opens the address in the system browser; the stand-in keeps it instead. */
    public static void openUri(URI uri) {
        OPENED.add(uri);
    }
}
