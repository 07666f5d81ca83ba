package cyou.rimuru.rimulib.erase;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

/**
 * How {@link Erasure} treats what it strikes.
 *
 * {@code UNMAKE} takes the thing out of its world without a death, and keeps taking it and fresh
 * spawns around it out for a while. {@code KILL} kills the thing, and kills it again for a while
 * if it does not stay dead.
 */
public record ErasePolicy(
        Mode mode,
        class_5321<class_8110> erase,
        class_5321<class_8110> hit,
        boolean forceKill,
        float maxDamage,
        Intercept intercept) {

    /**
     * Both factories strike outright: forceKill is true, maxDamage infinite and the intercept
     * never handles anything.
     */
    public static ErasePolicy unmake(class_5321<class_8110> erase, class_5321<class_8110> hit) {
        return new ErasePolicy(Mode.UNMAKE, erase, hit, true, Float.POSITIVE_INFINITY, (l, e, s) -> false);
    }

    public static ErasePolicy kill(class_5321<class_8110> erase, class_5321<class_8110> hit) {
        return new ErasePolicy(Mode.KILL, erase, hit, true, Float.POSITIVE_INFINITY, (l, e, s) -> false);
    }

    /** With {@code value} false, infinite damage is dealt as {@code hardest} instead of striking. */
    public ErasePolicy forceKill(boolean value, float hardest) {
        // maxDamage is only read when infinite damage arrives with forceKill false.
        return new ErasePolicy(mode, erase, hit, value, hardest, intercept);
    }

    /** Handle the strike yourself; answer true to say that it has been handled. */
    public ErasePolicy intercept(Intercept rule) {
        return new ErasePolicy(mode, erase, hit, forceKill, maxDamage, rule);
    }

    /** A damage source of the given type, attributed to the attacker while it is still in the world. */
    public class_1282 source(class_3218 level, class_5321<class_8110> type, class_1297 attacker) {
        // A removed attacker is dropped, so the source then names no one.
        class_1297 by = attacker == null || attacker.method_31481() ? null : attacker;
        return new class_1282(
                level.method_30349().method_46762(class_7924.field_42534).method_46747(type), by, by);
    }

    public enum Mode { UNMAKE, KILL }

    /** Gets the first say over a struck living thing; answers whether it handled the strike. */
    @FunctionalInterface
    public interface Intercept {
        /**
         * A true answer ends the strike before players, KILL or UNMAKE are considered.
         */
        boolean handled(class_3218 level, class_1309 victim, class_1282 source);
    }
}
