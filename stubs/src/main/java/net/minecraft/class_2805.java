// Stand-in for the game's ServerboundCommandSuggestionPacket: asks the server to tab-complete a command.
package net.minecraft;

/** Request id and the partial command line (with its slash). */
public class class_2805 implements class_2596<Object> {

    public final int id;
    public final String command;

    public class_2805(int id, String command) {
        this.id = id;
        this.command = command;
    }
}
