// Stand-in for the game's MutableComponent: the one text component kind, styled and appended in place.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** A literal text with a style and siblings; the withers change this component and return it. */
public class class_5250 implements class_2561 {

    /** The drawable form is opaque here, so every component shares one. */
    private static final class_5481 SEQUENCE = new class_5481() {
    };

    private final String text;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String text) {
        this.text = text;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styler) {
        style = styler.apply(style);
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override public String text() { return text; }
    @Override public class_2583 style() { return style; }
    @Override public List<class_2561> siblings() { return siblings; }

    @Override
    public class_5481 method_30937() {
        return SEQUENCE;
    }
}
