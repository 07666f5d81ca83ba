/*
 * Checks that key mappings exist only for the selectable skills of visible sets, how short key-cap
 * labels and default scancodes are derived, and that pressing those keys in game selects a skill
 * or opens the White Space menu. Each test starts from the player returned by Fixture's enter().
 * Key presses go through the real keyboard handler and are followed by one client tick, so the key
 * handlers run the same way they do in play.
 */
package cyou.rimuru.rimulib.client.magic;

import static cyou.rimuru.rimulib.client.magic.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.client.CutsceneKeys;
import cyou.rimuru.rimulib.client.api.MenuApi;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The skill keys and the menu key, from the client start and its ticks. */
class SkillKeysTest {

    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        // Entering again before each test gives every test its own player; the held-item test
        // below empties that player's hand.
        player = enter();
    }

    /** A key pressed and released in game, then a client tick. */
    private static void press(int code) {
        // Action 1 sends the press and action 0 sends the release. The tick after them lets the
        // client act on the recorded click, and every assert that follows press() depends on that
        // tick.
        mc().keyboardHandler.keyPress(0L, 1, new KeyEvent(code, 0, 0));
        mc().keyboardHandler.keyPress(0L, 0, new KeyEvent(code, 0, 0));
        mc().tick();
    }

    @Test
    void oneKeyPerSelectableSkillOfEachVisibleSet() {
        KeyMapping bolt = SkillKeys.of(BOLT);
        assertEquals("key.wsfix.staff.bolt", bolt.getName());
        assertEquals(id("staff"), bolt.getCategory().id());
        assertEquals("key.keyboard.r", bolt.saveString());
        assertEquals("R", SkillKeys.label(BOLT));
        assertNull(SkillKeys.of(RIFT), "a skill with a select warning gets no key");
        assertNull(SkillKeys.of(SECRET), "a hidden set gets no keys");
        // The skill keys and the menu key must be in the options' key list, because that list is
        // the one saved to options.txt.
        assertTrue(List.of(mc().options.keyMappings).containsAll(List.of(bolt, SkillKeys.of(WARD), SkillKeys.menu)));
        // assertSame shows that MenuApi hands out the very mapping that CutsceneKeys holds.
        assertSame(CutsceneKeys.key(), MenuApi.filmKey());
    }

    @Test
    void keyCapsAndDefaultKeys() {
        // This throwaway mapping lets the label rules be tried on any key without touching the
        // registered keys. It is rebound in place, so each assert reads the label of the key set
        // just before it.
        KeyMapping probe = new KeyMapping("key.wsfix.probe", InputConstants.Type.KEYBOARD, 225, CutsceneKeys.category(), 0);
        assertEquals("LS", SkillKeys.label(probe), "several words give initials");
        probe.setKey(InputConstants.Type.MOUSE.getOrCreate(4));
        assertEquals("B4", SkillKeys.label(probe), "a word led by a digit stays whole");
        probe.setKey(InputConstants.Type.KEYBOARD.getOrCreate(42));
        assertEquals("Bac", SkillKeys.label(probe), "one long word is cut to three");
        // An unbound key gives an empty label.
        probe.setKey(InputConstants.UNKNOWN);
        assertEquals("", SkillKeys.label(probe));
        // scancode maps a GLFW key to a default code. The 0 key gives 39 and F13 gives 0x68. Left
        // shift falls outside letters, digits, space and F-keys, so it gives the unknown value.
        assertEquals(List.of(39, 0x68, InputConstants.UNKNOWN.getValue()), List.of(SkillKeys.scancode(GLFW.GLFW_KEY_0),
                SkillKeys.scancode(GLFW.GLFW_KEY_F13), SkillKeys.scancode(GLFW.GLFW_KEY_LEFT_SHIFT)), "only letters, digits, space and F-keys");
    }

    @Test
    void pressingASkillKeyWhileHoldingTheSetSelectsIt() {
        // keyOf gives a skill's default key. Here the player holds the set's item, so the press
        // selects WARD and plays staff_select.
        press(keyOf(WARD).getValue());
        assertSame(WARD, ClientSkills.chosen(SET));
        assertEquals("staff_select", sounds().getLast());
        // Selecting shows the skill's name in the overlay message, coloured with the skill's own
        // colour.
        Component title = mc().gui.hud.overlayMessage();
        assertEquals("✦ Ward", title.getString());
        assertEquals(Integer.valueOf(WARD.color()), title.getStyle().getColor());

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        press(keyOf(BOLT).getValue());
        assertSame(WARD, ClientSkills.chosen(SET), "not held: the click is used up and nothing is selected");
    }

    @Test
    void menuKeyOpensTheMenuAndClosesIt() {
        // Pressing key 11, the menu key, once puts the menu into WARP_IN.
        press(11);
        assertEquals("WARP_IN", WhiteSpace.state());
        // Twenty ticks let the warp-in pass. The second press then reaches the open menu's own key
        // handler, and its true return means the menu took the key.
        ticks(20);
        assertTrue(key(11), "the menu key inside the menu leaves it");
        assertEquals("WARP_OUT", WhiteSpace.state());
    }
}
