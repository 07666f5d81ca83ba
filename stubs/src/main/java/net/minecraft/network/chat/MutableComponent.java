// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {

    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent of(String text, String key, Object[] args) {
        return new MutableComponent(text, key, args);
    }

    /** The translation key, or null for literal text. */
    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args.clone();
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(Style applied) {
        style = applied.applyTo(style);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        style = style.applyFormat(formatting);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    /** This component's own text, without siblings: the literal, or the translation filled in. */
    private String own() {
        if (key == null) return text;
        String pattern = Language.getInstance().getOrDefault(key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        // The game takes only %s and %%, and shows the whole pattern unformatted when an argument
        // is missing, whereas this stub also fills %d like %s and keeps just the unmatched
        // placeholder.
        while (m.find()) {
            String replacement;
            if (m.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                replacement = index >= 0 && index < args.length ? string(args[index]) : m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String string(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(own());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        return sink -> visit(sink, Style.EMPTY);
    }

    private boolean visit(net.minecraft.util.FormattedCharSink sink, Style parent) {
        Style effective = style.applyTo(parent);
        if (!FormattedCharSequence.forward(own(), effective).accept(sink)) return false;
        for (Component sibling : siblings) {
            boolean more = sibling instanceof MutableComponent m ? m.visit(sink, effective)
                    : sibling.getVisualOrderText().accept(sink);
            if (!more) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getString();
    }
}
