/*
 * Tests what a dependent mod calls on the menu through MenuApi, with the staff, its spells and the
 * menu source set up by the fixture. Each test starts from enter. The tests cover colours saved
 * per namespace and per skill, opening the menu, key lookups and key hooks, and locked skills
 * listed among a set's rows.
 */
package cyou.rimuru.rimulib.client.magic;

import static cyou.rimuru.rimulib.client.magic.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.rimulib.client.api.MenuApi;
import cyou.rimuru.rimulib.math.Recolor;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What a dependent mod calls on the menu. */
class MenuApiTest {

    @BeforeEach
    void setUp() {
        enter();
    }

    @Test
    void sourcesAndColoursSavedPerNamespace() throws IOException {
        assertSame(WhiteSpaceSource.of(NS), MenuApi.source(NS));
        MenuApi.setColor(BOLT, 0xABCDEF);
        assertEquals(0xABCDEF, MenuApi.color(BOLT));
        assertEquals(Recolor.hex(0xABCDEF), WhiteSpaceTest.saved(WhiteSpaceTest.skillsFile(), "staff.bolt.color"));
        // Setting the authored colour again removes the saved entry instead of storing it.
        MenuApi.setColor(BOLT, BOLT.color());
        assertNull(WhiteSpaceTest.saved(WhiteSpaceTest.skillsFile(), "staff.bolt.color"), "the authored colour is no pick");
        // WARD has no picker, so the new colour is ignored.
        MenuApi.setColor(WARD, 0x123456);
        assertEquals(WARD.color(), MenuApi.color(WARD), "a skill without the picker keeps its colour");
    }

    @Test
    void openIsOpenAndKeyQueries() {
        MenuApi.open();
        assertTrue(MenuApi.isOpen());
        assertTrue(MenuApi.capturesInput());
        assertSame(SkillKeys.of(BOLT), MenuApi.key(BOLT));
        assertNull(MenuApi.key(RIFT));
        assertSame(SkillKeys.menu, MenuApi.menuKey());
        assertNull(MenuApi.binding());
        // The hook claims key 66, so key(66) reports it handled.
        MenuApi.onKey(code -> code == 66);
        assertTrue(key(66), "a registered key hook takes its key first");
    }

    @Test
    void lockedSkillsShowAsRowsThatRefuseAndExplain() {
        LockedSkill sealed = new LockedSkill("sealed", "Tier S", "Sealed", 0xFF0000, 12000, "@keeper", "ward");
        MenuApi.lock(SET, sealed);
        // The locked row is placed after WARD, the skill named as its last argument.
        assertEquals(java.util.List.of(BOLT, WARD, sealed, RIFT), LockedSkill.rows(SET));
        openMenu();
        click("skill:sealed");
        // The deny sound is second to last among those played after the click.
        assertEquals("ws_deny", sounds().get(sounds().size() - 2));
        assertSame(sealed, WhiteSpace.info());
        // The milestone 12000 is shown with thousands grouping.
        assertEquals("12,000", sealed.milestoneText());
    }
}
