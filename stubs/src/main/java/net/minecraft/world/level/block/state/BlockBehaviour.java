// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.block.state;

/** What a block is made of, as far as the callers ask: air, ticking, solid, fluid, block entity. */
public abstract class BlockBehaviour {

    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        boolean air;
        boolean randomTicks;
        boolean collision = true;
        /** 0 none, 1 a still fluid, 2 a randomly ticking fluid. */
        int fluid;
        boolean blockEntity;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            air = true;
            collision = false;
            return this;
        }

        public Properties randomTicks() {
            randomTicks = true;
            return this;
        }

        /** A fluid block; a ticking fluid ticks randomly (lava). */
        public Properties liquid(boolean ticking) {
            fluid = ticking ? 2 : 1;
            collision = false;
            return this;
        }

        /** The block carries a block entity. */
        public Properties blockEntity() {
            blockEntity = true;
            return this;
        }
    }
}
