/*
 * Checks the mod's sound channels against the game's sound engine. Channel volumes are set from
 * doubles and clamped, saved in the mod config, and scaled by the MASTER channel. A sound is given
 * a channel by its namespace or by a music tag, or gets none, and the engine's per-sound volume
 * follows from that. Further tests cover the channel rows on the sound options screen and their
 * labels, the tick-driven fades of a ScoreCue, and time stretching through StretchedSound and
 * TimeStretch. All of this state is static, so each test starts unpaused with every channel at 1,
 * and ends with the game's master slider back at 1.
 */
package cyou.rimuru.rimulib.client.sound;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.audio.SoundBuffer;

import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.client.api.SoundApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The sound channels, their routing and sliders, score cues and time stretching. */
class SoundTest {

    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Taken from the shared client, so every test reads the same engine.
     */
    private final SoundEngine engine = mc.getSoundManager().getSoundEngine();

    private static Identifier id(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    /**
     * Pitch 1, no looping or delay, no attenuation, at the origin and relative to the listener, so
     * the only volume in play is the one passed in.
     */
    private static SimpleSoundInstance sound(Identifier event, SoundSource source, float volume) {
        return new SimpleSoundInstance(event, source, volume, 1F, SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true);
    }

    @BeforeEach
    void full() {
        mc.setPaused(false);
        // Every channel starts at full volume so earlier tests do not change the expected
        // products.
        for (SoundChannel channel : SoundChannel.values()) channel.set(1);
    }

    @AfterEach
    void back() {
        // Undoes the game master slider moved in the routing test, and refreshes so playing sounds
        // pick up the change.
        mc.options.setSoundSourceVolume(SoundSource.MASTER, 1F);
        mc.getSoundManager().refreshCategoryVolume(SoundSource.MASTER);
    }

    @Test
    void channelVolumesAreSavedAndScaledByMaster() {
        SoundChannel.MASTER.set(0.8);
        SoundChannel.MUSIC.set(0.5);
        // Reloading reads the config back, so the asserts check what was saved, not a cached
        // value.
        Rimulib.config().reload();
        assertEquals(0.5F, Rimulib.config().getFloat("volume.music", -1F));
        assertEquals(0.8F, Rimulib.config().getFloat("volume.master", -1F));
        // MUSIC is scaled by MASTER: 0.5 × 0.8 = 0.4. MASTER itself is not multiplied by itself
        // and stays 0.8.
        assertEquals(0.4F, SoundApi.volume(SoundChannel.MUSIC), 1e-6F);
        assertEquals(0.8F, SoundApi.volume(SoundChannel.MASTER), 1e-6F);
        // Out-of-range input is clamped: 7 gives 1 and -2 gives 0. NaN gives 1.
        SoundChannel.UI.set(7);
        assertEquals(1F, SoundChannel.UI.volume());
        SoundChannel.UI.set(-2);
        assertEquals(0F, SoundChannel.UI.volume());
        SoundChannel.UI.set(Double.NaN);
        assertEquals(1F, SoundChannel.UI.volume());
    }

    @Test
    void soundsPlayOnTheirChannelAndTheMasterSliderMovesOntoEachSound() {
        // Registering the "soundtest" namespace is what puts its sounds on the EFFECTS channel.
        Rimulib.register("soundtest", SoundTest.class);
        SoundChannel.UI.set(0.5);
        SoundChannel.EFFECTS.set(0.25);
        SimpleSoundInstance own = sound(id("rimulib", "ws_open"), SoundSource.PLAYERS, 0.8F);
        SimpleSoundInstance effect = sound(id("soundtest", "beep"), SoundSource.BLOCKS, 1F);
        // music() tags the instance, and the tag outweighs its BLOCKS source.
        SimpleSoundInstance score = SoundApi.music(sound(id("soundtest", "beep"), SoundSource.BLOCKS, 1F));
        SimpleSoundInstance vanilla = sound(id("soundplain", "hum"), SoundSource.BLOCKS, 1F);
        for (SoundInstance s : List.of(own, effect, score, vanilla)) mc.getSoundManager().play(s);

        assertEquals(SoundChannel.UI, SoundApi.channel(own), "Rimulib's own sounds are UI");
        assertEquals(SoundChannel.MUSIC, SoundApi.channel(score), "a tag wins over the source");
        assertNull(SoundApi.channel(vanilla));
        // Each volume is the sound's own volume times its channel: 0.8 × 0.5 = 0.4 for UI, 1 ×
        // 0.25 for EFFECTS. MUSIC is at 1, and the untagged sound is left unscaled.
        assertEquals(0.4F, engine.volume(own), 1e-6F);
        assertEquals(0.25F, engine.volume(effect), 1e-6F);
        assertEquals(1F, engine.volume(score), 1e-6F);
        assertEquals(1F, engine.volume(vanilla), 1e-6F);

        // The game's own master slider is now set to half.
        mc.options.setSoundSourceVolume(SoundSource.MASTER, 0.5F);
        mc.getSoundManager().refreshCategoryVolume(SoundSource.MASTER);
        // The game master is applied per sound, not through the listener's gain.
        assertEquals(1F, engine.listener().getGain(), "the listener stays at full gain");
        assertEquals(0.5F, engine.volume(vanilla), 1e-6F, "master is applied per sound");
        assertEquals(0.4F, engine.volume(own), 1e-6F, "a channel's own master governs it");
        // Stopped so the four sounds do not stay playing into later tests.
        for (SoundInstance s : List.of(own, effect, score, vanilla)) mc.getSoundManager().stop(s);
    }

    @Test
    void theSoundOptionsScreenShowsTheChannelSliders() {
        mc.gui.setScreen(new SoundOptionsScreen(null, mc.options));
        // The rows are read before the screen is closed.
        List<OptionsList.Row> rows = ((OptionsSubScreen) mc.gui.screen()).list().rows();
        mc.gui.setScreen(null);
        // Row 1 is the section header, row 2 MASTER alone and wide, row 3 MUSIC beside EFFECTS,
        // row 4 UI.
        assertEquals(Component.translatable("options.rimulib.sound").getString(), rows.get(1).header().getString());
        assertEquals(List.of(SoundSliders.get(SoundChannel.MASTER)), rows.get(2).options());
        assertTrue(rows.get(2).big());
        assertEquals(List.of(SoundSliders.get(SoundChannel.MUSIC), SoundSliders.get(SoundChannel.EFFECTS)), rows.get(3).options());
        assertEquals(List.of(SoundSliders.get(SoundChannel.UI)), rows.get(4).options());

        OptionInstance<Double> music = SoundSliders.get(SoundChannel.MUSIC);
        music.set(0.999);
        assertEquals(0.999F, SoundChannel.MUSIC.volume(), 1e-6F);
        MutableComponent label = (MutableComponent) music.message();
        assertEquals("options.percent_value", label.getKey());
        // Argument 1 is the percent shown: 0.999 displays as 99, not 100.
        assertEquals(99, label.getArgs()[1], "truncated, not rounded");
        music.set(0.0);
        assertEquals("options.generic_value", ((MutableComponent) music.message()).getKey(), "zero shows as off");
        // Moving the slider also saves the value to the config straight away.
        assertEquals(0F, Rimulib.config().getFloat("volume.music", -1F));
    }

    @Test
    void aScoreCueFadesInAndStopsAfterFadingOut() {
        // Volume 0.8 with a four-tick fade-in, so the volume rises 0.2 per tick.
        ScoreCue cue = new ScoreCue(1F, id("rimulib", "ws_open"), 0.8F, 4, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        mc.getSoundManager().play(cue);
        assertEquals(0F, engine.volume(cue), "starts silent");
        mc.tick();
        mc.tick();
        // After two ticks: 2 × 0.2 = 0.4.
        assertEquals(0.4F, engine.volume(cue), 1e-6F);
        mc.tick();
        mc.tick();
        mc.tick();
        // Five ticks are past the four-tick ramp, so the cue holds at its full 0.8.
        assertEquals(0.8F, engine.volume(cue), 1e-6F);
        // A two-tick fade-out from 0.8 drops 0.4 per tick.
        cue.fadeOut(2);
        mc.tick();
        assertEquals(0.4F, engine.volume(cue), 1e-6F);
        mc.tick();
        // Once the volume reaches zero, the cue is stopped, not just silent.
        assertFalse(engine.isActive(cue));
    }

    @Test
    void timeStretchHalvesTheLengthAndKeepsThePitch() throws IOException {
        StretchedSound fast = new StretchedSound(2F, id("rimulib", "ws_open"), SoundSource.PLAYERS, 1F, 1F,
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        fast.resolve(mc.getSoundManager());
        // A rate of 2 resolves to the "stretch/200/" path, the rate as a percent.
        assertEquals(id("rimulib", "stretch/200/ws_open"), fast.getSound().getLocation());
        StretchedSound plain = new StretchedSound(1.002F, id("rimulib", "ws_open"), SoundSource.PLAYERS, 1F, 1F,
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        plain.resolve(mc.getSoundManager());
        // A rate of 1.002 keeps the plain path, so no stretched copy is asked for.
        assertEquals(id("rimulib", "ws_open"), plain.getSound().getLocation());

        // One second of 440 Hz at 8000 Hz, 16-bit mono.
        short[] samples = new short[8000];
        // 8000 samples at 8000 Hz make one second; amplitude 8000 stays well inside the 16-bit
        // range.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Low byte first, then high byte, to match the little-endian format declared below.
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        // 8000 Hz, 16 bits, mono, signed, little-endian.
        AudioFormat format = new AudioFormat(8000F, 16, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, samples.length), AudioFileFormat.Type.WAVE, wav);

        // TimeStretch.library is static, and constructing a library replaces it, as the assert
        // below shows; finally puts the earlier one back.
        SoundBufferLibrary before = TimeStretch.library;
        try {
            // Only "sounds/tone.ogg" resolves, so the stretched request must be traced back to the
            // unstretched file.
            SoundBufferLibrary library = new SoundBufferLibrary(file -> file.getPath().equals("sounds/tone.ogg")
                    ? Optional.of(() -> new ByteArrayInputStream(wav.toByteArray())) : Optional.empty());
            assertSame(library, TimeStretch.library);
            SoundBuffer out = library.getCompleteBuffer(id("soundtest", "sounds/stretch/200/tone.ogg")).join();
            ShortBuffer stretched = out.data().duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
            // At 200% the 8000 input samples become 4000.
            assertEquals(4000, stretched.remaining());
            int crossings = 0;
            // Counts sign changes between neighbouring samples.
            for (int i = 1; i < stretched.remaining(); i++) {
                if ((stretched.get(i - 1) < 0) != (stretched.get(i) < 0)) crossings++;
            }
            // 440 Hz over the remaining half second is 220 cycles, two crossings each, so 440; the
            // tolerance is 10%.
            assertEquals(440, crossings, 44, "half the time at the same pitch has half the crossings");

            // A 3% rate is refused: join wraps the IllegalArgumentException in a
            // CompletionException.
            CompletionException tooSlow = assertThrows(CompletionException.class,
                    () -> library.getCompleteBuffer(id("soundtest", "sounds/stretch/3/tone.ogg")).join());
            assertInstanceOf(IllegalArgumentException.class, tooSlow.getCause());
        } finally {
            TimeStretch.library = before;
        }
    }
}
