// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.SoundBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Util;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

/** Decoded sound files by path, each decoded once. */
public class SoundBufferLibrary {

    private final ResourceProvider resourceManager;
    private final Map<Identifier, CompletableFuture<SoundBuffer>> cache = new ConcurrentHashMap<>();

    public SoundBufferLibrary(ResourceProvider resourceManager) {
        this.resourceManager = resourceManager;
    }

    public CompletableFuture<SoundBuffer> getCompleteBuffer(Identifier location) {
        return cache.computeIfAbsent(location, id -> CompletableFuture.supplyAsync(() -> {
            // A failed decode stays in the cache as a failed future, and so does any Ogg file,
            // since this stub's decoder reads only what javax.sound reads; the game decodes Ogg
            // Vorbis here.
            try (InputStream in = resourceManager.open(id); JOrbisAudioStream stream = new JOrbisAudioStream(in)) {
                return new SoundBuffer(stream.readAll(), stream.getFormat());
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Util.nonCriticalIoPool()));
    }
}
