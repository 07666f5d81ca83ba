package cyou.rimuru.rimulib.mc1211.terrain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

/** Listeners called when time turns, on the server per level or on the client; a server turn also abandons the carving in that level. */
public final class TimeTurn {

    /**
     * Copy-on-write lists let a listener register while a turn is being delivered, without a
     * ConcurrentModificationException.
     */
    private static final List<Consumer<ServerLevel>> SERVER = new CopyOnWriteArrayList<>();
    private static final List<Runnable> CLIENT = new CopyOnWriteArrayList<>();

    private TimeTurn() {}

    public static void onServer(Consumer<ServerLevel> listener) {
        SERVER.add(listener);
    }

    public static void onClient(Runnable listener) {
        CLIENT.add(listener);
    }

    public static void turn(ServerLevel level) {
        for (Consumer<ServerLevel> listener : SERVER) listener.accept(level);
        // Runs after all the listeners, so they still see the carving in this level before it is
        // abandoned.
        Carving.abandonIn(level);
    }

    public static void turnClient() {
        for (Runnable listener : CLIENT) listener.run();
    }
}
