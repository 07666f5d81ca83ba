package cyou.rimuru.rimulib.mc1201.terrain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

/**
 * Listeners told when a level's terrain is turned, on the server with the level and on the client
 * without arguments.
 */
public final class TimeTurn {
    private static final List<Consumer<ServerLevel>>
            SERVER = new CopyOnWriteArrayList<>();
    private static final List<Runnable> CLIENT = new CopyOnWriteArrayList<>();

    private TimeTurn() {}

    public static void onServer(Consumer<ServerLevel> listener) {
        SERVER.add(listener);
    }

    public static void onClient(Runnable listener) {
        CLIENT.add(listener);
    }

    /** Runs the server listeners, then abandons the level's carving work. */
    public static void turn(ServerLevel level) {
        for (var listener : SERVER) listener.accept(level);
        // Carving work is abandoned after all listeners have run, so they see it still pending.
        Carving.abandonIn(level);
    }

    /** Runs the client listeners. */
    public static void turnClient() {
        for (var listener : CLIENT) listener.run();
    }
}
