package cyou.rimuru.rimulib.mc1201.client.magic;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.mc1201.RimuSounds;
import cyou.rimuru.rimulib.mc1201.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1201.client.ui.WhiteSpaceMirror;
import cyou.rimuru.rimulib.mc1201.skill.Skill;
import cyou.rimuru.rimulib.mc1201.skill.SkillHolder;
import cyou.rimuru.rimulib.mc1201.skill.SkillSet;
import cyou.rimuru.rimulib.mc1201.skill.Tuning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The open face of the skill system: one shared space where the skills of every
 * SkillHolder item on the client are chosen and tuned. It is a <em>world overlay</em>,
 * not a Screen — it runs on the client's own input hooks while the world keeps going.
 *
 * <p>Entering is a warp; leaving is a warp-out; being hurt shatters it. Tuning
 * changed while it is open takes effect at once.
 *
 * <p>Only a carried item lets one of its skills be chosen.
 */
public final class WhiteSpace {
    static final int WARP_IN_TICKS = 10;
    static final int WARP_OUT_TICKS = 8;
    static final int SHATTER_TICKS = 14;

    /** Tick at which the first page's gold and content arrive on entry. */
    static final int FIRST_OPEN = 13;

    static final int INFO_OPEN_TICKS = 8;
    static final int INFO_CLOSE_TICKS = 5;

    enum State { CLOSED, WARP_IN, OPEN, WARP_OUT, SHATTER }

    /** Every SkillHolder item, in discovery order: index is identity everywhere. */
    static final List<Item> ITEMS = new ArrayList<>();
    private static ItemStack pending = ItemStack.f_41583_;
    static final List<SkillSet> SETS = new ArrayList<>();
    static final List<ItemStack> STACKS = new ArrayList<>();
    static boolean[] carried = new boolean[0];

    // Transition state; the entry rotation is kept here.
    static State state = State.CLOSED;
    static int clock, stateAt;
    static float yaw0, pitch0, frozenYaw, frozenPitch;
    static int open = -1;

    /** Per ITEMS index: whether the set's cutscenes are filmed. */
    static final List<Boolean> FILMS = new ArrayList<>();
    static float goldAt, contentAt;
    static int prev = -1;
    static float prevAt;

    /** The open folio. One at a time. */
    static Info info;
    /** The folio that just closed, kept while it folds shut. */
    static Info closing;
    /** The skill waiting for a key to bind to it. */
    static Skill binding;

    /** What the cursor is over right now — the plate the spring highlight eases toward. */
    static String hovered;
    private static String lastHovered;
    /** Per element: {value last tick, value this tick} of the hover spring. */
    static final Map<String, float[]> SPRINGS = new HashMap<>();

    // Press dip: the pressed cell and when it was pressed.
    static String pressed;
    static int pressedAt = -100;
    /** The plate whose skill was chosen; the space leaves a few ticks later. */
    static String chosen;
    static int chosenAt = -100;
    private static int outAt = -1;

    /** A denied plate and when. */
    static String denied;
    static int deniedAt = -100;

    // Live controls: moving a value changes SkillTuning at once.
    static String dragging;
    private static final float[] SWITCH_KNOB = new float[2];
    private static final float[] EVERYONE_KNOB = new float[2];
    /** The legacy switch's knob. */
    private static final float[] LEGACY_KNOB = new float[2];
    private static final float[] EVERYONE_OPEN = new float[2];
    private static double scrollTurn;
    /** The slider the accumulated fraction belongs to: turning onto a slider must not inherit the notches scrolled anywhere before it. */
    private static String scrolled;
    /** Last value movement, for the soft tick. */
    static int movedAt = -100;
    private static int tickSoundAt = -10;

    /** Content vertical scroll, eased toward its target. */
    static float listScroll, listScrollO, listScrollTo, maxScroll;
    static boolean revealSelected;
    /** Fractional wheel clicks (free-scroll packets can arrive in sub-notch parts). */
    private static double listTurn;

    /** Last hand-turn of the content list. */
    private static int listScrolledAt = -100;

    private static ClientLevel level;
    private static LocalPlayer player;
    private static float lastHealth;
    private static int lastHurt;
    private static boolean hideGuiWas;

    /** Sideways direction of the blow, in [-0.5, 0.5]. */
    static float impact;

    private static final float YAW_LIMIT = 55f, PITCH_LIMIT = 45f;

    /** One open folio: which skill, where it came from, and where it sits in the view. */
    static final class Info {
        final Skill skill;
        /** The item index of the page it belongs to. */
        final int item;
        /** The id of the plate that opened it. */
        final String source;
        /** Centre of the plate that opened it. */
        final Vector3f from;
        final int fromW, fromH;
        /** Where the folio sits, in plate units. */
        final float x, y;
        /** The clock at open. */
        final int openedAt;
        int closedAt = -1;

        Info(Skill skill, int item, String source, Vector3f from, int fromW, int fromH, float x, float y, int openedAt) {
            this.skill = skill;
            this.item = item;
            this.source = source;
            this.from = from;
            this.fromW = fromW;
            this.fromH = fromH;
            this.x = x;
            this.y = y;
            this.openedAt = openedAt;
        }
    }


    private WhiteSpace() {
    }

    // ── lifecycle ──────────────────────────────────────────────────────

    /** True while the space takes the input and holds the view. */
    public static boolean capturesInput() {
        return state == State.WARP_IN || state == State.OPEN;
    }

    /** Any state but closed. */
    public static boolean active() {
        return state != State.CLOSED;
    }

    /** Engulfs the world: open, or the first ticks of the warp-out. */
    public static boolean covered() {
        // The world is hidden for the whole OPEN state and for the first 3 of the 8 warp-out
        // ticks.
        return state == State.OPEN
                || state == State.WARP_OUT
                    && clock - stateAt < 3;
    }

    // ── open ───────────────────────────────────────────────────────────

    /** The bound key: a held item with its own screen opens that screen; anything else opens the space. */
    public static void openMenu(Minecraft minecraft) {
        LocalPlayer p = minecraft.f_91074_;
        if (p ==
                null) {
            return;
        }
        ItemStack[] hands = {p.m_21205_(), p.m_21206_()};
        for (ItemStack stack : hands) {
            if (!(stack.m_41720_() instanceof SkillHolder holder)) {
                continue;
            }
            // Only the first held SkillHolder is checked. If its source has no own screen, the
            // space opens even if the offhand item has one.
            Consumer<ItemStack> own = WhiteSpaceSource.ownScreen(holder.skillSet());
            if (own !=
                    null) {
                own.accept(stack);
                return;
            }

            break;
        }
        open(minecraft);
    }

    public static void open(Minecraft minecraft) {
        LocalPlayer p = minecraft.f_91074_;
        if (p ==
                null || state != State.CLOSED || p.m_21224_()) {
            return;
        }
        // One cutscene performance at a time.
        if (CutsceneDirector.holding()
                || WhiteSpaceSource.anyBlocked()) {
            return;
        }
        // Discovery runs once, when ITEMS is first empty. The second call just returns the cached
        // list.
        items();

        // Nothing to show: no SkillHolder item was found.
        if (items()
                .isEmpty()) {
            return;
        }
        updateCarried(p);
        state = State.WARP_IN;
        clock = 0;
        stateAt = 0;
        yaw0 = p.m_146908_();
        pitch0 = p.m_146909_();
        level = minecraft.f_91073_;
        player = p;
        lastHealth = p.m_21223_();
        lastHurt = p.f_20916_;
        open = firstOpen(p);
        // The first page's gold and content arrive once the warp has settled.
        goldAt = FIRST_OPEN;
        contentAt = FIRST_OPEN;
        prev = -1;
        info = null;
        closing = null;
        binding = null;
        hovered = null;
        lastHovered = null;
        SPRINGS.clear();
        pressed = null;
        chosen = null;
        denied = null;
        dragging = null;
        // Each knob starts both its frames at the current value, so nothing animates on entry.
        SWITCH_KNOB[0] = SWITCH_KNOB[1] = CutsceneDirector.enabled() ? 1f : 0f;
        EVERYONE_KNOB[0] = EVERYONE_KNOB[1] = CutsceneDirector.everyoneSet() ? 1f : 0f;
        LEGACY_KNOB[0] = LEGACY_KNOB[1] = CutsceneDirector.legacy() ? 1f : 0f;
        EVERYONE_OPEN[0] = EVERYONE_OPEN[1] = CutsceneDirector.enabled() ? 1f : 0f;
        outAt = -1;
        listScrollO = listScroll = 0;
        listScrollTo = 0;
        listScrolledAt = -100;
        listTurn = 0;
        hoverSoundAt = -10;
        tickSoundAt = -10;
        revealSelected = true;
        WhiteSpaceRenderer.reset();
        // Pressed keys must not keep acting through the opening warp.
        KeyMapping.m_90847_();
        // Remember the HUD switch and keep the HUD shown while the space is up.
        hideGuiWas = minecraft.f_91066_.f_92062_;
        // The user's hide-GUI setting is saved and restored in finish() or clear().
        minecraft.f_91066_.f_92062_ = false;
        play(RimuSounds.WS_WARP_IN, 1f, 0.65f);
    }

    static void leave() {
        if (!capturesInput()) {
            return;
        }
        freezeView();
        state = State.WARP_OUT;
        stateAt = clock;
        binding = null;
        dragging = null;
        // Tuning is flushed on every exit path, so an uncommitted drag is never lost.
        SkillTuning.flush();

        // Put the view back where it was at entry.
        restoreRotation();
        play(RimuSounds.WS_WARP_OUT, 1f, 0.6f);
    }

    /**
     * A hit — the crack-and-shatter. Also ends any binding in progress: a key is
     * never kept caught while the player is being hurt.
     */
    private static void shatter(LocalPlayer p) {
        freezeView();
        state = State.SHATTER;
        stateAt = clock;
        binding = null;
        dragging = null;
        SkillTuning.flush();
        // Sine of the hurt direction gives the sideways part of the blow. The clamp then halves it
        // into the [-0.5, 0.5] range of impact.
        float toFrontX = -(float) Math.sin(Math.toRadians(p.m_264297_()));
        impact = Mth.m_14036_(toFrontX, -1f, 1f) * 0.5f;
        restoreRotation();
        play(RimuSounds.WS_SHATTER, 1f, 0.85f);
    }

    /** Session end (disconnect or player swap): drop the plate without animating. */
    public static void clear() {
        boolean was = state != State.CLOSED;
        pending = ItemStack.f_41583_;
        state = State.CLOSED;
        info = null;
        closing = null;
        binding = null;
        dragging = null;
        SkillTuning.flush();
        level = null;
        player = null;
        if (was) {
            // The HUD switch must not outlive the plate.
            Minecraft.m_91087_().f_91066_.f_92062_ = hideGuiWas;
        }
    }

    private static void finish(Minecraft minecraft) {
        state = State.CLOSED;
        ItemStack waiting = pending;
        pending = ItemStack.f_41583_;
        dragging = null;
        SkillTuning.flush();
        info = null;
        closing = null;
        level = null;
        player = null;
        // Hand the key states back to the world.
        KeyMapping.m_90829_();
        minecraft.f_91066_.f_92062_ = hideGuiWas;
        if (!waiting.m_41619_() && minecraft.f_91080_ ==
                null) {
            // An item picked in the space whose source has its own screen opens it now.
            Consumer<ItemStack> own = WhiteSpaceSource.ownScreen(((SkillHolder) waiting.m_41720_()).skillSet());
            if (own !=
                    null) {
                own.accept(waiting);
            }

        }
    }

    /** Pin where the view faces at release, as offsets from the captured yaw. */
    private static void freezeView() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ !=
                null) {
            // Yaw is stored relative to the entry yaw and wrapped to [-180, 180), matching the
            // live value from view().
            frozenYaw = Mth.m_14177_(minecraft.f_91074_.m_5675_(1f) - yaw0);
            frozenPitch = minecraft.f_91074_.m_5686_(1f);
        }

    }

    /** Snap the player back to the entry rotation, previous-tick values included. */
    private static void restoreRotation() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p ==
                null) {
            return;
        }
        p.m_146922_(yaw0);
        p.m_146926_(pitch0);
        // The previous-tick and body/head yaws are set too, so the first frame after restoring
        // does not interpolate from the old look.
        p.f_19859_ =
                p.f_20885_ =
                        p.f_20886_ =
                                p.f_108585_ =
                                        p.f_108587_ = yaw0;
        p.f_19860_ =
                p.f_108586_ =
                        p.f_108588_ = pitch0;
    }

    public static void tick(Minecraft minecraft) {
        if (state == State.CLOSED) {
            return;
        }
        LocalPlayer p = minecraft.f_91074_;
        // A different player object or level means the session changed. The plate is dropped
        // without finish(), so no pending screen opens.
        if (p ==
                null || p !=
                player || minecraft.f_91073_ !=
                level) {
            // Different session entirely — drop the plate.
            clear();
            return;
        }
        clock++;

        // Hover springs ease every plate toward its hovered state; settled ones leave the map.
        for (Map.Entry<String, float[]> spring : SPRINGS.entrySet()) {
            float[] v = spring.getValue();
            // The previous value is saved before the step, so spring() can interpolate between
            // ticks by partial.
            v[0] = v[1];
            // Every spring eases toward 0 once capture ends, so highlights fade out during
            // warp-out and shatter.
            float target = spring.getKey().equals(hovered) && capturesInput() ? 1f : 0f;

            // Halving the gap each tick gives 0.5, 0.75, 0.875 for a newly hovered plate.
            v[1] +=
                    (target - v[1]) * 0.5f;
        }
        // The plate under the cursor gets a spring the first time it is hovered.
        if (hovered !=
                null && capturesInput()) {
            SPRINGS.computeIfAbsent(hovered, k -> new float[2]);

        }

        // Springs are only dropped once the space stops capturing input. While open, a settled
        // spring stays, so a plate hovered again does not restart from a fresh array.
        SPRINGS.values().removeIf(v -> v[0] < 0.002f && v[1] < 0.002f && !capturesInput());

        // The live switches ease toward their current value.
        SWITCH_KNOB[0] = SWITCH_KNOB[1];

        SWITCH_KNOB[1] += ((CutsceneDirector.enabled() ? 1f : 0f) - SWITCH_KNOB[1]) * 0.6f;
        EVERYONE_KNOB[0] = EVERYONE_KNOB[1];
        EVERYONE_KNOB[1] += ((CutsceneDirector.everyoneSet() ? 1f : 0f) - EVERYONE_KNOB[1]) * 0.6f;
        LEGACY_KNOB[0] = LEGACY_KNOB[1];
        LEGACY_KNOB[1] += ((CutsceneDirector.legacy() ? 1f : 0f) - LEGACY_KNOB[1]) * 0.6f;
        EVERYONE_OPEN[0] = EVERYONE_OPEN[1];

        EVERYONE_OPEN[1] += ((CutsceneDirector.enabled() ? 1f : 0f) - EVERYONE_OPEN[1]) * 0.45f;
        listScrollO = listScroll;

        listScroll += (listScrollTo - listScroll) * 0.45f;
        // Snap the last sliver so the ease settles.
        if (Math.abs(listScrollTo - listScroll) < 0.05f) {
            listScroll = listScrollTo;
        }

        updateCarried(p);
        if (dragging !=
                null && !minecraft.m_91302_()) {
            // Losing window focus lets go of the slider.
            release(0);

        }

        if (capturesInput()) {
            // Any hurt, a block or the death screen shatters the space; any other screen closes it.
            boolean hurt = p.f_20916_ > lastHurt || p.m_21223_() < lastHealth - 0.01f || p.m_21224_();
            // Shatter is checked before the screen test, so the death screen shatters rather than
            // closing politely.
            if (hurt || WhiteSpaceSource.anyBlocked() || minecraft.f_91080_ instanceof DeathScreen) {
                shatter(p);

            } else if (minecraft.f_91080_ !=
                    null) {
                // A screen opened: close politely.
                leave();

            } else if (outAt >= 0 && clock >= outAt) {
                // The chosen skill has run out of the space.
                leave();

            }

        }
        // Health and hurt time are taken every tick, even while closing, so only changes since the
        // previous tick count as a new hit.
        lastHealth = p.m_21223_();
        lastHurt = p.f_20916_;

        // One tick each time the aim lands on a different plate, so a sweep reads as a run of clicks.
        if (hovered !=
                null && !hovered.equals(lastHovered) && capturesInput() && clock - hoverSoundAt >= 2
                && !hovered.equals("info")) {
            play(RimuSounds.WS_HOVER, 1f, 0.25f);
            hoverSoundAt = clock;
        }

        lastHovered = hovered;

        // The reveal swell fires once its gold has arrived.
        if (open >= 0 && capturesInput() && clock == (int) Math.ceil(goldAt)) {
            play(RimuSounds.WS_OPEN, 1f, 0.45f);
        }

        // A closed folio is kept for its short fold, then forgotten.
        if (closing != null && clock - closing.closedAt >= 5) {
            closing = null;
        }

        // Phase promotions on the counting clock.
        if (state == State.WARP_IN && clock - stateAt >= WARP_IN_TICKS) {
            state = State.OPEN;
            stateAt = clock;

        } else if (
                state ==
                        State.WARP_OUT && clock - stateAt >= WARP_OUT_TICKS || state ==
                        State.SHATTER && clock - stateAt >= SHATTER_TICKS) {
            finish(minecraft);
        }

    }

    // ── input ──────────────────────────────────────────────────────────

    private static int hoverSoundAt = -10;

    public static void key(int key, int scancode, int modifiers) {
        if (!capturesInput()) {
            return; // the world owns input once the space is closing
        }

        if (binding !=
                null) {
            // Waiting for a key: Escape keeps the old one, Delete or Backspace
            // unsets it, any other key becomes the binding.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                // keep the current binding
            } else if (key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE) {
                SkillKeys.rebind(binding, InputConstants.f_84822_);
                play(RimuSounds.WS_BOUND, 0.8f, 0.45f);
            } else {
                SkillKeys.rebind(binding, InputConstants.m_84827_(key, scancode));
                play(RimuSounds.WS_BOUND, 1f, 0.45f);
            }

            binding = null;
            return;
        }

        if (chosen != null) {
            return; // the skill is on its way out
        }

        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (info != null) {
                closeInfo();

            } else {
                leave();
            }

            return;
        }

        // Pressing the menu key again closes the space.
        if (
                SkillKeys.menu.m_90832_(key, scancode)) {
            leave();
            return;

        }

        // Left/Right step the hovered slider; Up/Down and Page Up/Down scroll the
        // list — only with no folio open.

        if (isSlider(hovered) && info ==
                null && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
            step(hovered, key == GLFW.GLFW_KEY_RIGHT ? 1 : -1);
            return;
        }

        if (maxScroll > 0 && info ==
                null && (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN)) {
            turnList(key == GLFW.GLFW_KEY_DOWN ? 1 : -1);
            return;

        }

        if (
                maxScroll > 0 && info == null && (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN)) {
            int groups = WhiteSpaceRenderer.pageGroups(listScrollTo);
            turnList(key == GLFW.GLFW_KEY_PAGE_DOWN ? groups : -groups);
            return;
        }

        // A skill's own key chooses it while its page is open.
        if (open >= 0) {
            for (Skill skill : set(open).skills) {
                KeyMapping mapping = SkillKeys.of(skill);
                if (mapping != null && mapping.m_90832_(key, scancode)) {
                    choose(skill, "skill:" + skill.id());
                    return;
                }
            }
        }
    }

    public static void click(int button, int modifiers) {
        if (!capturesInput()) {
            return;
        }

        // On macOS a Ctrl-click counts as a right click.
        int b = button;
        // Ctrl-click on macOS becomes a right click. This happens before the menu-button test, so
        // it reaches rightClick.
        if (b == 0 && Util.m_137581_() == Util.OS.OSX && (modifiers & GLFW.GLFW_MOD_CONTROL) !=
                0) {
            b = 1;

        }

        if (binding !=
                null) {
            // Only the extra mouse buttons bind; left, right and middle just cancel.
            if (b > GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
                SkillKeys.rebind(binding, InputConstants.Type.MOUSE.m_84895_(b));
                play(RimuSounds.WS_BOUND, 1f, 0.45f);
            }

            binding = null;
            return;
        }

        if (chosen != null) {
            return;
        }

        if (SkillKeys.menu.m_90830_(b)) {
            leave();
            return;
        }

        // Pick what lies under the cursor and press it.
        Minecraft minecraft = Minecraft.m_91087_();
        // Picking uses the current cursor at partial 1, and also refreshes hovered, so a click
        // without prior motion still lands.
        String id = WhiteSpaceRenderer.pick(
                minecraft.m_91268_().m_85445_(),
                minecraft.m_91268_().m_85446_(),
                1f);
        hovered = id;

        pressed = id;
        pressedAt = clock;

        if (b == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            leftClick(id);
        } else if (b == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            rightClick(id);
        }

    }

    private static void leftClick(String id) {
        if (id == null) {
            if (info != null) {
                closeInfo();

            }

            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // The switches only work on a filmed page.
        if (id.startsWith("switch:") && !films(open)) {
            play(RimuSounds.WS_DENY, 1f, 0.35f);
            return;
        }

        if (id.equals("switch:cutscenes")) {
            boolean on = !CutsceneDirector.enabled();
            CutsceneDirector.setEnabled(on);
            play(on ? RimuSounds.WS_BOUND : RimuSounds.WS_BIND, on ? 1.2f : 0.9f, 0.4f);
            return;
        }

        if (id.equals("switch:everyone")) {
            boolean on = !CutsceneDirector.everyoneSet();
            CutsceneDirector.setEveryone(on);
            play(on ? RimuSounds.WS_BOUND : RimuSounds.WS_BIND, on ? 1.2f : 0.9f, 0.4f);
            return;
        }

        if (id.equals("switch:legacy")) {
            boolean on = !CutsceneDirector.legacy();
            CutsceneDirector.setLegacy(on);
            play(on ? RimuSounds.WS_BOUND : RimuSounds.WS_BIND, on ? 1.2f : 0.9f, 0.4f);
            return;
        }

        if (isSlider(id)) {
            dragging = id;
            drag(WhiteSpaceRenderer.sliderAt(id, minecraft.m_91268_().m_85445_(),
                    minecraft.m_91268_().m_85446_(), 1f));
            play(RimuSounds.WS_BIND, 1.3f, 0.3f);
            return;
        }

        if (id.startsWith("item:")) {
            int i = itemIndex(
                    id.substring(
                            "item:".length()));
            // Clicking the page already open does nothing. The exception is when prev equals i,
            // which lets a plate switched away from and straight back still reopen.
            if (i < 0 || i == open && prev != i) {
                return;
            }
            // A carried item whose source has its own screen closes the space and
            // opens that screen once the space is gone.
            Consumer<ItemStack> own = WhiteSpaceSource.ownScreen(set(i));
            // Items with their own screen are only handed off when carried. An uncarried one just
            // shows its page here.
            if (own !=
                    null && carried[i]) {
                // The stack is kept in pending and opened by finish(), after the warp-out, and
                // only if no other screen has opened by then.
                pending = STACKS.get(i);
                leave();
                return;
            }

            openItem(i);

        } else if (id.startsWith("skill:")) {
            // Locked skills are checked before skillOf, so they are never chosen, only explained.
            LockedSkill locked = LockedSkill.byId(id.substring("skill:".length()));
            if (locked != null) {
                // A locked skill is denied, and its folio explains why.
                denied = id;
                deniedAt = clock;
                play(RimuSounds.WS_DENY, 1f, 0.35f);
                openInfo(locked, open, id);
                return;
            }

            Skill skill = skillOf(id.substring("skill:".length()));
            if (skill !=
                    null) {
                choose(skill, id);
            }

        } else if (id.equals("info:setkey") && carriedInfo()) {
            binding = info.skill;
            play(RimuSounds.WS_BIND, 1f, 0.45f);

        } else if (id.equals("info:select") && carriedInfo()) {
            choose(info.skill, id);

        } else if (id.equals("info:close")) {
            closeInfo();

        }

    }

    private static void rightClick(String id) {
        if (id == null) {
            if (info != null) {
                closeInfo();

            }

            return;
        }

        if (id.startsWith("item:")) {
            int i =
                    itemIndex(
                            id.substring(
                                    "item:".length()));
            if (i >= 0) {
                openInfo(null, i, id);
            }

        } else if (id.startsWith("skill:")) {
            LockedSkill locked =
                    LockedSkill.byId(
                            id.substring(
                                    "skill:".length()));
            // A right click on a locked skill opens its folio with the locked skill itself.
            Skill skill = locked != null ? locked : skillOf(id.substring("skill:".length()));
            if (skill != null) {
                openInfo(skill, open, id);
            }

        }
    }

    /** Letting go of a slider commits its tuning. */
    public static void release(int button) {
        if (dragging !=
                null && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            dragging = null;
            SkillTuning.flush();
            play(RimuSounds.WS_BOUND, 1.2f, 0.3f);

        }

    }

    public static void scroll(double amount) {
        // The wheel scrolls the list unless it is over a slider; over a slider it
        // still scrolls the list if the list was turned within the last half-second.
        if (capturesInput() && dragging ==
                null && info ==
                null && maxScroll > 0
                && (!isSlider(hovered) || clock - listScrolledAt < 10)) {
            // Trackpads send fractions; whole notches are taken, the rest is kept.
            listTurn += amount;
            // The cast truncates toward zero, so -1.7 takes one notch of -1 and keeps -0.7.
            int notches = (int) listTurn;
            listTurn -= notches;
            if (notches != 0) {
                // Positive wheel amounts scroll toward the top, so the sign is flipped into list
                // groups.
                turnList(-notches);
            }

            return;
        }

        if (!capturesInput() || dragging !=
                null || info !=
                null || !isSlider(hovered) || !hovered.equals(scrolled)) {
            // The accumulated fraction resets whenever the wheel target changes or the space can't
            // take it. Half a notch on one slider never finishes a step on the next.
            scrollTurn = 0;

            // The hovered id is recorded even when it is not a slider, so returning to a slider
            // starts fresh.
            scrolled = hovered;
        }

        if (!capturesInput() || dragging !=
                null || info !=
                null || !isSlider(hovered)) {
            return;
        }

        // One notch is one step, at most five per event; moving onto another
        // slider starts fresh.
        scrollTurn += amount;

        // The same truncating split as the list: whole notches step, the remainder waits.
        int notches = (int) scrollTurn;
        scrollTurn -= notches;
        // At most five steps are taken per event. Any notches beyond that are dropped, not carried
        // over.
        for (int i = 0; i < Math.min(Math.abs(notches), 5); i++) {
            step(hovered, notches > 0 ? 1 : -1);

        }

    }

    /**
     * Turns the list by a number of groups (negative = toward the top). When the target moves, a soft tick sounds — at most once a tick.
     */
    private static void turnList(int groups) {
        listScrolledAt = clock;

        float to = WhiteSpaceRenderer.scrollTo(listScrollTo, groups);
        if (to != listScrollTo) {

            listScrollTo = to;
            if (clock - tickSoundAt >= 1) {
                play(RimuSounds.WS_HOVER, 1f, 0.18f);

                tickSoundAt = clock;
            }

        }

    }

    /** The cutscene switch's eased knob position. */
    static float switchMotion(float partial) {
        return Mth.m_14179_(partial, SWITCH_KNOB[0], SWITCH_KNOB[1]);
    }

    static float everyoneMotion(float partial) {
        return Mth.m_14179_(partial, EVERYONE_KNOB[0], EVERYONE_KNOB[1]);
    }

    /** The legacy switch's eased knob position. */
    static float legacyMotion(float partial) {
        return Mth.m_14179_(partial, LEGACY_KNOB[0], LEGACY_KNOB[1]);
    }

    /** How far the everyone row is shown, eased; it follows the cutscene switch. */
    static float everyoneOpen(float partial) {
        return Mth.m_14179_(partial, EVERYONE_OPEN[0], EVERYONE_OPEN[1]);
    }

    // ── tuning ─────────────────────────────────────────────────────────

    static boolean isSlider(String id) {
        return id != null && (id.startsWith("power:")
                || id.startsWith("width:")
                || id.startsWith("damage:")
                || id.startsWith("speed:"));
    }

    static Skill sliderSkill(String id) {
        return skillOf(id.substring(
                id.indexOf(':') + 1));
    }

    /** A live drag: move the value now. No flush here — release commits it. */
    static void drag(float along) {
        // A NaN position from the renderer, for example off the track, is ignored.
        if (dragging == null || Float.isNaN(along)) {
            return;
        }

        Skill skill = sliderSkill(dragging);
        if (skill == null || skill.power() == null) {
            return;
        }

        boolean moved;
        if (dragging.startsWith("power:")) {
            moved = SkillTuning.setPower(skill, skill.power().at(along));
        } else if (dragging.startsWith("width:")) {
            moved = skill.width() != null && SkillTuning.setWidth(skill, skill.width().at(along));
        } else if (dragging.startsWith("speed:")) {
            moved = SkillTuning.setSpeed(skill, Tuning.SPEED.at(along));
        } else {
            // The damage slider maps along 0..1 onto step indices. With 5 steps, along 0.6 rounds
            // 2.4 to step 2.
            moved =
                    SkillTuning.setDamageStep(
                            skill, Math.round(along * (Tuning.steps(skill).length - 1)));

        }

        if (moved) {
            moved(along);
        }

    }

    /** One step up or down, committed at once. */
    private static void step(String id, int dir) {
        Skill skill = sliderSkill(id);
        if (skill == null || skill.power() == null) {
            return;
        }

        boolean moved;
        if (id.startsWith("power:")) {
            moved = SkillTuning.setPower(skill, skill.power().step(SkillTuning.power(skill), dir));
        } else if (id.startsWith("width:")) {
            moved = skill.width() != null
                    && SkillTuning.setWidth(skill, skill.width().step(SkillTuning.width(skill), dir));

        } else if (id.startsWith("speed:")) {
            moved = SkillTuning.setSpeed(skill, Tuning.SPEED.step(SkillTuning.speed(skill), dir));

        } else {
            moved = SkillTuning.setDamageStep(skill, Tuning.damageStep(skill, SkillTuning.damage(skill)) + dir);

        }

        if (moved) {
            moved(WhiteSpaceRenderer.sliderPosition(id));
            // Keyboard and wheel steps commit at once, unlike a drag, which waits for release.
            SkillTuning.flush();
        }

    }

    /** Any value move, drag or step: note it and play a soft tick pitched by position, at most once a tick. */
    private static void moved(float along) {
        movedAt = clock;
        if (clock - tickSoundAt >= 1) {
            // The tick pitch rises from 0.8 at the left end to 1.6 at the right.
            play(RimuSounds.WS_HOVER, 0.8f + 0.8f * Mth.m_14036_(along, 0f, 1f), 0.22f);
            tickSoundAt = clock;
        }

    }

    // ── presses ────────────────────────────────────────────────────────

    /** Opens item i's page; after a switch the content follows three ticks later. */
    private static void openItem(int i) {
        float now = clock;

        prev =
                open;
        prevAt = now;
        open = i;
        goldAt = now;
        play(RimuSounds.WS_OPEN, 1f, 0.45f);
        // When switching from another page the content arrives three ticks after the gold. On a
        // first open both arrive together.
        contentAt = prev >= 0 ? now + 3 : now;
        // A new page always starts scrolled to the top, with no ease from the old page's position.
        listScrollTo =
                listScroll =
                        listScrollO = 0;
    }

    /**
     * Selects the skill if its item is carried, and the space leaves shortly after; otherwise the plate is denied.
     */
    private static void choose(Skill skill, String id) {
        int i =
                ITEMS.indexOf(itemOf(SkillSet.of(skill)));
        // Both a found item and a carried one are required. A skill whose set is not among ITEMS
        // gives -1 and is denied.
        if (i >= 0 && carried[i]) {
            ClientSkills.select(skill);

            chosen = id;
            chosenAt = clock;
            // The space leaves four ticks after choosing, through tick(). Until then key and click
            // input is ignored by the chosen guard.
            outAt = clock + 4;
        } else {
            denied = id;
            deniedAt = clock;
            play(RimuSounds.WS_DENY, 1f, 0.5f);

        }

    }

    /**
     * Opens a folio for the skill (or, with a null skill, for item {@code item}), growing out of the plate that opened it and placed where the player is looking.
     */
    private static void openInfo(Skill skill, int item, String source) {
        WhiteSpaceView.Plate from = WhiteSpaceRenderer.plate(source);

        // Without a plate the folio grows from straight ahead at radius 1.88, sized 40 by 20.
        Vector3f centre = from != null ? new Vector3f(from.centre) : WhiteSpaceView.onSphere(0f, 0f, 1.88f);

        int w = from != null ? from.w : 40, h = from != null ? from.h : 20;

        // Place it toward the current view, clamped.
        Minecraft minecraft = Minecraft.m_91087_();
        float yaw = Mth.m_14177_(minecraft.f_91074_.m_5675_(1f) - yaw0);

        float pitch = minecraft.f_91074_.m_5686_(1f);
        // The view offset is scaled by 0.7, clamped to 24 degrees across and 10 up or down, then
        // divided by 0.17 to give plate units. For example, yaw 20 gives 14 / 0.17, about 82.
        float x = Mth.m_14036_(yaw * 0.7f, -24, 24) / 0.17f;

        float y = Mth.m_14036_(-pitch * 0.7f, -10, 10) / 0.17f;

        // The previous folio folds shut while this one opens.
        if (info !=
                null) {
            info.closedAt = clock;

            closing = info;
        }

        info = new Info(skill, item, source, centre, w, h, x, y, clock);

        play(RimuSounds.WS_INFO_OPEN, 1f, 0.45f);
    }

    private static void closeInfo() {
        if (info ==
                null) {
            return;
        }
        info.closedAt =
                clock;

        closing = info;
        info = null;
        // Closing a folio also cancels any key binding started from it.
        binding = null;
        play(RimuSounds.WS_INFO_CLOSE, 1f, 0.4f);
    }

    // ── presentation ───────────────────────────────────────────────────

    /** Captures the live frame while the space shatters. */
    public static void beforeHud() {
        if (state == State.SHATTER) {
            WhiteSpaceMirror.capture();
        }

    }

    public static void render(GuiGraphics graphics, float partial) {
        if (state == State.CLOSED) {
            return;
        }

        WhiteSpaceRenderer.render(graphics, partial);
    }

    // ── queries for the view, plates, and renderer ─────────────────────

    /**
     * Live view (yaw offset from entry, pitch) while the space captures input, frozen otherwise so the closing stays coherent after the lock lifts.
     */
    static float[] view(float partial) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (capturesInput() && p != null) {
            return new float[]{
                    Mth.m_14177_(p.m_5675_(partial) - yaw0), p.m_5686_(partial)};
        }

        return new float[]{frozenYaw, frozenPitch};
    }

    /**
     * Limits a mouse turn so the view stays inside an ellipse of YAW_LIMIT by PITCH_LIMIT around the entry direction.
     */
    public static double[] limitTurn(double dx, double dy) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || !capturesInput()) {
            return new double[]{dx, dy};
        }

        float yaw = Mth.m_14177_(p.m_146908_() - yaw0);

        float pitch = p.m_146909_();
        // Mouse deltas become degrees at VIEW_FACTOR 0.15: dx 100 turns yaw 15 degrees. The limit
        // works in degrees and the result is divided back into mouse units.
        double toYaw = yaw + dx * VIEW_FACTOR, toPitch = pitch + dy * VIEW_FACTOR;
        // An ellipse, not a box: a box's corners would let the view reach
        // diagonally further than either axis allows.
        double reach =
                Math.sqrt((toYaw * toYaw)
                        / (YAW_LIMIT * YAW_LIMIT)
                        + (toPitch * toPitch)
                        / (PITCH_LIMIT * PITCH_LIMIT));

        // Scaling both axes by reach pulls the target back onto the ellipse along the same ray.
        // For example, yaw 66 and pitch 0 give reach 66/55 = 1.2, so yaw becomes 55.
        if (reach > 1) {
            toYaw /=
                    reach;
            toPitch /= reach;

        }
        // The result is the allowed delta, not an absolute angle. Inside the ellipse it equals the
        // input; at the edge it may be zero or point back inward.
        return new double[]{(toYaw - yaw) / VIEW_FACTOR, (toPitch - pitch) / VIEW_FACTOR};
    }

    private static final double VIEW_FACTOR = 0.15;

    static float spring(String id, float partial) {
        float[] v = SPRINGS.get(id);
        return v == null ? 0f : Mth.m_14179_(partial, v[0], v[1]);
    }

    /** Discovery: every registered, non-hidden SkillHolder item — index is identity everywhere. */
    static List<Item> items() {
        if (ITEMS.isEmpty()) {
            // First the items of each known source, in source order.
            List<Item> found = new ArrayList<>();
            for (Item item : BuiltInRegistries.f_257033_) {
                if (item instanceof SkillHolder holder && !holder.skillSet().hidden) {
                    found.add(item);
                }

            }

            // Items are ordered by WhiteSpaceSource.all(), then registry order within a source. An
            // item matching two sources would be added twice.
            for (WhiteSpaceSource source : WhiteSpaceSource.all()) {
                for (Item item : found) {
                    if (((SkillHolder) item).skillSet().namespace().equals(source.namespace)) {
                        add(item, source.films);
                    }

                }

            }

            // Then every item no source claims, counted as filmed.
            for (Item item : found) {
                if (!ITEMS.contains(item)) {
                    add(item, true);

                }

            }

            // The carried array is sized once, together with the lists, so index i lines up across
            // ITEMS, SETS, FILMS, STACKS and carried.
            carried = new boolean[ITEMS.size()];
        }

        return ITEMS;
    }

    private static void add(Item item, boolean films) {
        ITEMS.add(item);

        SETS.add(((SkillHolder) item).skillSet());
        FILMS.add(films);
        STACKS.add(new ItemStack(item));

    }

    /** Whether this set's cutscenes are filmed. */
    static boolean films(int i) {
        return i >= 0 && i < FILMS.size() && FILMS.get(i);
    }

    /** Whether set i is filmed and its source follows the legacy switch. */
    static boolean legacy(int i) {
        if (!films(i)) {
            return false;
        }
        WhiteSpaceSource source = WhiteSpaceSource.forNamespace(set(i).namespace());

        return source != null && source.legacy;
    }

    static boolean everyone(int i) {
        if (!films(i)) {
            return false;
        }
        WhiteSpaceSource source = WhiteSpaceSource.forNamespace(set(i).namespace());

        return source != null && source.everyone;
    }

    static SkillSet set(int i) {
        return SETS.get(i);
    }

    private static Item itemOf(SkillSet set) {
        int i = SETS.indexOf(set);
        return i < 0 ? null : ITEMS.get(i);
    }

    static int itemIndex(String setPath) {
        for (int i = 0; i < ITEMS.size(); i++) {
            // Items are matched by the path of the set id only, so two sets with the same path
            // resolve to the first.
            if (set(i).id.m_135815_().equals(setPath)) {
                return i;
            }

        }

        return -1;
    }

    /** True when the open folio shows a real, unlocked skill. */
    private static boolean carriedInfo() {
        return info != null && info.skill != null && !(info.skill instanceof LockedSkill);
    }

    private static Skill skillOf(String id) {
        if (open < 0) {
            return null;
        }

        for (Skill skill : set(open).skills) {
            if (skill.id().equals(id)) {
                return skill;
            }

        }

        return null;
    }

    /** Carried = anywhere in the player's inventory. */
    private static void updateCarried(LocalPlayer p) {
        Arrays.fill(carried, false);
        for (
                int slot = 0;
                slot < p.m_150109_().m_6643_(); slot++) {
            ItemStack stack = p.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) {
                // Only the item type counts; any stack of the item marks it carried.
                int i = ITEMS.indexOf(stack.m_41720_());
                if (i >= 0) {
                    carried[i] = true;
                }

            }

        }

    }

    /**
     * The page that opens first: a held item (main hand, then offhand) whose source has no screen of its own, else the first such carried item, else the first item.
     */
    private static int firstOpen(LocalPlayer p) {
        for (ItemStack stack : new ItemStack[]{p.m_21205_(), p.m_21206_()}) {
            if (!stack.m_41619_() && ITEMS.contains(stack.m_41720_())
                    && WhiteSpaceSource.ownScreen(set(ITEMS.indexOf(stack.m_41720_()))) ==
                    null) {
                return ITEMS.indexOf(stack.m_41720_());

            }

        }

        for (
                int i = 0;
                i < ITEMS.size(); i++) {
            if (carried[i] && WhiteSpaceSource.ownScreen(set(i)) ==
                    null) {
                return i;
            }

        }

        // With nothing suitable held or carried, page 0 opens, even if its source has its own
        // screen.
        return 0;
    }

    // ── sound ──────────────────────────────────────────────────────────

    static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    // ── aim ────────────────────────────────────────────────────────────

    /**
     * The world direction (yaw, pitch) that puts plate {@code id} at the centre of view, or null when the plate has no target.
     */
    public static float[] aim(String id) {
        Vector3f target = WhiteSpaceRenderer.target(id);
        if (target == null) {
            return null;
        }

        float[] view = WhiteSpaceView.aim(target);
        // The view aim is relative to entry, so the entry yaw is added back to give a world yaw.
        return new float[]{yaw0 + view[0], view[1]};
    }

    /** A slider's handle at {@code along}, the same way. */
    public static float[] aimSlider(String id, float along) {
        Vector3f target = WhiteSpaceRenderer.sliderPoint(id, along);
        if (target == null) {
            return null;
        }

        float[] view = WhiteSpaceView.aim(target);
        return new float[]{yaw0 + view[0], view[1]};
    }

    // ── read-only state queries ──

    public static String dragging() {
        return dragging;
    }

    public static String hovered() {
        return hovered;
    }

    public static SkillSet openSet() {
        return open >= 0 && open < ITEMS.size() ? set(open) : null;
    }

    public static Skill info() {
        return info == null ? null : info.skill;
    }

    public static Skill binding() {
        return binding;
    }

    public static String state() {
        return state.name();
    }

    /** The scroll range of the open page. */
    public static float maxScroll() {
        return maxScroll;
    }

    /** The current list scroll, 0..maxScroll. */
    public static float listScroll() {
        return listScroll;

    }

    /** Overrides the list's room, for tests. */
    public static void testListRoom(float room) {
        WhiteSpaceRenderer.roomOverride = room;

    }

}
