// Stand-in for the game's ClientboundCommandSuggestionsPacket: tab-complete answers to a request.
package net.minecraft;

import java.util.List;

/** Answers the suggestion request with the same id: the range replaced and the suggestions. */
public record class_2639(int comp_2262, int start, int length, List<Entry> comp_2265) implements class_2596<class_634> {

    /** One suggested text. */
    public record Entry(String comp_2266) {
    }
}
