/*
 * Describes packet kinds, each pairing an id and payload class with a write function and a read
 * function, and keeps a static map from payload class to kind. The four-argument of builds a kind
 * and registers it, and of(payload) later finds the kind by the payload's runtime class, so
 * registration must come first. write and read only hand off to the stored functions.
 */
package cyou.rimuru.rimulib.mc1211.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** One packet definition, written once and used from either side: an id, payload type and matching codec. */
public final class RimuPacket<T> {
    /**
     * Shared across threads; registering a second kind for the same class replaces the earlier
     * entry.
     */
    private static final Map<Class<?>, RimuPacket<?>> BY_CLASS = new ConcurrentHashMap<>();

    private final ResourceLocation id;
    private final Class<T> type;
    private final BiConsumer<T, FriendlyByteBuf> write;
    private final Function<FriendlyByteBuf, T> read;

    private RimuPacket(ResourceLocation id, Class<T> type, BiConsumer<T, FriendlyByteBuf> write,
                       Function<FriendlyByteBuf, T> read) {
        this.id = id;
        this.type = type;
        this.write = write;
        this.read = read;
    }

    public static <T> RimuPacket<T> of(ResourceLocation id, Class<T> type,
                                       BiConsumer<T, FriendlyByteBuf> write,
                                       Function<FriendlyByteBuf, T> read) {
        RimuPacket<T> packet = new RimuPacket<>(id, type, write, read);
        BY_CLASS.put(type, packet);
        return packet;
    }

    @SuppressWarnings("unchecked")
    public static <T> RimuPacket<T> of(T payload) {
        // The lookup matches the exact getClass(), so a subclass of a registered type finds
        // nothing and throws below, and a null payload throws NullPointerException.
        RimuPacket<T> packet = (RimuPacket<T>) BY_CLASS.get(payload.getClass());
        if (packet == null) {
            throw new IllegalArgumentException("No packet kind for " + payload.getClass().getName());
        }
        return packet;
    }

    public ResourceLocation id() {
        return id;
    }

    public Class<T> type() {
        return type;
    }

    public void write(T payload, FriendlyByteBuf buf) {
        write.accept(payload, buf);
    }

    public T read(FriendlyByteBuf buf) {
        return read.apply(buf);
    }
}
