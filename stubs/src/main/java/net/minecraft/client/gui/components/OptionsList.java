// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

/** The rows of an options screen: headers, full-width options and pairs of small ones. */
public class OptionsList {

    private final List<Row> rows = new ArrayList<>();

    public void addHeader(Component header) {
        rows.add(new Row(header, List.of(), true));
    }

    public void addBig(OptionInstance<?> option) {
        rows.add(new Row(null, List.of(option), true));
    }

    /** Two per row, in the order given. */
    public void addSmall(OptionInstance<?>... options) {
        for (int i = 0; i < options.length; i += 2) {
            rows.add(new Row(null, i + 1 < options.length ? List.of(options[i], options[i + 1]) : List.of(options[i]), false));
        }
    }

    /** Stand-in: the rows in order. */
    public List<Row> rows() {
        return List.copyOf(rows);
    }

    /** A header (text, no options) or one or two options; {@code big} rows span the width. */
    public record Row(Component header, List<OptionInstance<?>> options, boolean big) {
    }
}
