/*
 * Acts as a Mixin config plugin whose one real decision is made in getMixins. That method lists
 * the eleven client Mixins only when Mixin reports the client side and FML reports game version
 * 1.21.1; otherwise it lists none. Every other hook does nothing or accepts every Mixin, so the
 * version gate lives in one place.
 */
package cyou.rimuru.rimulib.mc1211.client;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the version-coupled client Mixins only to the 1.21.1 client.
 *
 * <p>The check reads the version FML actually booted, and reports nothing when FML's classes cannot
 * be linked.</p>
 */
public final class MixinGate implements IMixinConfigPlugin {
    private static final String MINECRAFT = "1.21.1";

    /** The client Mixins. */
    private static final List<String> MIXINS = List.of(
            "CameraMixin",
            "FontTextureMixin",
            "GameRendererMixin",
            "GlyphFilterMixin",
            "GuiMixin",
            "KeyboardHandlerMixin",
            "KeyboardInputMixin",
            "LevelRendererMixin",
            "MouseHandlerMixin",
            "MouseTurnMixin",
            "SoundBufferLibraryMixin"
    );

    @Override
    public List<String> getMixins() {
        // Both checks must pass: on any side other than CLIENT these Mixins are never listed,
        // whatever version is running.
        boolean client = MixinEnvironment.getCurrentEnvironment().getSide() == MixinEnvironment.Side.CLIENT;
        return client && MINECRAFT.equals(running()) ? MIXINS : List.of();
    }

    private static String running() {
        try {
            return FMLLoader.versionInfo().mcVersion();
        } catch (LinkageError otherLoader) {
            // A LinkageError here means FML's classes could not be linked from this class loader.
            // The fallback then fails the equality check in getMixins, so no Mixins are added.
            return "";
        }
    }

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Always true: once getMixins has listed the Mixins, each one applies to its targets.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
