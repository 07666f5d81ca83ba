package cyou.rimuru.rimulib.mc1201.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Describes one packet kind: its channel id, its payload class and its codec.
 *
 * <p>Declare it once, shared by client and server: {@code public static final RimuPacket<X> KIND
 * = RimuPacket.of(id, X.class, X::write, X::read);}</p>
 */
public final class RimuPacket<T> {

    private static final Map<Class<?>, RimuPacket<?>> BY_CLASS = new ConcurrentHashMap<>();

    private final ResourceLocation id;
    private final Class<T> type;
    private final BiConsumer<T, FriendlyByteBuf> write;
    private final Function<FriendlyByteBuf, T> read;

    private RimuPacket(ResourceLocation id, Class<T> type,
                       BiConsumer<T, FriendlyByteBuf> write, Function<FriendlyByteBuf, T> read) {
        this.id = id;
        this.type = type;
        this.write = write;
        this.read = read;
    }

    /** Creates a packet kind and records it as the kind for its payload class. */
    public static <T> RimuPacket<T> of(ResourceLocation id, Class<T> type,
                                       BiConsumer<T, FriendlyByteBuf> write,
                                       Function<FriendlyByteBuf, T> read) {
        RimuPacket<T> kind = new RimuPacket<>(id, type, write, read);
        // The latest kind declared for a class wins the lookup used when sending; declare each
        // payload class once.
        BY_CLASS.put(type, kind);
        return kind;
    }

    /**
     * Finds the kind by the payload's exact runtime class; throws if none was declared.
     */
    @SuppressWarnings("unchecked")
    public static <T> RimuPacket<T> of(T payload) {
        // The cast holds because the map only ever pairs a class with a kind of that same type.
        RimuPacket<T> kind = (RimuPacket<T>) BY_CLASS.get(payload.getClass());
        if (kind == null) {
            throw new IllegalArgumentException("No packet kind for " + payload.getClass().getName());
        }
        return kind;
    }

    public ResourceLocation id() {
        return id;
    }

    public Class<T> type() {
        return type;
    }

    public void write(T payload, FriendlyByteBuf buffer) {
        write.accept(payload, buffer);
    }

    public T read(FriendlyByteBuf buffer) {
        return read.apply(buffer);
    }
}
