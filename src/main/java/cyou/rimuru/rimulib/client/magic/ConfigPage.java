package cyou.rimuru.rimulib.client.magic;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * a settings tab a mod fills: it describes the rows, reports the current values and receives the changes; the
 * drawing is done elsewhere.
 */
public interface ConfigPage {

    /** muted when false. */
    boolean allowed();

    /** the tab came into view. */
    void opened();

    /** the sections, in order. */
    List<Section> sections();

    /** the current state of a control, encoded by the page. */
    String value(String key);

    /** a control was changed. */
    void change(String key, String value);

    /** the latest note, if any. */
    Note note();

    /** a message for the player, marked when it reports a refusal, with its time. */
    record Note(Component text, boolean refused, long at) {}

    /** a heading over its rows. */
    record Section(String id, Component name, List<Row> rows) {}

    /** what a row shows: a switch, a choice, text boxes, a button, or plain text. */
    enum Kind { SWITCH, CHOICE, BOXES, BUTTON, NOTE }

    /** one choice: {@code value} is the page's encoding, {@code name} is what the button shows. */
    record Option(String value, Component name) {}

    /** one text box: {@code words} marks a text box (otherwise numeric), {@code empty} is shown when it is empty. */
    record Box(String key, Component name, boolean words, Component empty) {
        /** a numeric box. */
        public static Box number(String key, Component name) {
            // a numeric box shows nothing when empty.
            return new Box(key, name, false, Component.empty());
        }
    }

    /**
     * one row. {@code careful} marks a control that should be confirmed before it acts, {@code help} is an
     * optional explanation (null when absent).
     */
    record Row(Kind kind, String key, Component name, Component hint, List<Option> options,
            List<Box> boxes, boolean careful, Component help) {
        public static Row toggle(String key, Component name, Component hint) {
            // the factories start with careful false and no help; help(...) adds the explanation.
            return new Row(Kind.SWITCH, key, name, hint, List.of(), List.of(), false, null);
        }

        public static Row choice(String key, Component name, Component hint, Option... options) {
            return new Row(Kind.CHOICE, key, name, hint, List.of(options), List.of(), false, null);
        }

        public static Row boxes(Component name, Component hint, Box... boxes) {
            // the row key is empty because each box carries its own key.
            return new Row(Kind.BOXES, "", name, hint, List.of(), List.of(boxes), false, null);
        }

        /** a button with {@code label} as its only option. */
        public static Row button(String key, Component name, Component hint, Component label, boolean careful) {
            // the single option's value is empty, so only the label carries meaning.
            return new Row(Kind.BUTTON, key, name, hint, List.of(new Option("", label)), List.of(), careful, null);
        }

        /** plain informational text, no control. */
        public static Row note(Component text) {
            // the text goes in the name slot, with no key and an empty hint.
            return new Row(Kind.NOTE, "", text, Component.empty(), List.of(), List.of(), false, null);
        }

        /** this row with its explanation. */
        public Row help(Component text) {
            // records are immutable, so this returns a new row and leaves the original unchanged.
            return new Row(kind, key, name, hint, options, boxes, careful, text);
        }
    }
}
