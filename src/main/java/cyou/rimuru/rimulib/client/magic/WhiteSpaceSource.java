package cyou.rimuru.rimulib.client.magic;

import cyou.rimuru.rimulib.skill.SkillSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * One mod's record in the <strong>white-space frame</strong> ({@link WhiteSpace}). A mod
 * declares one with {@link #of} and sets what only that mod knows: its precedence, its
 * film rules, its block rule, its credit, its config page and its public switch.
 */
public final class WhiteSpaceSource {

  /**
   * Guarded by its own monitor. Kept in declaration order; all() sorts a copy, never this list.
   */
  private static final List<WhiteSpaceSource> SOURCES = new ArrayList<>();
  /**
   * Keyed by reference, so two equal but distinct SkillSet instances get separate screens. Like
   * SOURCES, guarded by its own monitor.
   */
  private static final Map<SkillSet, Consumer<ItemStack>> OWN_SCREENS = new IdentityHashMap<>();

  final String namespace;
  int order;
  boolean films = true;
  boolean everyone;
  boolean legacy;
  /**
   * Defaults to never blocked, so anyBlocked() only reacts to sources that set a rule.
   */
  BooleanSupplier blocked = () -> false;
  String notice;
  String handle;
  ConfigPage config;
  String toggleName;
  String toggleHint;
  BooleanSupplier toggleGet;
  Consumer<Boolean> toggleSet;

  private WhiteSpaceSource(String namespace) {
    this.namespace = namespace;
  }

  /** Declares the record for {@code namespace}, or returns the existing one (idempotent). */
  public static WhiteSpaceSource of(String namespace) {
    synchronized (SOURCES) {
      // Lookup and insert sit under one lock, so a namespace is never added twice and every caller
      // gets the same instance.
      for (WhiteSpaceSource s : SOURCES) {
        if (s.namespace.equals(namespace)) {
          return s;
        }
      }
      WhiteSpaceSource source = new WhiteSpaceSource(namespace);
      SOURCES.add(source);
      return source;
    }
  }

  /** The source's precedence — higher sorts first. */
  public WhiteSpaceSource order(int order) {
    this.order = order;
    return this;
  }

  /** Whether this mod's casts appear on film. True by default. */
  public WhiteSpaceSource films(boolean on) {
    this.films = on;
    return this;
  }

  /** Whether this mod takes part in cast-for-everyone messages. False by default. */
  public WhiteSpaceSource everyone(boolean on) {
    this.everyone = on;
    return this;
  }

  /** Marks this source as a legacy one. */
  public WhiteSpaceSource legacy(boolean legacy) {
    this.legacy = legacy;
    return this;
  }

  /** The live rule telling whether this source is currently blocked. */
  public WhiteSpaceSource blocked(BooleanSupplier blocked) {
    this.blocked = blocked;
    return this;
  }

  /** The credit line for this mod: a notice and a handle. */
  public WhiteSpaceSource credit(String notice, String handle) {
    this.notice = notice;
    this.handle = handle;
    return this;
  }

  /** This mod's config page. */
  public WhiteSpaceSource config(ConfigPage config) {
    this.config = config;
    return this;
  }

  /**
   * The mod's public switch: a name and hint to show, with {@code get}/{@code set} to read
   * and change it.
   */
  public WhiteSpaceSource toggle(String name, String hint, BooleanSupplier get, Consumer<Boolean> set) {
    this.toggleName = name;
    this.toggleHint = hint;
    this.toggleGet = get;
    this.toggleSet = set;
    return this;
  }

  /** An item's own screen, registered per skill set so every item of that set opens it. */
  public static void ownScreen(SkillSet skill, Consumer<ItemStack> open) {
    synchronized (OWN_SCREENS) {
      OWN_SCREENS.put(skill, open);
    }
  }

  static Consumer<ItemStack> ownScreen(SkillSet skill) {
    synchronized (OWN_SCREENS) {
      return OWN_SCREENS.get(skill);
    }
  }

  /** All declarations, highest precedence first. */
  static List<WhiteSpaceSource> all() {
    synchronized (SOURCES) {
      List<WhiteSpaceSource> copy = new ArrayList<>(SOURCES);
      // List.sort is stable, so sources with equal order keep their declaration order.
      copy.sort(Comparator.comparingInt((WhiteSpaceSource s) -> -s.order));
      return copy;
    }
  }

  /** The declaration for one namespace, if any. */
  static WhiteSpaceSource forNamespace(String namespace) {
    synchronized (SOURCES) {
      for (WhiteSpaceSource s : SOURCES) {
        if (s.namespace.equals(namespace)) {
          return s;
        }
      }
      return null;
    }
  }

  /** Whether any registered source is currently blocked. */
  static boolean anyBlocked() {
    // Iterates a copy, so the blocked suppliers run outside the lock. Stops at the first true.
    for (WhiteSpaceSource s : all()) {
      if (s.blocked.getAsBoolean()) {
        return true;
      }
    }
    return false;
  }

  /** The highest-precedence source that carries a notice, if any. */
  static WhiteSpaceSource credited() {
    // With equal precedence, the first declared source with a notice wins.
    for (WhiteSpaceSource s : all()) {
      if (s.notice != null) {
        return s;
      }
    }
    return null;
  }

  /**
   * The namespace whose translation owns the void screen title: the item's own namespace
   * when it belongs to a declared source and the language file carries its title, else the
   * sole declared source, else none.
   */
  static String titleNamespace(Item item) {
    if (item != null) {
      String ns = BuiltInRegistries.ITEM.getKey(item).getNamespace();
      // Both must hold: the namespace is declared and the language has its title key. Otherwise
      // the code falls through to the single-source rule.
      if (forNamespace(ns) != null && Language.getInstance().has("gui." + ns + ".void.title")) {
        return ns;
      }
    }
    List<WhiteSpaceSource> all = all();
    // With zero or several sources and no match on the item, there is no title namespace.
    return all.size() == 1 ? all.getFirst().namespace : null;
  }
}
