package cyou.rimuru.rimulib.client.magic;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.LogServer;
import cyou.rimuru.rimulib.RimuSounds;
import cyou.rimuru.rimulib.client.Photosensitive;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.render.WhiteSpacePanel;
import cyou.rimuru.rimulib.client.ui.WhiteSpaceMirror;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillHolder;
import cyou.rimuru.rimulib.skill.SkillSet;
import cyou.rimuru.rimulib.skill.Tuning;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WhiteSpace{
	/**
	 * Durations in client ticks. FIRST_OPEN lies past WARP_IN_TICKS: the warp-in ends at clock 10,
	 * and the first item's highlight, content and open sound start at clock 13.
	 */
	static final int WARP_IN_TICKS=10,WARP_OUT_TICKS=8,SHATTER_TICKS=14,FIRST_OPEN=13,INFO_OPEN_TICKS=8,INFO_CLOSE_TICKS=5;

	enum State{CLOSED,WARP_IN,OPEN,WARP_OUT,SHATTER}

	/**
	 * ITEMS, SETS, FILMS and STACKS are index-parallel and only add() appends to them, so one
	 * index names the same item in all four.
	 */
	static final List<Item> ITEMS=new ArrayList<>();
	/// an item whose own screen should open once the menu has finished closing
	private static ItemStack pending=ItemStack.EMPTY;
	static final List<SkillSet> SETS=new ArrayList<>();
	/// index-parallel display stacks, one per item
	static final List<ItemStack> STACKS=new ArrayList<>();
	static boolean[] carried=new boolean[0];

	static State state=State.CLOSED;
	/**
	 * clock counts ticks since open() reset it to 0; stateAt is the clock value when the current
	 * state began.
	 */
	static int clock,stateAt;
	/// player yaw at open — the menu is laid out relative to this
	static float yaw0;
	/// index of the open item, -1 for none
	static int open=-1;
	/// per item: whether its set takes part in cutscenes
	static final List<Boolean> FILMS=new ArrayList<>();
	/// when the open item's highlight and its content start animating
	static float goldAt,contentAt;
	/// the previously open item on an item→item switch, and when the switch began
	static int prev=-1;
	static float prevAt;
	/// the open info panel, and the one currently closing
	static Info info;
	static Info closing;
	static final class Info{
		final Skill skill;
		final int item;
		/// the id of the element this panel opened from
		final String source;
		final Vector3f from;
		final int fromW,fromH;
		final int openedAt;
		int closedAt=-1;
		/// set when the panel asks for confirmation before committing
		boolean warning;
		/// the slider id whose typed value waits for confirmation, and that value
		String apply;
		float value;

		Info(Skill skill,int item,String source,Vector3f from,int fromW,int fromH,int openedAt){
			this.skill=skill;
			this.item=item;
			this.source=source;
			this.from=from;
			this.fromW=fromW;
			this.fromH=fromH;
			this.openedAt=openedAt;
		}
	}
	/// the skill whose key is being rebound: the next key or mouse button press binds it
	static Skill binding;

	static String hovered;
	private static String lastHovered;
	private static int hoverSoundAt=-10;
	static final Map<String,float[]> SPRINGS=new HashMap<>();
	static String pressed;
	static int pressedAt=-100;
	static String chosen;
	static int chosenAt=-100;
	static String denied;
	static int deniedAt=-100;

	/// the held slider's id, and the id of the focused edit box
	static String dragging;
	static String typing;
	/// typed text per edit box id
	static final Map<String,String> DRAFTS=new HashMap<>();
	static String refused;
	static int refusedAt=-100;
	/// the open config page, if any
	static ConfigPage page;
	static boolean pageOpen;
	static float pageAt;
	static final int PAGE_TICKS=8;
	/// config page interaction state
	static int section;
	static float sectionAt;
	static String armed;
	static int armedAt;
	static boolean typedFresh;
	static final String GRAB="window:grab",PILL="window:pill",LOGS="window:logs";
	/// how long a grabbed window takes to settle onto the cursor, and to tuck in or out
	static final int TUCK_TICKS=7;
	/// how long a released window holds still before restoring from minimized
	private static final int PLACED_TICKS=20;
	private static final float WINDOW_PITCH_LIMIT=60f;

	/// the reference eye the window's placement is measured from
	private static double anchorX,anchorY,anchorZ;
	/// where the window sits, relative to the reference eye
	static float windowYaw,windowPitch,windowReach;
	static final float REACH=2f;
	/// the menu leaves once the eye is further than this from the window
	private static final float AWAY=16f;
	static boolean grabbed;
	/// the window's view-local position and the clock when it was grabbed
	private static float[] grabbedAt;
	private static float grabbedClock;
	static boolean minimized;
	static float minimizedAt=-100;
	/// when a grabbed window was released, -1 for none
	private static float placedAt=-1;

	/// animated switch positions: previous tick, current tick
	private static final float[] SWITCH_KNOB=new float[2];
	private static final float[] EVERYONE_KNOB=new float[2],LEGACY_KNOB=new float[2];
	private static final float[] TOGGLE_KNOB=new float[2];
	private static final float[] PHOTO_KNOB=new float[2];
	private static final float[] EVERYONE_OPEN=new float[2];
	/// wheel credit carried between notches for the hovered slider
	private static double scrollTurn;
	private static String scrolled;
	/// the skill list's scroll: current, previous tick, target, and limit
	static float listScroll,listScrollO,listScrollTo,maxScroll;
	static boolean revealSelected;
	private static double listTurn;
	private static int listScrolledAt=-100;
	/// the level and player the menu was opened in
	private static ClientLevel level;
	private static LocalPlayer player;
	private static float lastHealth;
	private static int lastHurt;
	/// the HUD's hidden state before the menu opened, restored on close
	private static boolean hideGuiWas;
	static float impact;

	private WhiteSpace(){}

	/// the menu takes input while warping in and while open
	public static boolean capturesInput(){
		return state==State.WARP_IN||state==State.OPEN;
	}

	public static boolean active(){
		return state!=State.CLOSED;
	}

	public static boolean covered(){
		return false;
	}

	/// opens the held item's own screen if its set declares one, otherwise the menu
	public static void openMenu(Minecraft minecraft){
		var player=minecraft.player;
		if(player==null) return;
		// Only the first hand holding a skill item is checked; the offhand is looked at only when
		// the main hand holds none.
		for(var stack:new ItemStack[]{player.getMainHandItem(),player.getOffhandItem()}){
			if(!(stack.getItem() instanceof SkillHolder holder)) continue;
			var own=WhiteSpaceSource.ownScreen(holder.skillSet());
			if(own!=null){
				own.accept(stack);
				return;
			}
			break;
		}
		open(minecraft);
	}

	public static void open(Minecraft minecraft){
		var player=minecraft.player;
		if(player==null||state!=State.CLOSED||player.isDeadOrDying()||CutsceneDirector.holding()||WhiteSpaceSource.anyBlocked()) return;
		// items() must run before updateCarried, since it sizes carried. updateCarried must run
		// before firstOpen, which reads carried.
		if(items().isEmpty()) return;
		updateCarried(player);
		state=State.WARP_IN;
		clock=0;
		stateAt=0;
		yaw0=player.getYRot();
		level=minecraft.level;
		WhiteSpace.player=player;
		lastHealth=player.getHealth();
		lastHurt=player.hurtTime;
		open=firstOpen(player);
		goldAt=FIRST_OPEN;
		contentAt=FIRST_OPEN;
		prev=-1;
		info=null;
		closing=null;
		binding=null;
		hovered=null;
		lastHovered=null;
		SPRINGS.clear();
		pressed=null;
		chosen=null;
		denied=null;
		dragging=null;
		typing=null;
		DRAFTS.clear();
		page=null;
		pageOpen=false;
		WhiteSpaceColor.reset();
		anchorAt(player.getEyePosition());
			windowYaw=0;
			windowPitch=Mth.clamp(-player.getXRot(),-WINDOW_PITCH_LIMIT,WINDOW_PITCH_LIMIT);
			windowReach=REACH;
		grabbed=false;
		minimized=false;
		minimizedAt=-100;
		placedAt=-1;
		// Previous and current knob values start equal at the live setting, so no switch animates
		// when the menu opens.
		SWITCH_KNOB[0]=SWITCH_KNOB[1]=CutsceneDirector.enabled() ?1:0;
		EVERYONE_KNOB[0]=EVERYONE_KNOB[1]=CutsceneDirector.everyoneSet() ?1:0;
		LEGACY_KNOB[0]=LEGACY_KNOB[1]=CutsceneDirector.legacy() ?1:0;
		TOGGLE_KNOB[0]=TOGGLE_KNOB[1]=toggleOn(open) ?1:0;
		PHOTO_KNOB[0]=PHOTO_KNOB[1]=Photosensitive.on() ?1:0;
		EVERYONE_OPEN[0]=EVERYONE_OPEN[1]=CutsceneDirector.enabled() ?1:0;
		listScrollTo=0;
		listScrollO=0;
		listScroll=0;
		listScrolledAt=-100;
		listTurn=0;
		hoverSoundAt=-10;
		tickSoundAt=-10;
		revealSelected=true;
		WhiteSpaceRenderer.reset();
		// The HUD's hidden flag is saved before it is forced visible. clear() and finish() put it
		// back.
		hideGuiWas=minecraft.gui.hud.isHidden();
		minecraft.gui.hud.isHidden=false;
		play(RimuSounds.WS_WARP_IN,1f,0.65f);
	}

	static void leave(){
		// Only leaves from WARP_IN or OPEN, so repeated calls during the warp-out do nothing.
		if(!capturesInput()) return;
		state=State.WARP_OUT;
		stateAt=clock;
		binding=null;
		grabbed=false;
		dragging=null;
		typing=null;
		DRAFTS.clear();
		SkillTuning.flush();
		WhiteSpaceColor.reset();
		play(RimuSounds.WS_WARP_OUT,1f,0.6f);
	}

	/// closes the menu by breaking it apart, leaning away from the hit
	private static void shatter(LocalPlayer player){
		state=State.SHATTER;
		stateAt=clock;
		binding=null;
		grabbed=false;
		dragging=null;
		typing=null;
		DRAFTS.clear();
		SkillTuning.flush();
		WhiteSpaceColor.reset();
		var degrees=player.getHurtDir();
		// Lean follows the hurt direction. For example, a hurt direction of 90 gives forward -1
		// and impact -0.5, while 0 gives no lean.
		var forward=Mth.clamp((float)-Math.sin(Math.toRadians(degrees)),-1f,1f);
		impact=forward*0.5f;
		play(RimuSounds.WS_SHATTER,1f,0.85f);
	}

	/// closes at once, without an animation
	public static void clear(){
		// Read before state is reset, so the HUD flag is only restored when the menu was actually
		// open and hideGuiWas was saved.
		var was=state!=State.CLOSED;
		pending=ItemStack.EMPTY;
		state=State.CLOSED;
		info=null;
		closing=null;
		binding=null;
		dragging=null;
		typing=null;
		DRAFTS.clear();
		page=null;
		pageOpen=false;
		SkillTuning.flush();
		WhiteSpaceColor.reset();
		level=null;
		player=null;
		if(was) Minecraft.getInstance().gui.hud.isHidden=hideGuiWas;
	}

	private static void finish(Minecraft minecraft){
		state=State.CLOSED;
		// The waiting stack is taken before pending is cleared. It only opens when no other screen
		// has appeared meanwhile.
		var waiting=pending;
		pending=ItemStack.EMPTY;
		dragging=null;
		typing=null;
		DRAFTS.clear();
		page=null;
		pageOpen=false;
		SkillTuning.flush();
		WhiteSpaceColor.reset();
		info=null;
		closing=null;
		level=null;
		player=null;
		minecraft.gui.hud.isHidden=hideGuiWas;
		if(!waiting.isEmpty()&&minecraft.gui.screen()==null){
			// The cast holds because pending is only set from STACKS, whose items all passed the
			// SkillHolder check in items().
			var own=WhiteSpaceSource.ownScreen(((SkillHolder)waiting.getItem()).skillSet());
			if(own!=null) own.accept(waiting);
		}
	}

	public static void tick(Minecraft minecraft){
		if(state==State.CLOSED) return;
		var player=minecraft.player;
		// A changed player or level means the menu's saved references are stale, so it closes at
		// once without an animation.
		if(player==null||player!=WhiteSpace.player||minecraft.level!=level){
			clear();
			return;
		}
		clock++;
		// Each tick a spring moves half way to its goal, and v[0] keeps the previous value for
		// interpolation: 0, 0.5, 0.75, 0.875.
		for(var entry:SPRINGS.entrySet()){
			var v=entry.getValue();
			v[0]=v[1];
			var goal=entry.getKey().equals(hovered)&&capturesInput() ?1f:0f;
			v[1]+=(goal-v[1])*0.5f;
		}
		// A newly hovered element gets a spring at 0 after this tick's update, so it starts rising
		// on the next tick.
		if(hovered!=null&&capturesInput()) SPRINGS.computeIfAbsent(hovered,k->new float[2]);
		// Settled springs are only dropped while the menu no longer takes input, during the
		// warp-out or shatter.
		SPRINGS.values().removeIf(v->v[0]<0.002f&&v[1]<0.002f&&!capturesInput());
		// the switches ease toward their current states
		SWITCH_KNOB[0]=SWITCH_KNOB[1];
		// Each knob covers 60% of the remaining distance per tick: 0, 0.6, 0.84, 0.936.
		SWITCH_KNOB[1]+=((CutsceneDirector.enabled() ?1:0)-SWITCH_KNOB[1])*0.6f;
		EVERYONE_KNOB[0]=EVERYONE_KNOB[1];
		EVERYONE_KNOB[1]+=((CutsceneDirector.everyoneSet() ?1:0)-EVERYONE_KNOB[1])*0.6f;
		LEGACY_KNOB[0]=LEGACY_KNOB[1];
		LEGACY_KNOB[1]+=((CutsceneDirector.legacy() ?1:0)-LEGACY_KNOB[1])*0.6f;
		TOGGLE_KNOB[0]=TOGGLE_KNOB[1];
		TOGGLE_KNOB[1]+=((toggleOn(open) ?1:0)-TOGGLE_KNOB[1])*0.6f;
		PHOTO_KNOB[0]=PHOTO_KNOB[1];
		PHOTO_KNOB[1]+=((Photosensitive.on() ?1:0)-PHOTO_KNOB[1])*0.6f;
		EVERYONE_OPEN[0]=EVERYONE_OPEN[1];
		// This one eases more slowly, at 45% per tick.
		EVERYONE_OPEN[1]+=((CutsceneDirector.enabled() ?1:0)-EVERYONE_OPEN[1])*0.45f;
		listScrollO=listScroll;
		listScroll+=(listScrollTo-listScroll)*0.45f;
		// The ease never quite arrives, so the scroll snaps once within 0.05 of the target.
		if(Math.abs(listScrollTo-listScroll)<0.05f) listScroll=listScrollTo;
		updateCarried(player);
		// an edit box that no longer exists loses focus
		if(typing!=null&&!typedBox(typing)) typing=null;
		if(page!=null) tickPage();
		// losing window focus releases any held drag or grab
		if((dragging!=null||grabbed||WhiteSpaceColor.dragging!=null)&&!minecraft.isWindowActive()) release(1);
		// a released window restores from minimized a moment later — see PLACED_TICKS
		if(placedAt>=0&&clock-placedAt>=PLACED_TICKS){
			placedAt=-1;
			minimize(false);
		}
		if(capturesInput()){
			// getting hurt, dying or being blocked shatters the menu; another screen or walking away closes it
			var hurt=player.hurtTime>lastHurt||player.getHealth()<lastHealth-0.01f||player.isDeadOrDying();
			if(hurt||WhiteSpaceSource.anyBlocked()||minecraft.gui.screen() instanceof DeathScreen){
				shatter(player);
			} else if(minecraft.gui.screen()!=null||tooFar(player)) leave();
		}
		lastHealth=player.getHealth();
		lastHurt=player.hurtTime;
		// The hover sound plays at most once every 2 ticks, and never for the info panel.
		if(hovered!=null&&!hovered.equals(lastHovered)&&capturesInput()&&clock-hoverSoundAt>=2
			&&!hovered.equals("info")){
			play(RimuSounds.WS_HOVER,1f,0.25f);
			hoverSoundAt=clock;
		}
		lastHovered=hovered;
		// the open sound plays when the open item's highlight starts
		if(open>=0&&capturesInput()&&clock==(int)Math.ceil(goldAt)) play(RimuSounds.WS_OPEN,1f,0.45f);
		if(closing!=null&&clock-closing.closedAt>=INFO_CLOSE_TICKS) closing=null;
		WhiteSpaceColor.tick(clock);
		// && binds tighter than ||, so each state is tested against its own duration: WARP_IN
		// opens after 10 ticks, WARP_OUT ends after 8, SHATTER after 14.
		if(state==State.WARP_IN&&clock-stateAt>=WARP_IN_TICKS){
			state=State.OPEN;
			stateAt=clock;
		} else if(state==State.WARP_OUT&&clock-stateAt>=WARP_OUT_TICKS||state==State.SHATTER&&clock-stateAt>=SHATTER_TICKS){
			finish(minecraft);
		}
	}

	public static boolean key(KeyEvent event){
		if(!capturesInput()) return false;
		// Registered key hooks run before everything else, even a pending rebind.
		for(var hook:KEY_HOOKS) if(hook.test(event.key())) return true;
		if(binding!=null){
			// keys 42 and 76 unbind, escape cancels, any other key binds
			if(event.key()==42||event.key()==76){
				SkillKeys.rebind(binding,InputConstants.UNKNOWN);
				play(RimuSounds.WS_BOUND,0.8f,0.45f);
			} else if(!event.isEscape()){
				SkillKeys.rebind(binding,InputConstants.getKey(event));
				play(RimuSounds.WS_BOUND,1f,0.45f);
			}
			binding=null;
			return true;
		}
		if(typing!=null){
			typeKey(event);
			return true;
		}
		// minimized, only escape and the menu key are handled
		if(minimized){
			if(event.isEscape()||SkillKeys.menu.matches(event)){
				leave();
				return true;
			}
			return false;
		}
		// keys 40 and 88 confirm a pending typed value
		if(info!=null&&info.apply!=null&&(event.key()==40||event.key()==88)){
			confirmApply();
			closeInfo();
			return true;
		}
		if(event.isEscape()){
			if(WhiteSpaceColor.isOpen()) WhiteSpaceColor.close();
			else if(info!=null) closeInfo();
			else if(pageOpen) closePage();
			else leave();
			return true;
		}
		if(SkillKeys.menu.matches(event)){
			leave();
			return true;
		}
		// the remaining keys only act while no config page or colour picker is open
		if(page!=null||WhiteSpaceColor.isOpen()) return false;
		// keys 79/80 step the hovered slider up/down
		if(slides(hovered)&&info==null&&(event.key()==80||event.key()==79)){
			step(hovered,event.key()==79 ?1:-1);
			return true;
		}
		// keys 81/82 scroll the list one group, 75/78 one page
		if(maxScroll>0&&info==null&&(event.key()==82||event.key()==81)){
			turnList(event.key()==81 ?1:-1);
			return true;
		}
		if(maxScroll>0&&info==null&&(event.key()==75||event.key()==78)){
			var groups=WhiteSpaceRenderer.pageGroups(listScrollTo);
			turnList(event.key()==78 ?groups:-groups);
			return true;
		}
		// a skill's own key selects it
		if(open>=0) for(var skill:set(open).skills){
			var key=SkillKeys.of(skill);
			if(key!=null&&key.matches(event)){
				choose(skill,"skill:"+skill.id());
				return true;
			}
		}
		return false;
	}

	/// key handling for the focused edit box
	private static void typeKey(KeyEvent event){
		var key=event.key();
		if("color:hex".equals(typing)){
			WhiteSpaceColor.typeKey(key,event.isEscape());
			return;
		}
		// config page boxes
		if(WhiteSpacePage.isBox(typing)){
			if(event.isEscape()) WhiteSpacePage.cancelBox();
			else if(key==40||key==88) WhiteSpacePage.commit();
			else if(key==42||key==76) WhiteSpacePage.rubOut(key==76);
			return;
		}
		if(event.isEscape()){
			typing=null;
			play(RimuSounds.WS_BIND,0.9f,0.3f);
		} else if(key==40||key==88) apply(typing);
		else if(key==42){
			// remove the last character
			var draft=DRAFTS.getOrDefault(typing,"");
			if(!draft.isEmpty()){
				DRAFTS.put(typing,draft.substring(0,draft.length()-1));
				typed();
			}
		} else if(key==76){
			// clear the box
			DRAFTS.put(typing,"");
			typed();
		}
	}

	/// whether an edit box has focus
	public static boolean typing(){
		return typing!=null&&capturesInput();
	}

	/// typed characters: digits and one dot, plus letters in damage boxes
	public static void character(CharacterEvent event){
		if(!typing()) return;
		var cp=event.codepoint();
		if("color:hex".equals(typing)){
			WhiteSpaceColor.type(cp);
			return;
		}
		if(WhiteSpacePage.isBox(typing)){
			WhiteSpacePage.type(cp);
			return;
		}
		// A comma is taken as a dot, so either decimal separator works.
		if(cp==',') cp='.';
		// letters are accepted only in damage boxes
		var damage=typing.startsWith("damage:");
		// && binds tighter than ||, so letters pass only when the box is a damage box.
		var accepted=cp>='0'&&cp<='9'||cp=='.'||damage&&(cp>='a'&&cp<='z'||cp>='A'&&cp<='Z');
		var value=DRAFTS.getOrDefault(typing,"");
		// At most 10 characters and one dot; a rejected character is dropped silently.
		if(accepted&&value.length()<10&&!(cp=='.'&&value.contains("."))){
			DRAFTS.put(typing,value+Character.toString(cp));
			typed();
			return;
		}
	}

	/// shared feedback for text edits and list movement
	private static int tickSoundAt=-10;

	/// clears the refusal flash and plays a tick, at most once per clock tick
	static void typed(){
		refused=null;
		if(clock-tickSoundAt>=1){
			play(RimuSounds.WS_HOVER,1.1f,0.18f);
			tickSoundAt=clock;
		}
	}

	/// whether the id names an edit box that currently exists
	static boolean typedBox(String node){
		if("color:hex".equals(node)) return WhiteSpaceColor.isOpen();
		if(WhiteSpacePage.isBox(node)) return page!=null&&WhiteSpacePage.hasBox(node);
		if(!isSlider(node)) return false;
		var s=sliderSkill(node);
		return s!=null&&Tuning.typed(s);
	}

	/// a slider that is not shown as a text box
	static boolean slides(String node){
		return isSlider(node)&&!typedBox(node);
	}

	/// parses the typed value; a value that fits opens a confirmation, one that doesn't is refused
	static void apply(String node){
		var skill=node==null ?null:sliderSkill(node);
		var draft=node==null ?null:DRAFTS.get(node);
		if(skill==null||draft==null||draft.isEmpty()){
			typing=null;
			return;
		}
		// The column is chosen by prefix: power 0, damage 1, speed 2, any other slider 3.
		var column=node.startsWith("power:") ?0:node.startsWith("damage:") ?1:node.startsWith("speed:") ?2:3;
		var trimmed=draft.trim().toLowerCase(Locale.ROOT);
		// Lowercased "infinity" is not a spelling Float.parseFloat accepts, so these words are
		// mapped to positive infinity by hand. Letters can only be typed in damage boxes.
		var inf=trimmed.equals("inf")||trimmed.equals("infinite")||trimmed.equals("infinity");
		// Text that fails to parse stays NaN, and SkillTuning.fits decides whether that is
		// refused. For example "12.5" gives 12.5, "inf" gives +∞, "abc" gives NaN.
		var parsed=inf ?Float.POSITIVE_INFINITY:Float.NaN;
		if(!inf) try{
			parsed=Float.parseFloat(trimmed);
		} catch(NumberFormatException ignored){
		}
		if(!SkillTuning.fits(skill,column,parsed)){
			refused=node;
			refusedAt=clock;
			typing=node;
			play(RimuSounds.WS_DENY,1f,0.35f);
		} else{
			typing=null;
			refused=null;
			var item=ITEMS.indexOf(itemOf(SkillSet.of(skill)));
			openInfo(skill,item,"apply."+node);
			// openInfo always sets info, so these fields can be filled in right after.
			info.warning=true;
			info.apply=node;
			info.value=parsed;
			play(RimuSounds.WS_DENY,1f,0.35f);
		}
	}

	/// writes the confirmed typed value
	private static void confirmApply(){
		// Callers only reach this with info.apply set.
		var node=info.apply;
		var column=node.startsWith("power:") ?0:node.startsWith("damage:") ?1:node.startsWith("speed:") ?2:3;
		if(SkillTuning.type(info.skill,column,info.value)){
			DRAFTS.remove(node);
			SkillTuning.flush();
			movedAt=clock;
			play(RimuSounds.WS_BOUND,1.2f,0.4f);
		} else{
			refused=node;
			refusedAt=clock;
			play(RimuSounds.WS_DENY,1f,0.35f);
		}
	}

	/// button 1 is the left button, 3 the right one
	public static boolean click(MouseButtonInfo button){
		if(!capturesInput()) return false;
		var rawButton=button.button();
		// on macOS a left click with modifier bits 0xc0 counts as a right click
		if(rawButton==1&&Util.getPlatform()==Util.OS.OSX&&(button.modifiers()&0xc0)!=0) rawButton=3;
		if(binding!=null){
			// buttons beyond the right button bind; others cancel
			if(rawButton>3){
				SkillKeys.rebind(binding,InputConstants.Type.MOUSE.getOrCreate(rawButton));
				play(RimuSounds.WS_BOUND,1f,0.45f);
			}
			binding=null;
			return true;
		}
		if(SkillKeys.menu.matchesMouse(new MouseButtonEvent(0,0,button))){
			leave();
			return true;
		}
		var minecraft=Minecraft.getInstance();
		// The hovered element is picked again at the moment of the click, with partial 1, rather
		// than trusting the last rendered hover.
		var pick=WhiteSpaceRenderer.pick(minecraft.getWindow().getGuiScaledWidth(),minecraft.getWindow().getGuiScaledHeight(),1f);
		hovered=pick;
		// a click on empty space with nothing open is not consumed
		if(pick==null&&info==null&&typing==null&&!WhiteSpaceColor.isOpen()) return false;
		pressed=pick;
		pressedAt=clock;
		if(rawButton==1) leftClick(pick);
		else if(rawButton==3) rightClick(pick);
		return true;
	}

	private static void leftClick(String pick){
		// clicking elsewhere commits a focused config page box
		if(WhiteSpacePage.isBox(typing)&&!typing.equals(pick)) WhiteSpacePage.commit();
		if(GRAB.equals(pick)||PILL.equals(pick)){
			grab();
			return;
		}
		if(LOGS.equals(pick)){
			var url=LogServer.url();
			if(url!=null){
				Blaze3D.openUri(URI.create(url));
				play(RimuSounds.WS_OPEN,1f,0.45f);
			}
			return;
		}
		// a minimized window only reacts to grabbing
		if(minimized) return;
		// The colour picker takes the click before the general unfocus below, and keeps the hex
		// box focused.
		if(page==null&&(WhiteSpaceColor.isOpen()||WhiteSpaceColor.isChip(pick))){
			if(typing!=null&&!"color:hex".equals(typing)) typing=null;
			var minecraft=Minecraft.getInstance();
				WhiteSpaceColor.click(pick,pick==null ?null:WhiteSpaceRenderer.localAt(pick,minecraft.getWindow().getGuiScaledWidth(),minecraft.getWindow().getGuiScaledHeight(),1f));
			return;
		}
		// clicking anything but the focused box or its apply button unfocuses it
		if(typing!=null&&(pick==null||!pick.equals(typing)&&!pick.equals("apply."+typing))) typing=null;
		// an open config page takes all clicks
		if(page!=null){
			if(pageOpen) WhiteSpacePage.click(pick);
			return;
		}
		if("config".equals(pick)){
			openPage(config(open));
			return;
		}
		if(pick!=null&&pick.startsWith("apply.")){
			apply(pick.substring(6));
			return;
		}
		// clicking an edit box focuses it
		if(typedBox(pick)){
			typing=pick;
			refused=null;
			play(RimuSounds.WS_BIND,1.3f,0.3f);
			return;
		}
		if(pick==null){
			if(info!=null) closeInfo();
			return;
		}
		if(pick.equals("switch:toggle")){
			var source=toggle(open);
			if(source!=null){
				var next=!source.toggleGet.getAsBoolean();
				source.toggleSet.accept(next);
				play(next ?RimuSounds.WS_BOUND:RimuSounds.WS_BIND,next ?1.2f:0.9f,0.4f);
			}
		} else if(pick.equals("switch:photo")){
			var next=!Photosensitive.on();
			Photosensitive.set(next);
			play(next ?RimuSounds.WS_BOUND:RimuSounds.WS_BIND,next ?1.2f:0.9f,0.4f);
		} else if(pick.startsWith("switch:")&&!films(open)){
			// cutscene switches are refused for sets without cutscenes
			play(RimuSounds.WS_DENY,1f,0.35f);
		} else if(pick.equals("switch:cutscenes")){
			var next=!CutsceneDirector.enabled();
			CutsceneDirector.setEnabled(next);
			play(next ?RimuSounds.WS_BOUND:RimuSounds.WS_BIND,next ?1.2f:0.9f,0.4f);
		} else if(pick.equals("switch:everyone")){
			var next=!CutsceneDirector.everyoneSet();
			CutsceneDirector.setEveryone(next);
			play(next ?RimuSounds.WS_BOUND:RimuSounds.WS_BIND,next ?1.2f:0.9f,0.4f);
		} else if(pick.equals("switch:legacy")){
			var next=!CutsceneDirector.legacy();
			CutsceneDirector.setLegacy(next);
			play(next ?RimuSounds.WS_BOUND:RimuSounds.WS_BIND,next ?1.2f:0.9f,0.4f);
		} else if(pick.equals("switch:everyone")){
			var next=!CutsceneDirector.everyoneSet();
			CutsceneDirector.setEveryone(next);
			play(next ?RimuSounds.WS_BOUND:RimuSounds.WS_BIND,next ?1.2f:0.9f,0.4f);
		} else if(isSlider(pick)){
			dragging=pick;
			drag(WhiteSpaceRenderer.sliderAt(pick,Minecraft.getInstance().getWindow().getGuiScaledWidth(),Minecraft.getInstance().getWindow().getGuiScaledHeight(),1f));
			play(RimuSounds.WS_BIND,1.3f,0.3f);
		} else if(pick.startsWith("item:")){
				int target=itemIndex(pick.substring(5));
				if(target<0) return;
				if(target==open&&prev!=target) return;
				var own=WhiteSpaceSource.ownScreen(set(target));
				// a carried item with its own screen opens that screen once the menu has closed
				if(own!=null&&carried[target]){
					pending=STACKS.get(target);
					leave();
					return;
				}
				openItem(target);
		} else if(pick.startsWith("skill:")){
			// a locked skill is refused and shows its info
			var locked=LockedSkill.byId(pick.substring(6));
			if(locked!=null){
				denied=pick;
				deniedAt=clock;
				play(RimuSounds.WS_DENY,1f,0.35f);
				openInfo(locked,open,pick);
				return;
			}
			var skill=skillOf(pick.substring(6));
			if(skill==null) return;
			choose(skill,pick);
		} else if(pick.equals("info:setkey")&&carriedInfo()){
			binding=info.skill;
			play(RimuSounds.WS_BIND,1f,0.45f);
		} else if(pick.equals("info:select")&&carriedInfo()){
			choose(info.skill,pick);
		} else if(pick.equals("info:confirm")&&carriedInfo()&&info.warning){
			// confirms either a typed value or a skill selection
			if(info.apply!=null) confirmApply();
			else commit(info.skill,pick);
			closeInfo();
		} else if(pick.equals("info:close")) closeInfo();
	}

	/// right click opens the info for an item or skill
	private static void rightClick(String pick){
		if(page!=null||minimized||WhiteSpaceColor.isOpen()) return;
		if(pick==null){
			if(info!=null) closeInfo();
			return;
		}
		if(pick.startsWith("item:")){
				var item=itemIndex(pick.substring(5));
				if(item>=0) openInfo(null,item,pick);
		} else if(pick.startsWith("skill:")){
			var locked=LockedSkill.byId(pick.substring(6));
			var skill=locked!=null ?locked:skillOf(pick.substring(6));
			if(skill!=null) openInfo(skill,open,pick);
		}
	}

	/// releasing the left button drops a grabbed window, ends a slider drag and releases the colour picker
	public static void release(int button){
		if(grabbed&&button==1){
			grabbed=false;
			placedAt=clock;
			play(RimuSounds.WS_BOUND,1.1f,0.3f);
		}
		if(dragging!=null&&button==1){
			dragging=null;
			SkillTuning.flush();
			play(RimuSounds.WS_BOUND,1.2f,0.3f);
		}
		if(button==1) WhiteSpaceColor.release();
	}

	/// the wheel scrolls the list, or steps the hovered slider; partial notches carry over
	public static void scroll(double amount){
		if(page!=null||minimized||WhiteSpaceColor.isOpen()) return;
		// A slider under the cursor takes the wheel, except within 10 ticks of a list scroll. This
		// way a scroll sweeping past a slider keeps moving the list.
		if(capturesInput()&&dragging==null&&info==null&&maxScroll>0&&(!slides(hovered)||clock-listScrolledAt<10)){
			listTurn+=amount;
			// The cast truncates toward zero, so the leftover keeps its sign. Three turns of 0.4
			// give one notch with 0.2 carried; -1.5 gives -1 with -0.5 carried.
			int notches=(int)listTurn;
			listTurn-=notches;
			// Negated, so a positive wheel amount moves the list back.
			if(notches!=0) turnList(-notches);
			return;
		}
		// slider credit resets when the hovered slider changes
		if(!capturesInput()||dragging!=null||info!=null||!slides(hovered)||!hovered.equals(scrolled)){
			scrollTurn=0;
			scrolled=hovered;
		}
		if(!capturesInput()||dragging!=null||info!=null||!slides(hovered)) return;
		scrollTurn+=amount;
		int notches=(int)scrollTurn;
		scrollTurn-=notches;
		// at most five steps per scroll event
		for(int n=0;n<Math.min(Math.abs(notches),5);n++) step(hovered,notches>0 ?+1:-1);
	}

	/// moves the list's scroll target by the given number of groups
	private static void turnList(int rows){
		listScrolledAt=clock;
		var next=WhiteSpaceRenderer.scrollTo(listScrollTo,rows);
		// The tick only sounds when the target actually moved, so scrolling past either end is
		// silent.
		if(next!=listScrollTo){
			listScrollTo=next;
			if(clock-tickSoundAt>=1){
				play(RimuSounds.WS_HOVER,1f,0.18f);
				tickSoundAt=clock;
			}
		}
	}

	static float switchMotion(float partial){
		return Mth.lerp(partial,SWITCH_KNOB[0],SWITCH_KNOB[1]);
	}

	static float everyoneMotion(float partial){
		return Mth.lerp(partial,EVERYONE_KNOB[0],EVERYONE_KNOB[1]);
	}

	static float toggleMotion(float partial){
		return Mth.lerp(partial,TOGGLE_KNOB[0],TOGGLE_KNOB[1]);
	}

	static float photoMotion(float partial){
		return Mth.lerp(partial,PHOTO_KNOB[0],PHOTO_KNOB[1]);
	}

	static float legacyMotion(float partial){
		return Mth.lerp(partial,LEGACY_KNOB[0],LEGACY_KNOB[1]);
	}

	static float everyoneOpen(float partial){
		return Mth.lerp(partial,EVERYONE_OPEN[0],EVERYONE_OPEN[1]);
	}

	static boolean isSlider(String node){
		return node!=null&&(node.startsWith("power:")||node.startsWith("width:")||node.startsWith("damage:")||node.startsWith("speed:"));
	}

	/// the skill named after the colon of a slider id
	static Skill sliderSkill(String node){
		// The id after the first colon, looked up in the open item's skills only; "power:x" looks
		// up "x".
		return skillOf(node.substring(node.indexOf(':')+1));
	}

	/// sets the dragged slider to the given position along it
	static void drag(float along){
		if(dragging==null||Float.isNaN(along)) return;
		var skill=sliderSkill(dragging);
		// Every slider kind requires the skill to have a power tuning.
		if(skill==null||Tuning.power(skill)==null) return;
		var took=dragging.startsWith("power:") ?SkillTuning.setPower(skill,Tuning.power(skill).at(along))
			:dragging.startsWith("width:") ?Tuning.width(skill)!=null&&SkillTuning.setWidth(skill,Tuning.width(skill).at(along))
			:dragging.startsWith("speed:") ?SkillTuning.setSpeed(skill,Tuning.speed(skill).at(along))
			:SkillTuning.setDamageStep(skill,Math.round(along*(Tuning.steps(skill).length-1)));
		if(took) moved(along);
	}

	/// moves a slider one step in the given direction and writes the change
	private static void step(String node,int dir){
		var skill=sliderSkill(node);
		if(skill==null||Tuning.power(skill)==null) return;
		boolean took;
		if(node.startsWith("power:")) took=SkillTuning.setPower(skill,Tuning.power(skill).step(SkillTuning.power(skill),dir));
		else if(node.startsWith("width:")) took=Tuning.width(skill)!=null&&SkillTuning.setWidth(skill,Tuning.width(skill).step(SkillTuning.width(skill),dir));
		else if(node.startsWith("speed:")) took=SkillTuning.setSpeed(skill,Tuning.speed(skill).step(SkillTuning.speed(skill),dir));
		else took=SkillTuning.setDamageStep(skill,Tuning.damageStep(skill,SkillTuning.damage(skill))+dir);
		if(took){
			moved(WhiteSpaceRenderer.sliderPosition(node));
			SkillTuning.flush();
		}
	}

	static int movedAt=-100;

	private static void moved(float along){
		movedAt=clock;
		// pitch rises from 0.8 to 1.6 along the slider
		if(clock-tickSoundAt>=1){
			// For example, along 0.5 gives pitch 1.2.
			play(RimuSounds.WS_HOVER,0.8f+0.8f*Mth.clamp(along,0,1),0.22f);
			tickSoundAt=clock;
		}
	}

	private static void anchorAt(Vec3 eye){
		anchorX=eye.x;
		anchorY=eye.y;
		anchorZ=eye.z;
	}

	/// a world position relative to the anchor, rotated into the menu's frame
	private static Vector3f offset(Vec3 live){
		var radians=Math.toRadians(yaw0);
		var sin=Math.sin(radians);
		var cos=Math.cos(radians);
		var px=live.x-anchorX;
		var pz=live.z-anchorZ;
		return new Vector3f((float)(-cos*px-sin*pz),(float)(live.y-anchorY),(float)(-sin*px+cos*pz));
	}

	/// the camera position in the menu's frame
	static Vector3f eye(){
		return offset(Minecraft.getInstance().gameRenderer.mainCamera().position());
	}

	private static Vector3f middle(){
		return WhiteSpaceView.dir(windowYaw/0.17f,windowPitch/0.17f).mul(windowReach);
	}

	/// whether the player's eye is more than AWAY from the window
	private static boolean tooFar(LocalPlayer local){
		// A grabbed window follows the camera, so it never counts as too far.
		return !grabbed&&offset(local.getEyePosition()).distance(middle())>AWAY;
	}

	public static void fov(float value){
		WhiteSpaceView.liveFov=value;
	}

	/// starts carrying the window: re-anchors it at the camera and minimizes it
	private static void grab(){
		var eye=eye();
		var toward=middle().sub(eye);
			// The reach never goes below 1 block, even when grabbed from close up.
			windowReach=Math.max(1f,toward.length());
			toward.normalize();
		windowYaw=(float)Math.toDegrees(Math.atan2(toward.x,toward.z));
		windowPitch=(float)Math.toDegrees(Math.asin(toward.y));
		// The anchor moves only after yaw, pitch and reach were measured from the old one;
		// re-anchoring first would shift the window.
		anchorAt(Minecraft.getInstance().gameRenderer.mainCamera().position());
		var view=view(1f);
		grabbedAt=new WhiteSpaceView(view[0],view[1],1f,1f).seen(windowYaw,windowPitch);
		grabbedClock=clock;
		grabbed=true;
		placedAt=-1;
		if(!minimized) minimize(true);
		play(RimuSounds.WS_BIND,1.3f,0.3f);
	}

	/// while grabbed, eases the window from where it was grabbed onto the view centre
	static void carry(float partial){
		if(!grabbed) return;
		anchorAt(Minecraft.getInstance().gameRenderer.mainCamera().position());
		var view=view(partial);
		// k runs 0 to 1 over TUCK_TICKS. The sideways offset shrinks to 0 and depth goes to 1, so
		// the window ends at the view centre; at 3.5 ticks, k is 0.5.
		var k=Mth.clamp((clock+partial-grabbedClock)/(float)TUCK_TICKS,0f,1f);
		var ox=grabbedAt[0]*(1f-k);
		var oy=grabbedAt[1]*(1f-k);
		var oz=Mth.lerp(k,grabbedAt[2],1f);
		var length=(float)Math.sqrt(ox*ox+oy*oy+oz*oz);
		var where=new WhiteSpaceView(view[0],view[1],1f,1f).place(new float[]{ox/length,oy/length,oz/length});
		windowYaw=where[0];
		// Pitch stays within ±60 degrees, the same limit used at open.
		windowPitch=Mth.clamp(where[1],-WINDOW_PITCH_LIMIT,WINDOW_PITCH_LIMIT);
	}

	private static void minimize(boolean down){
		// a focused config page box is committed first
		if(WhiteSpacePage.isBox(typing)) WhiteSpacePage.commit();
		if(down) typing=null;
		minimized=down;
		minimizedAt=clock;
		binding=null;
		if(info!=null) closeInfo();
		play(down ?RimuSounds.WS_INFO_CLOSE:RimuSounds.WS_INFO_OPEN,1f,0.4f);
	}

	/// 0→1 progress of the minimize animation, reversed when restoring
	static float tucked(float now){
		// For example, 3.5 ticks after minimizing, k is 0.5.
		var k=Mth.clamp((now-minimizedAt)/(float)TUCK_TICKS,0f,1f);
		return minimized ?k:1f-k;
	}

	/// the item's config page, or null when it has none or it is not allowed
	static ConfigPage config(int item){
			if(item<0||item>=SETS.size()) return null;
			var source=WhiteSpaceSource.forNamespace(set(item).namespace());
			return source!=null&&source.config!=null&&source.config.allowed() ?source.config:null;
	}

	private static void openPage(ConfigPage config){
		if(config==null) return;
		page=config;
		pageOpen=true;
		pageAt=clock;
		section=0;
		// The first section's animation starts 4 ticks after the page does.
		sectionAt=clock+4f;
		armed=null;
		WhiteSpacePage.reset();
		config.opened();
		play(RimuSounds.WS_OPEN,1f,0.45f);
	}

	/// starts closing the config page, committing a focused box first
	static void closePage(){
		if(WhiteSpacePage.isBox(typing)) WhiteSpacePage.commit();
		pageOpen=false;
		pageAt=clock;
		armed=null;
		play(RimuSounds.WS_INFO_CLOSE,1f,0.4f);
	}

	private static void tickPage(){
		if(!pageOpen){
			// A closing page stays set for its 8-tick animation, then is dropped.
			if(clock-pageAt>=PAGE_TICKS) page=null;
			return;
		}
		if(!page.allowed()){
			closePage();
			return;
		}
		WhiteSpacePage.tick();
		// An armed element disarms after 60 ticks.
		if(armed!=null&&clock-armedAt>60) armed=null;
	}

	/// 0→1 progress of the config page animation, reversed when closing
	static float pageAmount(float now){
		if(page==null) return 0f;
		var k=Mth.clamp((now-pageAt)/(float)PAGE_TICKS,0f,1f);
		return pageOpen ?k:1f-k;
	}

	private static void openItem(int target){
		var now=clock;
		prev=open;
		prevAt=now;
		open=target;
		goldAt=now;
		play(RimuSounds.WS_OPEN,1f,0.45f);
		// when switching from another item, the content waits a little
		contentAt=prev>=0 ?now+3:now;
		listScrollTo=0;
		listScrollO=0;
		listScroll=0;
	}

	/// selects a skill, unless it is locked, not carried, or needs confirmation first
	private static void choose(Skill skill,String node){
		var item=ITEMS.indexOf(itemOf(SkillSet.of(skill)));
		// indexOf gives -1 for a set with no listed item; this is checked before carried is
		// indexed.
		if(item<0||!carried[item]){
			denied=node;
			deniedAt=clock;
			play(RimuSounds.WS_DENY,1f,0.5f);
			return;
		}
		if(ClientSkills.locked(skill)){
			denied=node;
			deniedAt=clock;
			play(RimuSounds.WS_DENY,1f,0.35f);
			if(info==null) openInfo(skill,item,node);
			return;
		}
		// a skill with a warning asks first, unless it is already chosen
		if(skill.selectWarning()!=null&&ClientSkills.chosen(SkillSet.of(skill))!=skill){
			openInfo(skill,item,node);
			info.warning=true;
			play(RimuSounds.WS_DENY,1f,0.35f);
			return;
		}
		commit(skill,node);
	}

	private static void commit(Skill skill,String node){
		// Locking is checked again because info:confirm calls this directly.
		if(ClientSkills.locked(skill)) return;
		ClientSkills.select(skill);
		chosen=node;
		chosenAt=clock;
	}

	/// opens an info panel growing out of the element it was opened from
	private static void openInfo(Skill skill,int item,String node){
		var plate=WhiteSpaceRenderer.plate(node);
		// An element with no plate grows the panel from a 40 by 20 point ahead on the sphere.
		var from=plate!=null
			?new Vector3f(plate.centre)
			:WhiteSpaceView.onSphere(0f,0f,WhiteSpaceView.R);
		var fw=plate!=null ?plate.w:40;
		var fh=plate!=null ?plate.h:20;
		// an already open panel starts closing
		if(info!=null){
			info.closedAt=clock;
			closing=info;
		}
		info=new Info(skill,item,node,from,fw,fh,clock);
		play(RimuSounds.WS_INFO_OPEN,1f,0.45f);
	}

	private static void closeInfo(){
		if(info==null) return;
		info.closedAt=clock;
		closing=info;
		info=null;
		binding=null;
		play(RimuSounds.WS_INFO_CLOSE,1f,0.4f);
	}

	/// captures the HUD for the shatter effect before it is drawn over
	public static void beforeHud(){
		if(state==State.SHATTER) WhiteSpaceMirror.capture();
	}

	public static void render(GuiGraphicsExtractor graphics,float partial){
		if(state==State.CLOSED) return;
		WhiteSpaceRenderer.render(graphics,partial);
		// registered draw hooks run after the menu
		for(var hook:DRAW_HOOKS) hook.accept(graphics,partial);
	}

	/**
	 * Copy-on-write lists let hooks be added while they are being iterated.
	 */
	private static final List<BiConsumer<GuiGraphicsExtractor,Float>> DRAW_HOOKS=new CopyOnWriteArrayList<>();
	private static final List<IntPredicate> KEY_HOOKS=new CopyOnWriteArrayList<>();

	public static final int LAYERS=4;

	public static void onDraw(BiConsumer<GuiGraphicsExtractor,Float> hook){
		DRAW_HOOKS.add(hook);
	}
	/// a key hook that returns true consumes the key
	public static void onKey(IntPredicate hook){
		KEY_HOOKS.add(hook);
	}

	public static boolean drawLayer(GuiGraphicsExtractor graphics,int layer,float partial){
		return WhiteSpaceRenderer.drawLayer(graphics,layer,partial);
	}

	public static void warpLayer(int layer,float partial){
		var corners=WhiteSpaceRenderer.corners(layer,partial);
		if(corners!=null) WhiteSpacePanel.warp(corners);
	}

	/// camera yaw relative to the menu, and camera pitch
	static float[] view(float partial){
		var camera=Minecraft.getInstance().gameRenderer.mainCamera();
		// Yaw is wrapped to -180..180 degrees relative to the menu.
		return new float[]{Mth.wrapDegrees(camera.yRot()-yaw0),camera.xRot()};
	}

	static float spring(String node,float partial){
		var entry=SPRINGS.get(node);
		return entry==null ?0f:Mth.lerp(partial,entry[0],entry[1]);
	}

	/// built once from the item registry: items of registered sources first, in source order, then the rest
	static List<Item> items(){
		// Built only on the first call and never rebuilt once filled. Items of registered sources
		// come first, grouped in source order; any remaining holder that is not hidden follows. An
		// empty result means the next call scans the registry again.
		if(ITEMS.isEmpty()){
			List<Item> keyed=new ArrayList<>();
			for(var item:BuiltInRegistries.ITEM){
				if(item instanceof SkillHolder holder&&!holder.skillSet().hidden) keyed.add(item);
			}
			for(var source:WhiteSpaceSource.all()) for(var item:keyed) if(((SkillHolder)item).skillSet().namespace().equals(source.namespace)) add(item,source.films);
			// Items no registered source claims are added afterwards and always take part in
			// cutscenes.
			for(var item:keyed) if(!ITEMS.contains(item)) add(item,true);
			// carried is sized only here, so it stays index-parallel with ITEMS and has length 0
			// until the lists are built.
			carried=new boolean[ITEMS.size()];
		}
		return ITEMS;
	}

	private static void add(Item item,boolean films){
		ITEMS.add(item);
		SETS.add(((SkillHolder)item).skillSet());
		FILMS.add(films);
		STACKS.add(new ItemStack(item));
	}

	static boolean films(int index){
		// Out-of-range indices, including -1, count as no cutscenes.
		return index>=0&&index<FILMS.size()&&FILMS.get(index);
	}

	static boolean legacy(int item){
			if(!films(item)) return false;
			var source=WhiteSpaceSource.forNamespace(set(item).namespace());
			return source!=null&&source.legacy;
	}

	/// the item's source if it declares a toggle, else null
	static WhiteSpaceSource toggle(int item){
			if(item<0||item>=SETS.size()) return null;
			var source=WhiteSpaceSource.forNamespace(set(item).namespace());
			return source!=null&&source.toggleGet!=null?source:null;
	}

	static boolean toggleOn(int item){
			var source=toggle(item);
			return source!=null&&source.toggleGet.getAsBoolean();
	}

	static boolean everyone(int item){
			if(!films(item)) return false;
			var source=WhiteSpaceSource.forNamespace(set(item).namespace());
			return source!=null&&source.everyone;
	}

	static SkillSet set(int index){
		return SETS.get(index);
	}

	private static Item itemOf(SkillSet set){
		// Lookup uses equals, and the first match wins.
		var index=SETS.indexOf(set);
		return index<0 ?null:ITEMS.get(index);
	}

	/// the index of the item whose set has the given path, or -1
	static int itemIndex(String id){
			// The first item whose set path matches wins.
			for(int i=0;i<ITEMS.size();i++) if(set(i).id.getPath().equals(id)) return i;
			return -1;
	}

	/// whether the info panel shows a real, unlocked skill
	private static boolean carriedInfo(){
		return info!=null&&info.skill!=null&&!(info.skill instanceof LockedSkill);
	}

	static Skill skillOf(String id){
		if(open<0) return null;
		for(var skill:set(open).skills) if(skill.id().equals(id)) return skill;
		return null;
	}

	/// marks the items present anywhere in the player's inventory
	private static void updateCarried(LocalPlayer player){
		// Every slot the inventory reports counts, not only the hands.
		Arrays.fill(carried,false);
		for(var i=0;i<player.getInventory().getContainerSize();i++){
			var stack=player.getInventory().getItem(i);
			if(stack.isEmpty()) continue;
			var index=ITEMS.indexOf(stack.getItem());
			if(index>=0) carried[index]=true;
		}
	}

	/// the item to open first: a held one (main hand first), then any carried one, skipping items with their own
	/// screen; else the first item
	private static int firstOpen(LocalPlayer player){
		for(var stack:new ItemStack[]{player.getMainHandItem(),player.getOffhandItem()}){
			if(stack.isEmpty()) continue;
			if(ITEMS.contains(stack.getItem())&&WhiteSpaceSource.ownScreen(set(ITEMS.indexOf(stack.getItem())))==null) return ITEMS.indexOf(stack.getItem());
		}
		for(var i=0;i<ITEMS.size();i++) if(carried[i]&&WhiteSpaceSource.ownScreen(set(i))==null) return i;
		// Falls back to 0 even when that item is not carried or has its own screen.
		return 0;
	}

	static void play(SoundEvent sound,float pitch,float volume){
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound,pitch,volume));
	}

	/// the yaw and pitch that look at the given element, or null where it has no position
	public static float[] aim(String node){
		var point=WhiteSpaceRenderer.target(node);
		if(point==null) return null;
		var aim=WhiteSpaceRenderer.aim(point);
		// The renderer's yaw is relative to the menu, so the yaw at open is added back to give a
		// world yaw.
		return new float[]{yaw0+aim[0],aim[1]};
	}

	/// the yaw and pitch that look at a point along a slider, or null where it has no position
	public static float[] aimSlider(String node,float t){
		var point=WhiteSpaceRenderer.sliderPoint(node,t);
		if(point==null) return null;
		var aim=WhiteSpaceRenderer.aim(point);
		return new float[]{yaw0+aim[0],aim[1]};
	}

	public static String dragging(){
		return dragging;
	}

	public static String hovered(){
		return hovered;
	}

	public static SkillSet openSet(){
		return open>=0&&open<ITEMS.size() ?set(open):null;
	}

	public static Skill info(){
		return info==null ?null:info.skill;
	}

	public static Skill binding(){
		return binding;
	}

	public static String state(){
		return state.name();
	}

	public static Skill colorOpen(){
		return WhiteSpaceColor.skill;
	}

	public static boolean photosensitive(){
		return Photosensitive.on();
	}

	public static boolean configOpen(){
		return pageOpen;
	}

	public static float[] window(){
		return new float[]{windowYaw,windowPitch};
	}

	public static boolean grabbed(){
		return grabbed;
	}

	public static boolean minimized(){
		return minimized;
	}

	public static float maxScroll(){
		return maxScroll;
	}

	public static float listScroll(){
		return listScroll;
	}

	public static void testListRoom(float room){
		WhiteSpaceRenderer.roomOverride=room;
	}
}
