package cyou.rimuru.rimulib.mc1201.client;

import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Picks which mixins a config loads: none on any other Minecraft version,
 *  the world set for configs outside the client package, and the client set
 *  only on the client side. */
public final class MixinGate implements IMixinConfigPlugin {

    /** The Minecraft version every mixin below is written against; on any
     *  other version none of them load. */
    private static final String MINECRAFT = "1.20.1";

    /**
     * The client set. It is returned only for a config in a client package, and only when running
     * on the client side. On a dedicated server such a config loads nothing.
     */
    private static final List<String> MIXINS = List.of(
            "CameraMixin",
            "ClientLeaveRelayMixin",
            "ClientLevelMixin",
            "FontTextureMixin",
            "ForgeHooksClientRelayMixin",
            "GameRendererMixin",
            "GlyphFilterMixin",
            "KeyboardHandlerMixin",
            "KeyboardInputMixin",
            "LevelRendererMixin",
            "LightTextureMixin",
            "MouseHandlerMixin",
            "MouseTurnMixin",
            "SodiumTerrainMixin",
            "SoundBufferLibraryMixin",
            "SoundEngineMixin",
            "SoundOptionsScreenMixin");

    /** The mixins for configs whose package is not a client package. */
    private static final List<String> WORLD = List.of(
            "ChunkGeneratorMixin",
            "ChunkSkyLightSourcesInvoker",
            "ChunkStatusMixin",
            "FlowingFluidMixin",
            "ForgeTickRelayMixin",
            "LevelChunkSectionAccessor",
            "MinecraftServerAccessor",
            "NaturalSpawnerMixin",
            "PersistentEntitySectionManagerAccessor",
            "PlayerRespawnLogicMixin",
            "ProtoChunkTicksAccessor",
            "ServerChunkCacheMixin",
            "ServerLeaveRelayMixin",
            "ServerLevelMixin",
            "ServerPlayerMixin",
            "SpreadingSnowyDirtBlockMixin",
            "StructureManagerMixin");

    /** Set in onLoad: true when the config's mixin package is not a client
     *  package. */
    private boolean world;

    /**
     * The version is checked first, so a mismatch empties both sets. The side is consulted only
     * for client-package configs.
     */
    @Override public List<String> getMixins() {
        if (!MINECRAFT.equals(running())) return List.of();
        if (world) return WORLD;
        boolean client = MixinEnvironment.getCurrentEnvironment().getSide() == MixinEnvironment.Side.CLIENT;
        return client ? MIXINS : List.of();
    }

    /**
     * If the loader class cannot be linked, this returns "". That never equals MINECRAFT, so
     * getMixins returns an empty list.
     */
    private static String running() {
        try { return FMLLoader.versionInfo().mcVersion(); }
        catch (LinkageError otherLoader) { return ""; }
    }

    @Override public void onLoad(String mixinPackage) {
        // Needs a dot on each side: "a.client.mixin" is a client package, but a package ending in
        // ".client" counts as world.
        world = !mixinPackage.contains(".client.");
    }

    @Override public String getRefMapperConfig() { return null; }
    /**
     * Every mixin getMixins returns is applied; the selection happens there alone.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
