/*
 * Registers packet kinds, each pairing an identifier and a value class with a writer and a reader,
 * and carries their values as custom payloads. The four-argument of links each new kind to the
 * previous newest one and indexes it by class in a concurrent map. The one-argument of finds a
 * value's kind by its exact runtime class, falling back to a walk of that chain. Each kind builds
 * its payload type and stream codec once, at construction.
 */
package cyou.rimuru.rimulib.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class RimuPacket<T> {
	/**
	 * Guards newest and the chain walk, so a registration and a lookup never see a half-updated
	 * head.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Head of a singly linked chain of every registered kind, newest first; it is null until the
	 * first registration.
	 */
	private static RimuPacket<?> newest;
	private static final Map<Class<?>, RimuPacket<?>> BY_CLASS = new ConcurrentHashMap<>();

	private final Identifier id;
	private final Class<T> type;
	private final BiConsumer<T, FriendlyByteBuf> write;
	private final Function<FriendlyByteBuf, T> read;
	private final RimuPacket<?> before;
	private final CustomPacketPayload.Type<Payload<T>> payloadType;
	private final StreamCodec<FriendlyByteBuf, Payload<T>> codec;

	private RimuPacket(Identifier id, Class<T> type, BiConsumer<T, FriendlyByteBuf> write, Function<FriendlyByteBuf, T> read, RimuPacket<?> before) {
		this.id = id;
		this.type = type;
		this.write = write;
		this.read = read;
		this.before = before;
		this.payloadType = new CustomPacketPayload.Type<>(id);
		// Decoding wraps the read value with this same kind, so a decoded payload reports this
		// kind's payload type.
		this.codec = CustomPacketPayload.codec((payload, buf) -> write(payload.value(), buf), buf -> new Payload<>(this, read(buf)));
	}

	public static <T> RimuPacket<T> of(Identifier id, Class<T> type, BiConsumer<T, FriendlyByteBuf> write, Function<FriendlyByteBuf, T> read) {
		synchronized (LOCK) {
			RimuPacket<T> packet = new RimuPacket<>(id, type, write, read, newest);
			newest = packet;
			// Registering a second kind for the same class replaces the map entry, so lookup by
			// value returns the later kind while the older one stays in the chain.
			BY_CLASS.put(type, packet);
			return packet;
		}
	}

	public static <T> RimuPacket<T> of(T payload) {
		// Matching is by exact class in both the map and find, so a value whose class is a
		// subclass of a registered type finds no kind and triggers the exception below.
		Class<?> type = payload.getClass();
		RimuPacket<?> packet = BY_CLASS.get(type);
		if (packet == null) {
			packet = find(type);
		}
		if (packet == null) {
			throw new IllegalArgumentException("No packet kind for " + type.getName());
		}
		// The cast holds because the found kind's type is the payload's own class.
		return (RimuPacket<T>) packet;
	}

	// Walks the registration chain from newest to oldest and caches the match.
	private static RimuPacket<?> find(Class<?> type) {
		synchronized (LOCK) {
			for (RimuPacket<?> packet = newest; packet != null; packet = packet.before) {
				if (packet.type == type) {
					BY_CLASS.put(type, packet);
					return packet;
				}
			}
			return null;
		}
	}

	public Identifier id() {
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

	/** The payload type this kind travels as on Fabric's payload networking. */
	public CustomPacketPayload.Type<Payload<T>> payloadType() {
		return payloadType;
	}

	/** Writes and reads the carried value through {@link #write} and {@link #read}. */
	public StreamCodec<FriendlyByteBuf, Payload<T>> codec() {
		return codec;
	}

	public Payload<T> wrap(T value) {
		return new Payload<>(this, value);
	}

	/** One value of a kind, carried as a custom payload. */
	public record Payload<T>(RimuPacket<T> kind, T value) implements CustomPacketPayload {
		@Override
		public Type<Payload<T>> type() {
			// The type comes from the kind, so it always matches the kind whose codec wrote the
			// payload.
			return kind.payloadType;
		}
	}
}
