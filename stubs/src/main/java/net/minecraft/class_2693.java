// Stand-in for the game's ClientboundOpenSignEditorPacket: the server asks to edit a sign.
package net.minecraft;

/** The sign's position and which side is edited. */
public class class_2693 implements class_2596<class_634> {

    private final class_2338 pos;
    private final boolean isFrontText;

    public class_2693(class_2338 pos, boolean isFrontText) {
        this.pos = pos;
        this.isFrontText = isFrontText;
    }

    public class_2338 method_11677() {
        return pos;
    }

    public boolean method_49995() {
        return isFrontText;
    }
}
