/*
 * Static registry of turn listeners: turn gives the level to each server listener in registration
 * order, then calls Carving.abandonIn, so listeners act before it; turnClient runs each client
 * listener. Copy-on-write lists let listeners register while a turn is iterating without changing
 * that pass.
 */
package cyou.rimuru.rimulib.terrain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

public final class TimeTurn {

	private static final List<Consumer<ServerLevel>> SERVER = new CopyOnWriteArrayList<>();
	private static final List<Runnable> CLIENT = new CopyOnWriteArrayList<>();

	private TimeTurn() {
	}

	public static void onServer(Consumer<ServerLevel> listener) {
		SERVER.add(listener);
	}

	public static void onClient(Runnable listener) {
		CLIENT.add(listener);
	}

	public static void turn(ServerLevel level) {
		for (Consumer<ServerLevel> listener : SERVER) listener.accept(level);
		Carving.abandonIn(level);
	}

	public static void turnClient() {
		for (Runnable listener : CLIENT) listener.run();
	}
}
