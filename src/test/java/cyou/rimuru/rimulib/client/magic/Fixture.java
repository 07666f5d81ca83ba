/*
 * Sets up, before any test runs, what a dependent mod would register: three spells on a staff, one
 * spell on a book that opens its own screen, a hidden set and a menu source with a toggle and a
 * one section config page. Because everything sits in static fields and a static block, it is
 * registered once per class load and shared by every test using the fixture. enter gives each test
 * a started client with a fresh player holding the staff. The other helpers drive the menu by
 * aiming the camera at its elements, sending clicks, keys and characters, and reading back drawn
 * frames, played sounds and translations.
 */
package cyou.rimuru.rimulib.client.magic;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.skill.Power;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillHolder;
import cyou.rimuru.rimulib.skill.SkillSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.lwjgl.glfw.GLFW;

/**
 * What a dependent mod sets up before the client starts (a skill set on a staff, a book with its
 * own screen, a menu source with a toggle and a config page), and a player holding the staff.
 */
final class Fixture {

    static final String NS = "wsfix";

    /**
     * A test skill whose key, colour, picker, power and select warning are set per instance;
     * cooldown 40 and duration 0 are fixed.
     */
    record Spell(String id, String title, int color, boolean colorPicker, Power power, String selectWarning,
                 int defaultKey) implements Skill {
        public String tier() { return "Tier " + id; }
        public int cooldown() { return 40; }
        public int duration() { return 0; }
    }

    static final class Holder extends Item implements SkillHolder {
        /**
         * The set is given at construction and returned as is, so each item reports only its own
         * set.
         */
        private final SkillSet set;

        Holder(SkillSet set) {
            super(new Item.Properties());
            this.set = set;
        }

        @Override
        public SkillSet skillSet() {
            return set;
        }
    }

    /**
     * BOLT alone has a colour picker and a Power; RIFT alone has a select warning.
     */
    static final Spell BOLT = new Spell("bolt", "Bolt", 0x3366FF, true, new Power(10, 100, 50, false, 1), null, GLFW.GLFW_KEY_R);
    static final Spell WARD = new Spell("ward", "Ward", 0x44DD88, false, null, null, GLFW.GLFW_KEY_G);
    static final Spell RIFT = new Spell("rift", "Rift", 0x8800FF, false, null, "gui.wsfix.rift_warning", GLFW.GLFW_KEY_V);
    static final Spell PAGE = new Spell("page", "Page", 0xFFFFFF, false, null, null, GLFW.GLFW_KEY_P);
    static final Spell SECRET = new Spell("secret", "Secret", 0, false, null, null, GLFW.GLFW_KEY_K);

    /**
     * The predicate accepts every player, skill and target, so no spell in these sets is refused
     * by it.
     */
    static final SkillSet SET = SkillSet.register(id("staff"), 0x2F86FF, new Spell[]{BOLT, WARD, RIFT}, (p, s, t) -> true);
    static final SkillSet BOOK_SET = SkillSet.register(id("book"), 0xF4B63F, new Spell[]{PAGE}, (p, s, t) -> true);
    /**
     * Registered hidden, with SECRET as its only skill.
     */
    static final SkillSet HIDDEN = SkillSet.registerHidden(id("hidden"), 0, new Skill[]{SECRET});
    /**
     * Both items are registered under the fixture namespace, so their ids match the set ids.
     */
    static final Item STAFF = Registry.register(BuiltInRegistries.ITEM, id("staff"), new Holder(SET));
    static final Item BOOK = Registry.register(BuiltInRegistries.ITEM, id("book"), new Holder(BOOK_SET));

    /** What the book's own screen was opened with. */
    static final List<ItemStack> OWN_SCREEN = new ArrayList<>();
    /**
     * Read and written by the source's toggle.
     */
    static boolean toggle;
    /**
     * The config page's store: value reads it with "false" as default, and change writes into it.
     */
    static final Map<String, String> CHANGES = new HashMap<>();

    /** One section: a switch and a careful button. */
    static final ConfigPage CONFIG = new ConfigPage() {
        public boolean allowed() { return true; }
        public void opened() { }
        public List<Section> sections() {
            return List.of(new Section("main", Component.literal("Main"), List.of(
                    Row.toggle("glow", Component.literal("Glow rows"), Component.literal("Lights the rows")),
                    Row.button("wipe", Component.literal("Wipe notes"), Component.empty(), Component.literal("Wipe"), true))));
        }
        public String value(String key) { return CHANGES.getOrDefault(key, "false"); }
        public void change(String key, String value) { CHANGES.put(key, value); }
        public Note note() { return null; }
    };

    static {
        // The source sorts at order 1000, with everyone and legacy on, and shows the config page
        // and the toggle.
        WhiteSpaceSource.of(NS).order(1000).everyone(true).legacy(true).config(CONFIG)
                .toggle("gui.wsfix.toggle", "gui.wsfix.toggle_hint", () -> toggle, on -> toggle = on);
        // Opening the book hands its stack to this list instead of the menu.
        WhiteSpaceSource.ownScreen(BOOK_SET, OWN_SCREEN::add);
        // The client start registers the keys once; a test class that ran it before these sets
        // existed would have left them keyless, so it is run again for them.
        if (SkillKeys.of(BOLT) == null) {
            try {
                // The flag is static, so it is read and cleared with a null target.
                Field registered = SkillKeys.class.getDeclaredField("registered");
                registered.setAccessible(true);
                registered.setBoolean(null, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            SkillKeys.register();
        }
    }

    private Fixture() {
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NS, path);
    }

    static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** The started client with a fresh player holding the staff, the camera at its eye; nothing played yet. */
    static LocalPlayer enter() {
        mc().start();
        // Menu and client skill state are cleared before a level and player are built, so nothing
        // from an earlier test remains.
        WhiteSpace.clear();
        ClientSkills.clear();
        Minecraft mc = mc();
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.player = new LocalPlayer(mc.level);
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(STAFF));
        mc.gui.setScreen(null);
        // The camera is put at the player's eye with rotation 0, 0, which aim then turns from.
        mc.gameRenderer.mainCamera().setPosition(mc.player.getEyePosition());
        mc.gameRenderer.mainCamera().setRotation(0, 0);
        // The sound log is emptied so sounds() lists only what this test plays.
        mc.getSoundManager().played.clear();
        return mc.player;
    }

    /** The player opens the menu and waits until everything has unfolded. */
    static void openMenu() {
        WhiteSpace.openMenu(mc());
        // Forty ticks let the menu finish unfolding before it is aimed at.
        ticks(40);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) mc().tick();
    }

    /** Turns the camera onto an element of the menu. */
    static void aim(String node) {
        // The rotation that points the camera at the node; null means the node is not laid out,
        // which fails the test.
        float[] at = WhiteSpace.aim(node);
        assertNotNull(at, node + " is not laid out");
        mc().gameRenderer.mainCamera().setRotation(at[0], at[1]);
    }

    static boolean click(String node) {
        aim(node);
        // The click lands on whatever the camera now points at, so aim must come first.
        return WhiteSpace.click(new MouseButtonInfo(1, 0));
    }

    static boolean rightClick(String node) {
        aim(node);
        return WhiteSpace.click(new MouseButtonInfo(3, 0));
    }

    static boolean key(int code) {
        return WhiteSpace.key(new KeyEvent(code, 0, 0));
    }

    static void type(String text) {
        // One character event per code point, so a surrogate pair is sent as one character.
        text.codePoints().forEach(c -> WhiteSpace.character(new net.minecraft.client.input.CharacterEvent(c, 0)));
    }

    /** The paths of the sounds played since {@link #enter}. */
    static List<String> sounds() {
        return mc().getSoundManager().played.stream().map(s -> s.getIdentifier().getPath()).toList();
    }

    /** One frame: the hud (with the menu's element) and the menu's four panel layers. */
    static GuiRenderState frame() {
        GuiRenderState state = new GuiRenderState();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc(), state, 0, 0);
        // The hud renders at partial 1 before the menu's layers are drawn, all into the same
        // state.
        mc().gui.render(graphics, running -> 1F);
        for (int layer = 0; layer < WhiteSpace.LAYERS; layer++) WhiteSpace.drawLayer(graphics, layer, 1F);
        return state;
    }

    static List<String> texts(GuiRenderState state) {
        // Text draws carry their string as what, hence the cast.
        return state.draws.stream().filter(d -> d.kind() == GuiRenderState.Kind.TEXT).map(d -> (String) d.what()).toList();
    }

    static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    static InputConstants.Key keyOf(Skill skill) {
        // The key built from the spell's default key through SkillKeys' scancode.
        return InputConstants.Type.KEYBOARD.getOrCreate(SkillKeys.scancode(((Spell) skill).defaultKey()));
    }
}
