// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** The buffer play payloads are written to. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {

    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
