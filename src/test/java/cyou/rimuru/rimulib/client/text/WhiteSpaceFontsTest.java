/*
 * Checks how WhiteSpaceFonts sorts font atlases it has been told about: note links an atlas
 * identifier to a texture, and smooth and title are then asked about the GPU texture itself. Only
 * rimulib's white_space atlases are smooth, and only the title face is on the title pipeline.
 */
package cyou.rimuru.rimulib.client.text;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.textures.GpuTexture;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** Which font atlases are drawn smooth, and which on the title pipeline. */
class WhiteSpaceFontsTest {

    /**
     * Wraps the atlas in an anonymous texture and notes it under the parsed identifier, then
     * returns the atlas so lookups go by the GPU texture object.
     */
    private static GpuTexture noted(String id) {
        GpuTexture atlas = new GpuTexture(id);
        WhiteSpaceFonts.note(Identifier.parse(id), new AbstractTexture() {
            { texture = atlas; }
        });
        return atlas;
    }

    @Test
    void onlyTheModsWhiteSpaceAtlasesAreSmoothAndOnlyTitlesAreTitles() {
        GpuTexture title = noted("rimulib:white_space_title_20/0");
        GpuTexture text = noted("rimulib:white_space_text_20/0");
        GpuTexture hud = noted("rimulib:tess_label_20/0");
        GpuTexture other = noted("othermod:white_space_title_20/0");

        assertTrue(WhiteSpaceFonts.smooth(title) && WhiteSpaceFonts.title(title));
        assertTrue(WhiteSpaceFonts.smooth(text));
        assertFalse(WhiteSpaceFonts.title(text));
        // The same face name under another namespace counts as neither smooth nor title.
        assertFalse(WhiteSpaceFonts.smooth(hud) || WhiteSpaceFonts.smooth(other) || WhiteSpaceFonts.title(other));
    }
}
