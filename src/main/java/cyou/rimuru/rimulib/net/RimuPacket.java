package cyou.rimuru.rimulib.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class RimuPacket<T> {
	private static final Object LOCK = new Object();
	private static RimuPacket<?> newest;
	private static final Map<Class<?>, RimuPacket<?>> BY_CLASS = new ConcurrentHashMap<>();

	private final class_2960 id;
	private final Class<T> type;
	private final BiConsumer<T, class_2540> write;
	private final Function<class_2540, T> read;
	private final RimuPacket<?> before;

	private RimuPacket(class_2960 id, Class<T> type, BiConsumer<T, class_2540> write, Function<class_2540, T> read, RimuPacket<?> before) {
		this.id = id;
		this.type = type;
		this.write = write;
		this.read = read;
		this.before = before;
	}

	/**
	 * Registration holds LOCK so the newest/before chain and the map stay in step. Registering a
	 * type again makes the newer kind win in both the map and the chain walk.
	 */
	public static <T> RimuPacket<T> of(class_2960 id, Class<T> type, BiConsumer<T, class_2540> write, Function<class_2540, T> read) {
		synchronized (LOCK) {
			RimuPacket<T> packet = new RimuPacket<>(id, type, write, read, newest);
			newest = packet;
			BY_CLASS.put(type, packet);
			return packet;
		}
	}

	/**
	 * The lookup uses the payload's exact runtime class, so a subclass of a registered type
	 * throws. A null payload throws NullPointerException at getClass.
	 */
	public static <T> RimuPacket<T> of(T payload) {
		Class<?> type = payload.getClass();
		RimuPacket<?> packet = BY_CLASS.get(type);
		if (packet == null) {
			packet = find(type);
		}
		if (packet == null) {
			throw new IllegalArgumentException("No packet kind for " + type.getName());
		}
		// Unchecked, but both lookups match only an identical class, so T fits.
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

	public class_2960 id() {
		return id;
	}

	public Class<T> type() {
		return type;
	}

	public void write(T payload, class_2540 buf) {
		write.accept(payload, buf);
	}

	public T read(class_2540 buf) {
		return read.apply(buf);
	}
}
