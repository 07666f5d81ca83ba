package cyou.rimuru.rimulib.mc1211.client.magic;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.mc1211.RimuSounds;
import cyou.rimuru.rimulib.mc1211.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1211.client.ui.WhiteSpaceMirror;
import cyou.rimuru.rimulib.mc1211.skill.Skill;
import cyou.rimuru.rimulib.mc1211.skill.SkillHolder;
import cyou.rimuru.rimulib.mc1211.skill.SkillSet;
import cyou.rimuru.rimulib.mc1211.skill.Tuning;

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
 * The white space — the client-side skill-set surface.
 *
 * <p>This class owns the state machine, the input and the motion;
 * {@link WhiteSpaceRenderer} draws it, {@link WhiteSpaceView} holds the
 * geometry and {@link SkillTuning} holds the values the sliders move.</p>
 */
public final class WhiteSpace {

    /** Length of the warp-in, in ticks. */
    static final int WARP_IN_TICKS = 10;

    /** Length of the warp-out, in ticks. */
    static final int WARP_OUT_TICKS = 8;

    /** Length of the shatter exit, in ticks. */
    static final int SHATTER_TICKS = 14;

    /** Tick at which the first set's gold and content start animating in. */
    static final int FIRST_OPEN = 13;

    /** Ease lengths of the info panel, in ticks. */
    static final int INFO_OPEN_TICKS = 8;
    static final int INFO_CLOSE_TICKS = 5;

    enum State { CLOSED, WARP_IN, OPEN, WARP_OUT, SHATTER }

    /** Registered skill holders, in the order the surface lists them. */
    static final List<Item> ITEMS = new ArrayList<>();

    /** A stack whose own screen opens once the warp-out has finished. */
    private static ItemStack pending = ItemStack.EMPTY;

    /** Skill set of each item, aligned with {@link #ITEMS}. */
    static final List<SkillSet> SETS = new ArrayList<>();

    /** One display stack per item, aligned with {@link #ITEMS}. */
    static final List<ItemStack> STACKS = new ArrayList<>();

    /** Per-item flag: whether the player's inventory holds it. */
    static boolean[] carried = new boolean[0];

    // ── Machine state ─────────────────────────────────────────────────────

    static State state = State.CLOSED;

    /** Ticks since the surface opened, and the tick the current state began. */
    static int clock;
    static int stateAt;

    /** Rotation at open: the reference the view is measured from. */
    static float yaw0;
    static float pitch0;

    /** View offsets captured when input capture ends, used by the exit animations. */
    static float frozenYaw;
    static float frozenPitch;

    /** Index of the open set; −1 before any. */
    static int open = -1;

    /** Per-item cutscene flags, aligned with {@link #ITEMS}. */
    static final List<Boolean> FILMS = new ArrayList<>();

    /** Clock times at which the open set's gold and its content start animating in. */
    static float goldAt;
    static float contentAt;

    /** The set being replaced, and when it started leaving. */
    static int prev = -1;
    static float prevAt;

    // ── Info panel ────────────────────────────────────────────────────────

    /** An info panel: its skill and item, the element it grew from and where it rests. */
    static final class Info {
        final Skill skill;
        final int item;
        final String source;        // element id it was opened from
        final Vector3f from;        // centre of the plate it grows from
        final int fromW, fromH;     // size of that plate
        final float x, y;           // resting position
        final int openedAt;
        int closedAt = -1;

        Info(Skill skill, int item, String source,
             Vector3f from, int fromW, int fromH, float x, float y, int openedAt) {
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

    /** The open panel, or {@code null}. */
    static Info info;

    /** The panel playing its close animation after {@link #info} was cleared. */
    static Info closing;

    /** Rebinding: the skill whose key the next key/click becomes. */
    static Skill binding;

    // ── Hover / interaction ───────────────────────────────────────────────

    /** The element currently hovered. */
    static String hovered;
    private static String lastHovered;
    private static int hoverSoundAt = -10;

    /** Per-element hover spring: {previous, current}. */
    static final Map<String, float[]> SPRINGS = new HashMap<>();

    static String pressed;
    static int pressedAt = -100;

    /** Element just selected; the surface leaves a few ticks later. */
    static String chosen;
    static int chosenAt = -100;

    /** Clock tick at which a selection leaves the surface; −1 when none. */
    private static int outAt = -1;

    /** Element that just failed a check. */
    static String denied;
    static int deniedAt = -100;

    /** The slider currently being dragged. */
    static String dragging;

    private static final float[] SWITCH_KNOB = new float[2];
    private static final float[] EVERYONE_KNOB = new float[2];
    private static final float[] LEGACY_KNOB = new float[2];
    private static final float[] EVERYONE_OPEN = new float[2];

    private static double scrollTurn;
    private static String scrolled;

    /** Clock of the last slider value change. */
    static int movedAt = -100;
    private static int tickSoundAt = -10;

    /** The catalogue's scroll: current, previous tick and target, and its range. */
    static float listScroll, listScrollO, listScrollTo, maxScroll;

    static boolean revealSelected;

    /** Fractional wheel turn not yet applied to the catalogue. */
    private static double listTurn;
    private static int listScrolledAt = -100;

    private WhiteSpace() {}

    // ── State queries ─────────────────────────────────────────────────────

    /** Whether input goes to the surface: warping in or open. */
    public static boolean capturesInput() {
        return state == State.WARP_IN || state == State.OPEN;
    }

    /** Whether the surface is up in any state. */
    public static boolean active() {
        return state != State.CLOSED;
    }

    /** Whether the surface covers the screen: open, or the first ticks of the warp-out. */
    public static boolean covered() {
        return state == State.OPEN || (state == State.WARP_OUT && clock - stateAt < 3);
    }

    // ── Entering ──────────────────────────────────────────────────────────

    /**
     * Opens the held skill holder's own screen if its set has one, otherwise
     * the white space.
     */
    public static void openMenu(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // Only the first held skill holder is considered.
        for (ItemStack stack : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (!(stack.getItem() instanceof SkillHolder holder)) {
                continue;
            }
            Consumer<ItemStack> own = WhiteSpaceSource.ownScreen(holder.skillSet());
            if (own != null) {
                own.accept(stack);
                return;
            }
            break;
        }
        open(minecraft);
    }

    /**
     * Opens the white space, unless there is no player, it is already up, the
     * player is dying, a cutscene holds, a source blocks it or no items exist.
     */
    public static void open(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (player == null || state != State.CLOSED || player.isDeadOrDying()
            || CutsceneDirector.holding() || WhiteSpaceSource.anyBlocked() || items().isEmpty()) {
            return;
        }
        // The list is already built by the check above, so this call only returns it; carried[] is
        // sized by items() and must exist before updateCarried fills it.
        items();
        updateCarried(player);

        state = State.WARP_IN;
        clock = 0;
        stateAt = 0;
        yaw0 = player.getYRot();
        pitch0 = player.getXRot();
        level = minecraft.level;
        WhiteSpace.player = player;
        lastHealth = player.getHealth();
        lastHurt = player.hurtTime;

        // firstOpen reads carried[], so it has to run after updateCarried.
        open = firstOpen(player);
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
        // Both halves of each knob start at the current setting so the switches do not animate in
        // from zero on open.
        SWITCH_KNOB[0] = SWITCH_KNOB[1] = CutsceneDirector.enabled() ? 1 : 0;
        EVERYONE_KNOB[0] = EVERYONE_KNOB[1] = CutsceneDirector.everyoneSet() ? 1 : 0;
        LEGACY_KNOB[0] = LEGACY_KNOB[1] = CutsceneDirector.legacy() ? 1 : 0;
        EVERYONE_OPEN[0] = EVERYONE_OPEN[1] = CutsceneDirector.enabled() ? 1 : 0;
        outAt = -1;
        listScrollTo = listScrollO = listScroll = 0;
        listScrolledAt = -100;
        listTurn = 0;
        hoverSoundAt = -10;
        tickSoundAt = -10;
        revealSelected = true;
        WhiteSpaceRenderer.reset();

        // Held keys are released while the surface has input; finish() restores them.
        KeyMapping.releaseAll();

        // The surface needs the GUI shown; the player's setting comes back on exit.
        hideGuiWas = minecraft.options.hideGui;
        minecraft.options.hideGui = false;

        play(RimuSounds.WS_WARP_IN, 1.0F, 0.65F);
    }

    /** Starts the warp-out, committing pending tuning. */
    static void leave() {
        if (!capturesInput()) {
            return;
        }
        freezeView();
        state = State.WARP_OUT;
        stateAt = clock;
        binding = null;
        dragging = null;
        // Flushed here so slider values dragged but not yet committed are kept when the surface
        // leaves.
        SkillTuning.flush();
        // Restoring after freezeView keeps the exit animation drawing from the offset the player
        // was looking at, while the real rotation snaps back to the one held at open.
        restoreRotation();
        play(RimuSounds.WS_WARP_OUT, 1.0F, 0.60F);
    }

    /** Breaks the surface — on hurt, death, a blocking source or a death screen. */
    private static void shatter(LocalPlayer player) {
        freezeView();
        state = State.SHATTER;
        stateAt = clock;
        binding = null;
        dragging = null;
        SkillTuning.flush();
        // Side of the hit relative to the view, in [-0.5, 0.5].
        float dir = player.getHurtDir();
        // getHurtDir is in degrees; -sin maps it to [-1, 1] and halving gives [-0.5, 0.5]. A hit
        // at 90 degrees gives -0.5, one at 0 degrees gives 0.
        impact = Mth.clamp((float) -Math.sin(Math.toRadians(dir)), -1, 1) * 0.5F;
        restoreRotation();
        play(RimuSounds.WS_SHATTER, 1.0F, 0.85F);
    }

    /** Immediate teardown, without animation. */
    public static void clear() {
        // hideGui is only restored when the surface was up, since hideGuiWas holds nothing
        // meaningful otherwise.
        boolean was = state != State.CLOSED;
        pending = ItemStack.EMPTY;
        state = State.CLOSED;
        info = null;
        closing = null;
        binding = null;
        dragging = null;
        SkillTuning.flush();
        level = null;
        player = null;
        if (was) {
            Minecraft.getInstance().options.hideGui = hideGuiWas;
        }
    }

    private static void finish(Minecraft minecraft) {
        state = State.CLOSED;
        // pending is read before it is cleared, so the own screen below still opens after the
        // state is reset.
        ItemStack waiting = pending;
        pending = ItemStack.EMPTY;
        dragging = null;
        SkillTuning.flush();
        info = null;
        closing = null;
        level = null;
        player = null;
        // Re-reads the physical key states released at open, so keys still held down count as
        // pressed again.
        KeyMapping.setAll();
        minecraft.options.hideGui = hideGuiWas;
        // A pending own screen opens now that the surface is gone.
        if (!waiting.isEmpty() && minecraft.screen == null) {
            Consumer<ItemStack> own = WhiteSpaceSource.ownScreen(
                ((SkillHolder) waiting.getItem()).skillSet());
            if (own != null) {
                own.accept(waiting);
            }
        }
    }

    // ── Rotation ──────────────────────────────────────────────────────────

    /** Captures the current view offset so the exit animations keep it. */
    private static void freezeView() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            frozenYaw = Mth.wrapDegrees(minecraft.player.getViewYRot(1) - yaw0);
            // Pitch is not made relative to pitch0, unlike yaw, so the frozen pitch is absolute.
            frozenPitch = minecraft.player.getViewXRot(1);
        }
    }

    /** Puts the player back to the rotation held at open, interpolation fields included. */
    private static void restoreRotation() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        player.setYRot(yaw0);
        player.setXRot(pitch0);
        // The previous-tick fields are set too, or the render would interpolate from the live turn
        // back to yaw0 for one frame.
        player.yRotO = yaw0;
        player.xRotO = pitch0;
        player.yHeadRot = yaw0;
        player.yHeadRotO = yaw0;
        player.yBob = yaw0;
        player.yBobO = yaw0;
        player.xBob = pitch0;
        player.xBobO = pitch0;
    }

    // ── Per-tick ──────────────────────────────────────────────────────────

    public static void tick(Minecraft minecraft) {
        if (state == State.CLOSED) {
            return;
        }
        LocalPlayer player = minecraft.player;
        // The surface holds references to the player and level from open; a respawn or world
        // change makes them stale, so it tears down without animation.
        if (player == null || player != WhiteSpace.player || minecraft.level != level) {
            // Player or world changed underneath the surface.
            clear();
            return;
        }

        clock++;

        // Hover springs ease toward 1 for the hovered element, 0 otherwise.
        for (var entry : SPRINGS.entrySet()) {
            float[] value = entry.getValue();
            value[0] = value[1];
            float target = entry.getKey().equals(hovered) && capturesInput() ? 1 : 0;
            // Halves the remaining distance each tick: from 0 toward 1 it goes 0.5, 0.75, 0.875.
            value[1] += (target - value[1]) * 0.50F;
        }
        if (hovered != null && capturesInput()) {
            SPRINGS.computeIfAbsent(hovered, k -> new float[2]);
        }
        // Springs are only dropped once input capture has ended, so elements keep their entries
        // while the surface is interactive.
        SPRINGS.values().removeIf(v -> v[0] < 0.002F && v[1] < 0.002F && !capturesInput());

        SWITCH_KNOB[0] = SWITCH_KNOB[1];
        // A factor of 0.60 moves a switch knob most of the way in one tick; EVERYONE_OPEN uses
        // 0.45 and so follows more slowly.
        SWITCH_KNOB[1] += ((CutsceneDirector.enabled() ? 1 : 0) - SWITCH_KNOB[1]) * 0.60F;
        EVERYONE_KNOB[0] = EVERYONE_KNOB[1];
        EVERYONE_KNOB[1] += ((CutsceneDirector.everyoneSet() ? 1 : 0) - EVERYONE_KNOB[1]) * 0.60F;
        LEGACY_KNOB[0] = LEGACY_KNOB[1];
        LEGACY_KNOB[1] += ((CutsceneDirector.legacy() ? 1 : 0) - LEGACY_KNOB[1]) * 0.60F;
        EVERYONE_OPEN[0] = EVERYONE_OPEN[1];
        EVERYONE_OPEN[1] += ((CutsceneDirector.enabled() ? 1 : 0) - EVERYONE_OPEN[1]) * 0.45F;

        listScrollO = listScroll;
        listScroll += (listScrollTo - listScroll) * 0.45F;
        // Snaps the last 0.05 so the ease settles exactly on its target instead of approaching it
        // forever.
        if (Math.abs(listScrollTo - listScroll) < 0.05F) {
            listScroll = listScrollTo;
        }

        updateCarried(player);

        // A drag cannot survive the window losing focus.
        if (dragging != null && !minecraft.isWindowActive()) {
            release(0);
        }

        if (capturesInput()) {
            // hurtTime rising catches hits that deal no health loss; the 0.01 margin ignores float
            // noise in health.
            boolean hurt = player.hurtTime > lastHurt
                || player.getHealth() < lastHealth - 0.01F
                || player.isDeadOrDying();
            if (hurt || WhiteSpaceSource.anyBlocked()
                || minecraft.screen instanceof DeathScreen) {
                shatter(player);
            } else if (minecraft.screen != null) {
                // Any other screen opening takes the surface down.
                leave();
            } else if (outAt >= 0 && clock >= outAt) {
                // Leave a few ticks after a selection.
                leave();
            }
        }
        // Kept up to date every tick, even in the exit states, so a hit taken earlier is not
        // counted again.
        lastHealth = player.getHealth();
        lastHurt = player.hurtTime;

        if (hovered != null && !hovered.equals(lastHovered) && capturesInput()
            && clock - hoverSoundAt >= 2 && !hovered.equals("info")) {
            play(RimuSounds.WS_HOVER, 1.0F, 0.25F);
            hoverSoundAt = clock;
        }
        lastHovered = hovered;

        // goldAt can be fractional, so the open sound plays on the first whole tick at or after
        // it.
        if (open >= 0 && capturesInput() && clock == (int) Math.ceil(goldAt)) {
            play(RimuSounds.WS_OPEN, 1.0F, 0.45F);
        }

        if (closing != null && clock - closing.closedAt >= INFO_CLOSE_TICKS) {
            closing = null;
        }

        // WARP_IN goes to OPEN after 10 ticks; WARP_OUT ends after 8 and SHATTER after 14, each
        // counted from stateAt.
        if (state == State.WARP_IN && clock - stateAt >= WARP_IN_TICKS) {
            state = State.OPEN;
            stateAt = clock;
        } else if ((state == State.WARP_OUT && clock - stateAt >= WARP_OUT_TICKS)
            || (state == State.SHATTER && clock - stateAt >= SHATTER_TICKS)) {
            finish(minecraft);
        }
    }

    // ── Input ─────────────────────────────────────────────────────────────

    /**
     * Key press while the surface has input: rebinding, exit, slider and
     * catalogue keys, then the open set's skill keys.
     */
    public static void key(int key, int scancode, int modifiers) {
        if (!capturesInput()) {
            return;
        }
        if (binding != null) {
            // Delete/Backspace unbinds, Escape cancels, anything else binds.
            if (key == InputConstants.KEY_DELETE || key == InputConstants.KEY_BACKSPACE) {
                SkillKeys.rebind(binding, InputConstants.UNKNOWN);
                play(RimuSounds.WS_BOUND, 0.8F, 0.45F);
            } else if (key != InputConstants.KEY_ESCAPE) {
                SkillKeys.rebind(binding, InputConstants.getKey(key, scancode));
                play(RimuSounds.WS_BOUND, 1.0F, 0.45F);
            }
            binding = null;
            return;
        }
        // After a selection, input is ignored until the surface leaves at outAt.
        if (chosen != null) {
            return;
        }

        if (key == InputConstants.KEY_ESCAPE) {
            if (info != null) {
                closeInfo();
            } else {
                leave();
            }
            return;
        }
        // The menu key closes the surface again.
        if (SkillKeys.menu.matches(key, scancode)) {
            leave();
            return;
        }

        if (isSlider(hovered) && info == null
            && (key == InputConstants.KEY_LEFT || key == InputConstants.KEY_RIGHT)) {
            step(hovered, key == InputConstants.KEY_RIGHT ? 1 : -1);
            return;
        }
        if (maxScroll > 0 && info == null
            && (key == InputConstants.KEY_UP || key == InputConstants.KEY_DOWN)) {
            turnList(key == InputConstants.KEY_DOWN ? 1 : -1);
            return;
        }
        if (maxScroll > 0 && info == null
            && (key == InputConstants.KEY_PAGEUP || key == InputConstants.KEY_PAGEDOWN)) {
            // A page is as many groups as the renderer reports for the current target scroll.
            int groups = WhiteSpaceRenderer.pageGroups(listScrollTo);
            turnList(key == InputConstants.KEY_PAGEDOWN ? groups : -groups);
            return;
        }

        if (open >= 0) {
            for (Skill skill : set(open).skills) {
                KeyMapping mapping = SkillKeys.of(skill);
                if (mapping != null && mapping.matches(key, scancode)) {
                    choose(skill, "skill:" + skill.id());
                    return;
                }
            }
        }
    }

    /** Mouse press while the surface has input. */
    public static void click(int button, int modifiers) {
        if (!capturesInput()) {
            return;
        }
        // On macOS, Ctrl+left click counts as a right click.
        int b = button;
        // Remapping happens before rebinding, so on macOS Ctrl+left click can never be bound.
        if (b == 0 && Util.getPlatform() == Util.OS.OSX
            && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            b = 1;
        }

        if (binding != null) {
            // Only extra mouse buttons can be bound; the main three cancel.
            if (b > 2) {
                SkillKeys.rebind(binding, InputConstants.Type.MOUSE.getOrCreate(b));
                play(RimuSounds.WS_BOUND, 1.0F, 0.45F);
            }
            binding = null;
            return;
        }
        if (chosen != null) {
            return;
        }

        if (SkillKeys.menu.matchesMouse(b)) {
            leave();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // The hover is picked again at click time, so the press acts on what is under the pointer
        // now and not on the last tick's hover.
        String id = WhiteSpaceRenderer.pick(
            minecraft.getWindow().getGuiScaledWidth(),
            minecraft.getWindow().getGuiScaledHeight(), 1);
        hovered = id;
        pressed = id;
        pressedAt = clock;

        if (b == 0) {
            leftClick(id);
        } else if (b == 1) {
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
        // Switches only work for sets with cutscenes.
        if (id.startsWith("switch:") && !films(open)) {
            play(RimuSounds.WS_DENY, 1.0F, 0.35F);
            return;
        }
        if (id.equals("switch:cutscenes")) {
            boolean on = !CutsceneDirector.enabled();
            CutsceneDirector.setEnabled(on);
            play(on ? RimuSounds.WS_BOUND : RimuSounds.WS_BIND, on ? 1.2F : 0.9F, 0.4F);
            return;
        }
        if (id.equals("switch:everyone")) {
            boolean on = !CutsceneDirector.everyoneSet();
            CutsceneDirector.setEveryone(on);
            play(on ? RimuSounds.WS_BOUND : RimuSounds.WS_BIND, on ? 1.2F : 0.9F, 0.4F);
            return;
        }
        if (id.equals("switch:legacy")) {
            boolean on = !CutsceneDirector.legacy();
            CutsceneDirector.setLegacy(on);
            play(on ? RimuSounds.WS_BOUND : RimuSounds.WS_BIND, on ? 1.2F : 0.9F, 0.4F);
            return;
        }
        // A slider starts dragging on press and jumps to the pointer.
        if (isSlider(id)) {
            dragging = id;
            drag(WhiteSpaceRenderer.sliderAt(id,
                Minecraft.getInstance().getWindow().getGuiScaledWidth(),
                Minecraft.getInstance().getWindow().getGuiScaledHeight(), 1));
            play(RimuSounds.WS_BIND, 1.3F, 0.3F);
            return;
        }
        if (id.startsWith("item:")) {
            int i = itemIndex(id.substring(5));
            if (i < 0) {
                return;
            }
            // Clicking the set already open does nothing, unless it is also the set still leaving.
            if (i == open && prev != i) {
                return;
            }
            // A carried item whose set has its own screen opens that screen after leaving.
            var own = WhiteSpaceSource.ownScreen(set(i));
            // The own screen is only queued for carried items; otherwise the set simply opens
            // here.
            if (own != null && carried[i]) {
                pending = STACKS.get(i);
                leave();
                return;
            }
            openItem(i);
        } else if (id.startsWith("skill:")) {
            // A locked skill is never chosen; it is marked denied and its info panel opens
            // instead.
            LockedSkill locked = LockedSkill.byId(id.substring(6));
            if (locked != null) {
                denied = id;
                deniedAt = clock;
                play(RimuSounds.WS_DENY, 1.0F, 0.35F);
                openInfo(locked, open, id);
                return;
            }
            Skill skill = skillOf(id.substring(6));
            if (skill != null) {
                choose(skill, id);
            }
        } else if (id.equals("info:setkey") && carriedInfo()) {
            binding = info.skill;
            play(RimuSounds.WS_BIND, 1.0F, 0.45F);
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
            int i = itemIndex(id.substring(5));
            if (i >= 0) {
                openInfo(null, i, id);
            }
        } else if (id.startsWith("skill:")) {
            LockedSkill locked = LockedSkill.byId(id.substring(6));
            // Right click opens info for locked and unlocked skills alike.
            Skill skill = locked != null ? locked : skillOf(id.substring(6));
            if (skill != null) {
                openInfo(skill, open, id);
            }
        }
    }

    /** Mouse release — ends a drag. */
    public static void release(int button) {
        if (dragging != null && button == 0) {
            dragging = null;
            SkillTuning.flush();
            play(RimuSounds.WS_BOUND, 1.2F, 0.3F);
        }
    }

    /**
     * Wheel: scrolls the catalogue, or steps the hovered slider by whole
     * notches, at most five per event.
     */
    public static void scroll(double amount) {
        if (capturesInput() && dragging == null && info == null && maxScroll > 0
            && (!isSlider(hovered) || clock - listScrolledAt < 10)) {
            listTurn += amount;
            // The cast truncates toward zero, so the leftover keeps its sign: 1.7 gives one notch
            // and 0.7 remains, -1.7 gives -1 and -0.7 remains.
            int notches = (int) listTurn;
            listTurn -= notches;
            if (notches != 0) {
                // Negated because a positive wheel turn scrolls the list back toward its top.
                turnList(-notches);
            }
            return;
        }
        // A new slider under the pointer starts from no leftover turn.
        if (!capturesInput() || dragging != null || info != null || !isSlider(hovered)
            || !hovered.equals(scrolled)) {
            scrollTurn = 0;
            scrolled = hovered;
        }
        if (capturesInput() && dragging == null && info == null && isSlider(hovered)) {
            scrollTurn += amount;
            int notches = (int) scrollTurn;
            scrollTurn -= notches;
            // A flood of notches in one event moves the slider at most five steps, and the rest is
            // dropped.
            for (int i = 0; i < Math.min(Math.abs(notches), 5); i++) {
                step(hovered, notches > 0 ? 1 : -1);
            }
        }
    }

    private static void turnList(int groups) {
        listScrolledAt = clock;
        float to = WhiteSpaceRenderer.scrollTo(listScrollTo, groups);
        if (to != listScrollTo) {
            listScrollTo = to;
            if (clock - tickSoundAt >= 1) {
                play(RimuSounds.WS_HOVER, 1.0F, 0.18F);
                tickSoundAt = clock;
            }
        }
    }

    static float switchMotion(float partial) {
        return Mth.lerp(partial, SWITCH_KNOB[0], SWITCH_KNOB[1]);
    }

    static float everyoneMotion(float partial) {
        return Mth.lerp(partial, EVERYONE_KNOB[0], EVERYONE_KNOB[1]);
    }

    static float legacyMotion(float partial) {
        return Mth.lerp(partial, LEGACY_KNOB[0], LEGACY_KNOB[1]);
    }

    static float everyoneOpen(float partial) {
        return Mth.lerp(partial, EVERYONE_OPEN[0], EVERYONE_OPEN[1]);
    }

    // ── Tuning ────────────────────────────────────────────────────────────

    /** Any slider element id — {@code power:} {@code width:} {@code damage:} {@code speed:}. */
    static boolean isSlider(String id) {
        return id != null && (id.startsWith("power:") || id.startsWith("width:")
            || id.startsWith("damage:") || id.startsWith("speed:"));
    }

    /** The skill behind a {@linkplain #isSlider slider id}: the part after the first colon. */
    static Skill sliderSkill(String id) {
        return skillOf(id.substring(id.indexOf(':') + 1));
    }

    /** Sets the dragged slider to the fraction {@code along} of its span. */
    static void drag(float along) {
        if (dragging == null || Float.isNaN(along)) {
            return;
        }
        Skill skill = sliderSkill(dragging);
        // Every slider needs the skill's power range, even when it moves width, speed or damage.
        if (skill == null || skill.power() == null) {
            return;
        }

        boolean moved;
        if (dragging.startsWith("power:")) {
            moved = SkillTuning.setPower(skill, skill.power().at(along));
        } else if (dragging.startsWith("width:")) {
            moved = skill.width() != null
                && SkillTuning.setWidth(skill, skill.width().at(along));
        } else if (dragging.startsWith("speed:")) {
            moved = SkillTuning.setSpeed(skill, Tuning.SPEED.at(along));
        } else {
            // Damage snaps to the nearest of the skill's steps.
            moved = SkillTuning.setDamageStep(skill,
                Math.round(along * (Tuning.steps(skill).length - 1)));
        }
        if (moved) {
            moved(along);
        }
    }

    /** One step of the given slider, from the keys or the wheel. */
    private static void step(String id, int dir) {
        Skill skill = sliderSkill(id);
        if (skill == null || skill.power() == null) {
            return;
        }
        boolean moved;
        if (id.startsWith("power:")) {
            moved = SkillTuning.setPower(skill,
                skill.power().step(SkillTuning.power(skill), dir));
        } else if (id.startsWith("width:")) {
            moved = skill.width() != null
                && SkillTuning.setWidth(skill,
                    skill.width().step(SkillTuning.width(skill), dir));
        } else if (id.startsWith("speed:")) {
            moved = SkillTuning.setSpeed(skill,
                Tuning.SPEED.step(SkillTuning.speed(skill), dir));
        } else {
            moved = SkillTuning.setDamageStep(skill,
                Tuning.damageStep(skill, SkillTuning.damage(skill)) + dir);
        }
        if (moved) {
            moved(WhiteSpaceRenderer.sliderPosition(id));
            // Keys and wheel commit each step at once; a drag commits only on release.
            SkillTuning.flush();
        }
    }

    /** Records a value change and plays a tick pitched by the slider position. */
    private static void moved(float along) {
        movedAt = clock;
        if (clock - tickSoundAt >= 1) {
            play(RimuSounds.WS_HOVER, 0.8F + 0.8F * Mth.clamp(along, 0, 1), 0.22F);
            tickSoundAt = clock;
        }
    }

    // ── Sets and info ─────────────────────────────────────────────────────

    /** @param i the item to open, by index */
    private static void openItem(int i) {
        float now = clock;
        prev = open;
        prevAt = now;
        open = i;
        goldAt = now;
        play(RimuSounds.WS_OPEN, 1.0F, 0.45F);
        // Content waits three ticks when another set is leaving.
        contentAt = prev >= 0 ? now + 3 : now;
        // Every newly opened set starts its catalogue scrolled to the top.
        listScrollTo = listScrollO = listScroll = 0;
    }

    private static void choose(Skill skill, String id) {
        // The skill is matched to an item through its set; an item not carried, or a set with no
        // item, is denied.
        int i = ITEMS.indexOf(itemOf(SkillSet.of(skill)));
        if (i < 0 || !carried[i]) {
            denied = id;
            deniedAt = clock;
            play(RimuSounds.WS_DENY, 1.0F, 0.5F);
            return;
        }
        ClientSkills.select(skill);
        chosen = id;
        chosenAt = clock;
        // The surface leaves four ticks after the choice; tick checks outAt.
        outAt = clock + 4;
    }

    /** Opens the info panel for a skill or item, growing from the element {@code source}. */
    private static void openInfo(Skill skill, int item, String source) {
        WhiteSpaceView.Plate from = WhiteSpaceRenderer.plate(source);
        Vector3f centre = from != null ? new Vector3f(from.centre)
            : WhiteSpaceView.onSphere(0, 0, 1.88F);
        int fw = from != null ? from.w : 40;
        int fh = from != null ? from.h : 20;

        // The panel rests toward where the player is looking, within bounds.
        Minecraft minecraft = Minecraft.getInstance();
        float yaw = Mth.wrapDegrees(minecraft.player.getViewYRot(1) - yaw0);
        float pitch = minecraft.player.getViewXRot(1);
        // Yaw is scaled by 0.7 and clamped to ±24 before dividing by 0.17, so x lies within about
        // ±141; y is clamped to ±10, about ±59.
        float x = Mth.clamp(yaw * 0.7F, -24, 24) / 0.17F;
        float y = Mth.clamp(-pitch * 0.7F, -10, 10) / 0.17F;

        // A panel already open moves to closing and plays its close animation while the new one
        // opens.
        if (info != null) {
            info.closedAt = clock;
            closing = info;
        }
        info = new Info(skill, item, source, centre, fw, fh, x, y, clock);
        play(RimuSounds.WS_INFO_OPEN, 1.0F, 0.45F);
    }

    private static void closeInfo() {
        if (info == null) {
            return;
        }
        info.closedAt = clock;
        closing = info;
        info = null;
        binding = null;
        play(RimuSounds.WS_INFO_CLOSE, 1.0F, 0.40F);
    }

    // ── Render hooks ──────────────────────────────────────────────────────

    /** Captures the HUD for the shatter effect before it is drawn over. */
    public static void beforeHud() {
        if (state == State.SHATTER) {
            WhiteSpaceMirror.capture();
        }
    }

    /** Draws the surface through {@link WhiteSpaceRenderer}. */
    public static void render(GuiGraphics graphics, float partial) {
        if (state == State.CLOSED) {
            return;
        }
        WhiteSpaceRenderer.render(graphics, partial);
    }

    /**
     * The view relative to the rotation at open: live while input is
     * captured, frozen afterwards.
     *
     * @return {@code {yaw, pitch}}
     */
    static float[] view(float partial) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (capturesInput() && player != null) {
            return new float[]{
                Mth.wrapDegrees(player.getViewYRot(partial) - yaw0),
                player.getViewXRot(partial)
            };
        }
        // After capture ends the view stays where freezeView left it, so exit animations do not
        // follow the restored rotation.
        return new float[]{frozenYaw, frozenPitch};
    }

    /**
     * Limits mouse turning so the view stays inside the ellipse of
     * {@link #YAW_LIMIT} by {@link #PITCH_LIMIT} degrees around the rotation
     * at open.
     *
     * @return the adjusted {@code {dx, dy}}
     */
    public static double[] limitTurn(double dx, double dy) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !capturesInput()) {
            return new double[]{dx, dy};
        }
        float yaw = Mth.wrapDegrees(player.getYRot() - yaw0);
        float pitch = player.getXRot();
        // 0.15 is the mouse-delta-to-degrees factor used here; the result is divided by it again
        // so the caller gets mouse units back.
        double toYaw = yaw + dx * 0.15;
        double toPitch = pitch + dy * 0.15;
        double reach = Math.sqrt(
            (toYaw * toYaw) / (YAW_LIMIT * YAW_LIMIT)
                + (toPitch * toPitch) / (PITCH_LIMIT * PITCH_LIMIT));
        // Outside the ellipse the target is scaled back along the same line onto its edge; 60
        // degrees of yaw with no pitch gives reach 60/55 and ends at 55.
        if (reach > 1) {
            toYaw /= reach;
            toPitch /= reach;
        }
        return new double[]{(toYaw - yaw) / 0.15, (toPitch - pitch) / 0.15};
    }

    /** Largest yaw away from the rotation at open, in degrees. */
    private static final float YAW_LIMIT = 55;

    /** Largest pitch, in degrees. */
    private static final float PITCH_LIMIT = 45;

    /** Per-element spring value, eased toward its target; 0 for elements without one. */
    static float spring(String id, float partial) {
        float[] v = SPRINGS.get(id);
        return v == null ? 0 : Mth.lerp(partial, v[0], v[1]);
    }

    // ── Item registry ─────────────────────────────────────────────────────

    /**
     * Skill holders from the item registry, hidden sets excluded: items of
     * each {@link WhiteSpaceSource}'s namespace first, then the rest.  Built once.
     */
    static List<Item> items() {
        // Built only on the first call; items registered later are never picked up.
        if (ITEMS.isEmpty()) {
            List<Item> found = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (item instanceof SkillHolder holder && !holder.skillSet().hidden) {
                    found.add(item);
                }
            }
            for (WhiteSpaceSource source : WhiteSpaceSource.all()) {
                // Sources go in the order WhiteSpaceSource.all() gives; a holder matching several
                // sources would be added once per match.
                for (Item item : found)
                    if (((SkillHolder) item).skillSet().namespace().equals(source.namespace)) {
                        add(item, source.films);
                    }
            }
            for (Item item : found)
                if (!ITEMS.contains(item)) {
                    // Items of no source are treated as having cutscenes.
                    add(item, true);
                }
            // carried is resized only here, keeping it the same length as ITEMS.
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

    /** Whether item {@code i}'s set has cutscenes. */
    static boolean films(int i) {
        return i >= 0 && i < FILMS.size() && FILMS.get(i);
    }

    /** Whether item {@code i}'s source asks for legacy cutscenes. */
    static boolean legacy(int i) {
        if (!films(i)) {
            return false;
        }
        WhiteSpaceSource source = WhiteSpaceSource.forNamespace(set(i).namespace());
        return source != null && source.legacy;
    }

    /** Whether item {@code i}'s source supports the everyone switch. */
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

    /** Item index by set id path, or −1. */
    static int itemIndex(String setPath) {
        for (int i = 0; i < ITEMS.size(); i++) {
            if (set(i).id.getPath().equals(setPath)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean carriedInfo() {
        return info != null && info.skill != null && !(info.skill instanceof LockedSkill);
    }

    /** The open set's skill with this id, or {@code null}. */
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

    // ── Carrying ──────────────────────────────────────────────────────────

    /** Refreshes {@code carried[]} from the player's inventory. */
    private static void updateCarried(LocalPlayer player) {
        // Cleared first so an item moved out of the inventory stops counting as carried.
        Arrays.fill(carried, false);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            int i = ITEMS.indexOf(stack.getItem());
            if (i >= 0) {
                carried[i] = true;
            }
        }
    }

    /**
     * The set that opens first: a held item, then any carried item, whose set
     * has no own screen; otherwise the first set.
     */
    private static int firstOpen(LocalPlayer player) {
        for (ItemStack stack : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (!stack.isEmpty() && ITEMS.contains(stack.getItem())
                && WhiteSpaceSource.ownScreen(set(ITEMS.indexOf(stack.getItem()))) == null) {
                return ITEMS.indexOf(stack.getItem());
            }
        }
        for (int i = 0; i < ITEMS.size(); i++) {
            if (carried[i] && WhiteSpaceSource.ownScreen(set(i)) == null) {
                return i;
            }
        }
        // With nothing held or carried, the first set opens, even if it has its own screen.
        return 0;
    }

    // ── Audio ─────────────────────────────────────────────────────────────

    static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    // ── Queries ───────────────────────────────────────────────────────────

    /** Yaw/pitch that look at the named element, or {@code null} when it is not drawn. */
    public static float[] aim(String id) {
        var target = WhiteSpaceRenderer.target(id);
        if (target == null) {
            return null;
        }
        float[] view = WhiteSpaceView.aim(target);
        // The element's yaw is relative to the surface, so yaw0 is added back to get a world yaw;
        // pitch is absolute already.
        return new float[]{yaw0 + view[0], view[1]};
    }

    /** Yaw/pitch that look at the point {@code along} a slider, or {@code null}. */
    public static float[] aimSlider(String id, float along) {
        var target = WhiteSpaceRenderer.sliderPoint(id, along);
        if (target == null) {
            return null;
        }
        float[] view = WhiteSpaceView.aim(target);
        return new float[]{yaw0 + view[0], view[1]};
    }

    /** The slider being dragged, or {@code null}. */
    public static String dragging() {
        return dragging;
    }

    /** The hovered element, or {@code null}. */
    public static String hovered() {
        return hovered;
    }

    /** The open set, or {@code null}. */
    public static SkillSet openSet() {
        return open >= 0 && open < ITEMS.size() ? set(open) : null;
    }

    /** The open info panel's skill, or {@code null}. */
    public static Skill info() {
        return info == null ? null : info.skill;
    }

    /** The rebinding target, or {@code null}. */
    public static Skill binding() {
        return binding;
    }

    /** The machine's state name. */
    public static String state() {
        return state.name();
    }

    /** The catalogue's scroll range; 0 while everything fits. */
    public static float maxScroll() {
        return maxScroll;
    }

    /** The catalogue's current scroll. */
    public static float listScroll() {
        return listScroll;
    }

    /** Overrides the catalogue's room in the renderer, for tests. */
    public static void testListRoom(float room) {
        WhiteSpaceRenderer.roomOverride = room;
    }

    private static boolean hideGuiWas;

    /** Side of the last shattering hit, in [-0.5, 0.5]. */
    static float impact;

    private static ClientLevel level;
    private static LocalPlayer player;
    private static float lastHealth;
    private static int lastHurt;
}
