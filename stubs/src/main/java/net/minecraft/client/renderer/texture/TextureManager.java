// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Textures by id. A texture nobody registered is read from {@code assets/<ns>/<path>} on the class
 * path; where that file is missing, the missing texture stands in (label {@link #MISSING}).
 */
public class TextureManager {

    public static final String MISSING = "minecraft:missingno";

    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public synchronized void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public synchronized void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    public synchronized AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, TextureManager::load);
    }

    private static AbstractTexture load(Identifier id) {
        boolean found = TextureManager.class.getClassLoader()
                .getResource("assets/" + id.getNamespace() + "/" + id.getPath()) != null;
        return new Loaded(found ? id.toString() : MISSING);
    }

    /** A texture read from a file (its pixels are not needed here, only its identity). */
    private static final class Loaded extends AbstractTexture {
        Loaded(String label) {
            texture = new GpuTexture(label);
            textureView = new GpuTextureView(texture);
        }
    }
}
