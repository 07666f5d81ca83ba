/*
 * Connects to Rimulib at start-up, registers a two-skill set whose caster only logs, and hooks a
 * handler onto the end of every server tick. The handler's first run, recognised by cut still
 * being null, raises a ward, starts a column carve and erases a freshly placed armor stand,
 * logging each result. Later ticks poll the carve until it reports done, then log two sample block
 * states a single time. The rimulib handle set in onInitialize is also used by ExampleClient, so
 * onInitialize has to run before either logs.
 */
package cyou.rimuru.example;

import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.api.CarveApi;
import cyou.rimuru.rimulib.api.EraseApi;
import cyou.rimuru.rimulib.api.RimulibApi;
import cyou.rimuru.rimulib.api.SkillApi;
import cyou.rimuru.rimulib.api.WardApi;
import cyou.rimuru.rimulib.bulwark.Ward;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

/** A mod that uses Rimulib: it connects, registers skills, and on the first server tick raises a ward, carves a column and erases an armor stand. */
public final class ExampleMod implements ModInitializer {

    /**
     * Used as the mod id when connecting, when registering the skill set and when ExampleClient
     * names its effect stage.
     */
    public static final String ID = "rimulib_example";

    /** This mod's handle in Rimulib; its log is logs/rimulib/rimulib_example.log. */
    static RimuMod rimulib;

    /**
     * Doubles as the first-tick marker: it stays null until the first tick starts the carve, which
     * sends every later tick to the else branch.
     */
    private CarveApi.Cut cut;
    /**
     * Set once the finished carve has been logged, so the completion line is written a single time
     * however many later ticks find done() true.
     */
    private boolean cutReported;

    /** Two skills; a hotkey bar shows them, and the caster runs when one is cast. */
    enum Spark implements Skill {
        FLARE(0xFFFF8800),
        FROST(0xFF88CCFF);

        private final int color;

        Spark(int color) {
            this.color = color;
        }

        /**
         * id is the lowercased constant name, so FLARE gives "flare"; title keeps only the first
         * letter upper case, so FROST gives "Frost".
         */
        @Override public String id() { return name().toLowerCase(); }
        @Override public String tier() { return "Example"; }
        @Override public String title() { return name().charAt(0) + name().substring(1).toLowerCase(); }
        @Override public int color() { return color; }
        @Override public int cooldown() { return 20; }
        @Override public int duration() { return 10; }
        @Override public int defaultKey() { return -1; }
    }

    @Override
    public void onInitialize() {
        rimulib = RimulibApi.connect(ID, ExampleMod.class);
        rimulib.log().info("connected to Rimulib {} (API {}) on {}", RimulibApi.version(), RimulibApi.apiVersion(), RimulibApi.loader());

        // The caster returns true for every cast and does nothing but log the player's name and
        // the skill's title.
        SkillSet set = SkillApi.register(ID, "sparks", 0xFF55CCFF, Spark.values(), (player, skill, tuning) -> {
            rimulib.log().info("{} cast {}", player.getName().getString(), skill.title());
            return true;
        });
        // byIndex(ID, 0) looks up the first registered skill, FLARE, whose title "Flare" ends the
        // line.
        rimulib.log().info("skill set {} registered: {} skills, first {}", set.id, SkillApi.count(ID), SkillApi.byIndex(ID, 0).title());

        ServerTickEvents.END_SERVER_TICK.register(this::tick);
    }

    private void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        if (cut == null) {
            // The ward's threat handler always returns null; hold is given dome(4), 200 and a
            // half-transparent green colour.
            Ward ward = WardApi.raise(level, UUID.randomUUID(), new Vec3(100, 64, 100), 8, (w, threat) -> null)
                    .hold(WardApi.dome(4), 200, 0x8000FF00);
            // (110, 64, 100) is 10 blocks east of the centre, which makes it a point to compare
            // against the centre itself.
            rimulib.log().info("ward raised at {}: holding {}, shelters its centre {}, shelters (110, 64, 100) {}",
                    ward.centre(), ward.holding(), ward.shelters(ward.centre()), ward.shelters(new Vec3(110, 64, 100)));

            cut = CarveApi.column(level, new Vec3(8.5, 70, 8.5), 4).start();
            rimulib.log().info("column cut started over {} chunks", cut.chunks().size());

            // The stand is placed at (200, 64, 200), well away from the ward at (100, 64, 100),
            // and added to the level before it is struck.
            ArmorStand stand = new ArmorStand(level);
            stand.setPos(200, 64, 200);
            level.addFreshEntity(stand);
            EraseApi.strike(EraseApi.unmake(DamageTypes.GENERIC_KILL, DamageTypes.MAGIC), level, stand, null);
            rimulib.log().info("armor stand erased: removed {} ({})", stand.isRemoved(), stand.getRemovalReason());
        } else if (!cutReported && cut.done()) {
            // Flag set before logging, so the completion line is not repeated.
            cutReported = true;
            rimulib.log().info("column cut done by tick {}: (8, 0, 8) is {}, (20, 0, 8) is {}", server.getTickCount(),
                    level.getBlockState(new BlockPos(8, 0, 8)), level.getBlockState(new BlockPos(20, 0, 8)));
        }
    }
}
