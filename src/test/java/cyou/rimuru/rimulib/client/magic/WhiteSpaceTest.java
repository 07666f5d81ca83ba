/*
 * Drives the White Space skill menu through its own open, key, click, type and tick entry points.
 * It checks the menu's states (WARP_IN, OPEN, WARP_OUT, SHATTER), what its frames draw, and what
 * its controls change and save. Fixture helpers open the menu, click or right-click named targets,
 * send keys and run ticks. The tests wait a set number of ticks between steps before the next
 * input. saved() reloads a properties file on every call, so the asserts see what actually reached
 * disk.
 */
package cyou.rimuru.rimulib.client.magic;

import static cyou.rimuru.rimulib.client.magic.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.rimulib.LogServer;
import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.client.Photosensitive;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.render.WhiteSpacePanel;
import cyou.rimuru.rimulib.client.ui.SaoUi;
import cyou.rimuru.rimulib.math.Recolor;
import cyou.rimuru.rimulib.skill.SkillSet;
import cyou.rimuru.rimulib.skill.Tuning;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** The White Space menu, driven through its own key and click handlers. */
class WhiteSpaceTest {

    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        player = enter();
    }

    /** A value as saved in a properties file under the config directory. */
    static String saved(Path file, String key) throws IOException {
        // Properties.load parses the key=value format and its escapes, so the assert compares the
        // parsed value; a missing key gives null.
        Properties values = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            values.load(in);
        }
        return values.getProperty(key);
    }

    static Path skillsFile() {
        // The file name is the fixture namespace plus _skills.properties. The slider and colour
        // tests read the same file.
        return Rimulib.self().properties(NS + "_skills.properties").path();
    }

    @Test
    void menuKeyOpensWhiteSpaceOrTheHeldItemsOwnScreen() {
        // openMenu plays ws_warp_in and enters WARP_IN. Ten ticks later the state is OPEN, showing
        // the set of the held staff.
        WhiteSpace.openMenu(mc());
        assertEquals("WARP_IN", WhiteSpace.state());
        assertEquals(List.of("ws_warp_in"), sounds());
        ticks(10);
        assertEquals("OPEN", WhiteSpace.state());
        assertSame(SET, WhiteSpace.openSet());

        // A new entry resets things before a held book is tried. The book's item has its own
        // screen, so the menu stays inactive and that screen is recorded instead.
        player = enter();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BOOK));
        WhiteSpace.openMenu(mc());
        assertFalse(WhiteSpace.active());
        assertSame(BOOK, OWN_SCREEN.getLast().getItem());

        player = enter();
        player.setHealth(0);
        WhiteSpace.openMenu(mc());
        assertFalse(WhiteSpace.active(), "a dying player gets no menu");
    }

    @Test
    void drawsTitleItemsPanelRowsSlidersSwitchesAndLogs() {
        openMenu();
        GuiRenderState frame = frame();
        List<String> texts = texts(frame);
        // The title is spaced out and drawn one letter at a time, so each non-space letter must
        // appear as its own text draw.
        SaoUi.spaced(tr("gui.wsfix.void.title")).codePoints().filter(c -> c != ' ')
                .forEach(c -> assertTrue(texts.contains(Character.toString(c)), "title letter " + Character.toString(c)));
        assertTrue(frame.draws.stream().anyMatch(d -> d.kind() == GuiRenderState.Kind.ITEM
                && ((ItemStack) d.what()).getItem() == STAFF));
        // The item panel text takes the skill count, which is 3 for the fixture set (Bolt, Ward,
        // Rift).
        assertTrue(texts.contains(tr("gui.rimulib.void.skills", 3)), "the item panel");
        assertTrue(texts.containsAll(List.of("Bolt", "Ward", "Rift")), "the skill rows");
        assertTrue(texts.contains(tr("gui.rimulib.void.radius")), "the selected skill's sliders");
        assertTrue(texts.containsAll(List.of(tr("gui.rimulib.void.cutscenes"), tr("gui.rimulib.void.photosensitive"),
                tr("gui.wsfix.toggle"))), "the switches");
        // The logs button is drawn exactly when the log server has a URL, so this assert holds
        // whether or not the server started.
        assertEquals(LogServer.url() != null, texts.contains(tr("gui.rimulib.void.logs")));
    }

    /** RGBA bytes of a whole GL texture. */
    static ByteBuffer pixels(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // The buffer holds 4 bytes per texel for RGBA unsigned bytes; for example, a 2×3 texture
        // needs 24 bytes.
        ByteBuffer px = BufferUtils.createByteBuffer(4 * GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH)
                * GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        return px;
    }

    @Test
    void aHudFramePaintsTheLayersOffTheMainTargetAndWarpsThemIntoThePanel() {
        openMenu();
        int main = ((GlTexture) mc().gameRenderer.mainRenderTarget().getColorTexture()).glId();
        // ByteBuffer.equals compares the remaining bytes. An identical snapshot after a full
        // render shows that no layer drew into the main target.
        ByteBuffer before = pixels(main);
        mc().gameRenderer.render(running -> 1F, false);
        assertEquals(before, pixels(main), "the layers stay out of the main target");
        ByteBuffer panel = pixels(((GlTexture) mc().getTextureManager().getTexture(WhiteSpacePanel.ID).getTexture()).glId());
        // Byte 3 of each texel is alpha. One non-zero alpha anywhere in the panel texture is
        // enough to show that something was drawn there.
        assertTrue(java.util.stream.IntStream.range(0, panel.capacity() / 4).anyMatch(i -> panel.get(4 * i + 3) != 0),
                "the layers warped into the panel");
    }

    @Test
    void drawsInfoPopupColourPickerAndConfigPage() {
        openMenu();
        // Right-clicking a skill row opens its info popup. Ten ticks pass before the frame is
        // read.
        assertTrue(rightClick("skill:ward"));
        ticks(10);
        assertTrue(texts(frame()).stream().anyMatch(t -> t.contains(SET.description(WARD).getString())), "the info popup");
        // Key 41 closes the popup, and six ticks pass before the next click; the escape test below
        // follows the same pattern.
        key(41);
        ticks(6);
        click("color.chip:bolt");
        ticks(10);
        assertTrue(texts(frame()).contains(tr("gui.rimulib.void.color_done")), "the colour picker");
        key(41);
        ticks(6);
        click("config");
        ticks(20);
        assertTrue(WhiteSpace.configOpen());
        assertTrue(texts(frame()).contains("Glow rows"), "the config page");
    }

    @Test
    void logsButtonOpensTheLogIndex() {
        String url = LogServer.url();
        assertNotNull(url, "the log server answers on the loopback address");
        openMenu();
        click("window:logs");
        // The last URI in Blaze3D.OPENED must equal the log server's URL.
        assertEquals(URI.create(url), Blaze3D.OPENED.getLast());
    }

    @Test
    void clickSelectsAndTheInfoPopupRebindsAndUnbindsTheKey() throws IOException {
        openMenu();
        assertTrue(click("skill:ward"));
        assertSame(WARD, ClientSkills.selected(SET));
        assertTrue(sounds().contains("staff_select"));
        rightClick("skill:ward");
        ticks(10);
        // The popup's set-key button puts WARD into binding mode, so the next key press becomes
        // its new key.
        click("info:setkey");
        assertSame(WARD, WhiteSpace.binding());
        key(8);
        assertEquals("key.keyboard.e", SkillKeys.of(WARD).saveString());
        // The rebind is written to options.txt at once, under the key_ prefix followed by the
        // mapping name.
        assertTrue(Files.readAllLines(mc().gameDirectory.resolve("options.txt")).contains("key_key.wsfix.staff.ward:key.keyboard.e"));
        assertEquals(List.of(mc().options.keyInventory), SkillKeys.clashes(WARD), "E also opens the inventory");
        ticks(5);
        // Binding again and pressing key 42 leaves the skill unbound. The last line restores the
        // default key so that later tests find WARD on keyOf.
        click("info:setkey");
        key(42);
        assertTrue(SkillKeys.of(WARD).isUnbound());
        SkillKeys.rebind(WARD, keyOf(WARD));
    }

    @Test
    void slidersDragStepAndTakeTypedValuesAfterConfirming() throws IOException {
        SkillTuning.reset(BOLT);
        openMenu();
        // aimSlider returns a camera rotation aimed at 90% along the bolt power slider. The click
        // then lands there through the camera, and the expected power is 90.
        float[] at = WhiteSpace.aimSlider("power:bolt", 0.9F);
        mc().gameRenderer.mainCamera().setRotation(at[0], at[1]);
        WhiteSpace.click(new MouseButtonInfo(1, 0));
        WhiteSpace.release(1);
        assertEquals(90F, SkillTuning.power(BOLT), "dragged to 90% of 10..100");
        // Key 80 steps the power down from 90 to 80, and the new value is saved at once.
        assertTrue(key(80));
        assertEquals(80F, SkillTuning.power(BOLT), "one step down");
        assertEquals("80.0", saved(skillsFile(), "staff.bolt.power"));

        // typed(BOLT, true) switches the slider to typed entry. The finally block switches it back
        // so that a failing assert does not leave later tests in typed mode.
        Tuning.typed(BOLT, true);
        try {
            click("power:bolt");
            // 2000 is above the top of the range, 100, so submitting it with key 40 opens no
            // confirmation.
            type("2000");
            key(40);
            assertNull(WhiteSpace.info(), "100 is the most this range takes");
            key(76);
            type("70");
            key(40);
            // A value in range needs key 40 twice. The first press opens the info confirmation and
            // leaves the power unchanged; the second applies 70 and saves it.
            assertSame(BOLT, WhiteSpace.info(), "a fitting value asks for confirmation first");
            assertNotEquals(70F, SkillTuning.power(BOLT));
            key(40);
            assertEquals(70F, SkillTuning.power(BOLT));
            assertEquals("70.0", saved(skillsFile(), "staff.bolt.power"));
        } finally {
            Tuning.typed(BOLT, false);
        }

        // A hidden set with one skill under its own namespace checks that tuning reads that
        // namespace's skills file. The file is written by hand before the read.
        Spell rod = new Spell("rod", "Rod", 0, false, null, null, 0);
        SkillSet.registerHidden(Identifier.fromNamespaceAndPath("wsfix_rod", "wand"), 0, new Spell[] {rod});
        Path rods = Rimulib.self().properties("wsfix_rod_skills.properties").path();
        Files.createDirectories(rods.getParent());
        Files.writeString(rods, "wand.rod.speed=2.0\n");
        assertEquals(2F, SkillTuning.speed(rod), "a skill without a power range reads its saved speed");
    }

    @Test
    void listScrollsWhenTheRowsDoNotFit() {
        // Shrinking the list room to 30 makes the rows overflow, so maxScroll becomes positive.
        // The finally block sets NaN back.
        WhiteSpace.testListRoom(30F);
        try {
            openMenu();
            frame();
            assertTrue(WhiteSpace.maxScroll() > 0);
            // Key 81 scrolls the list, and after twenty ticks the scroll offset is past 0.
            assertTrue(key(81));
            ticks(20);
            assertTrue(WhiteSpace.listScroll() > 0);
        } finally {
            WhiteSpace.testListRoom(Float.NaN);
        }
    }

    @Test
    void colourPickerSwatchAndHexEntryAreSaved() throws IOException {
        openMenu();
        click("color.chip:bolt");
        ticks(10);
        assertSame(BOLT, WhiteSpace.colorOpen());
        // Swatch 3 sets the colour to PRESETS[3]. Hex entry turns 12ab34 into 0x12AB34 on key 40
        // and saves it as Recolor.hex of that value. Default returns to the skill's built-in
        // colour.
        click("color:swatch:3");
        assertEquals(SkillColors.PRESETS[3], SkillColors.of(BOLT));
        click("color:hex");
        type("12ab34");
        key(40);
        assertEquals(0x12AB34, SkillColors.of(BOLT));
        assertEquals(Recolor.hex(0x12AB34), saved(skillsFile(), "staff.bolt.color"));
        click("color:default");
        assertEquals(BOLT.color(), SkillColors.of(BOLT));
    }

    @Test
    void switchesToggleAndAreSaved() throws IOException {
        openMenu();
        // Each switch state is read before clicking so the asserts hold either way. The end of the
        // test sets the switches back.
        boolean photo = Photosensitive.on();
        click("switch:photo");
        assertEquals(!photo, Photosensitive.on());
        click("switch:toggle");
        assertTrue(toggle);
        click("switch:toggle");
        assertFalse(toggle);
        // Cutscenes are switched on first if needed. Legacy and everyone are then flipped, and
        // cutscenes are switched off last; the config file shows all four values.
        if (!CutsceneDirector.enabled()) click("switch:cutscenes");
        assertTrue(CutsceneDirector.enabled());
        ticks(10);
        boolean legacy = CutsceneDirector.legacy(), everyone = CutsceneDirector.everyoneSet();
        click("switch:legacy");
        click("switch:everyone");
        click("switch:cutscenes");
        Path config = Rimulib.config().path();
        assertEquals(List.of(Boolean.toString(!photo), Boolean.toString(!legacy), Boolean.toString(!everyone), "false"),
                List.of(saved(config, "photosensitive"), saved(config, "cutscenes.legacy"), saved(config, "cutscenes.everyone"),
                        saved(config, "cutscenes")));
        Photosensitive.set(photo);
        CutsceneDirector.setLegacy(legacy);
        CutsceneDirector.setEveryone(everyone);
        CutsceneDirector.setEnabled(true);
    }

    @Test
    void escapeClosesPickerInfoPageAndThenTheMenu() {
        // Key 41 closes one layer per press, innermost first: the colour picker, then the info
        // popup, then the config page, and only then the menu itself.
        openMenu();
        click("color.chip:bolt");
        assertNotNull(WhiteSpace.colorOpen());
        key(41);
        assertNull(WhiteSpace.colorOpen());
        ticks(6);
        rightClick("skill:bolt");
        assertNotNull(WhiteSpace.info());
        key(41);
        assertNull(WhiteSpace.info());
        ticks(6);
        click("config");
        ticks(10);
        click("cfg.switch:glow");
        // A config switch reports its change through CHANGES, with the new value as a string.
        assertEquals("true", CHANGES.get("glow"));
        key(41);
        assertFalse(WhiteSpace.configOpen());
        assertEquals("OPEN", WhiteSpace.state());
        ticks(10);
        key(41);
        assertEquals("WARP_OUT", WhiteSpace.state());
        assertEquals("ws_warp_out", sounds().getLast());
        // After WARP_OUT plays ws_warp_out, eight more ticks end it and the menu is no longer
        // active.
        ticks(8);
        assertFalse(WhiteSpace.active());
    }

    @Test
    void hurtOrDeathShattersTheMenu() {
        openMenu();
        // A non-zero hurtTime over one tick is enough to put the menu into SHATTER and play
        // ws_shatter.
        player.hurtTime = 10;
        ticks(1);
        assertEquals("SHATTER", WhiteSpace.state());
        assertEquals("ws_shatter", sounds().getLast());
        assertTrue(frame().draws.size() > 100, "the broken screen falls in shards");
        // Fourteen more ticks finish the shatter, and the menu is no longer active.
        ticks(14);
        assertFalse(WhiteSpace.active());

        player = enter();
        openMenu();
        // Setting the death screen over the open menu shatters it on the next tick, just as being
        // hurt does.
        mc().gui.setScreen(new DeathScreen(Component.empty(), false));
        ticks(1);
        assertEquals("SHATTER", WhiteSpace.state());
    }
}
