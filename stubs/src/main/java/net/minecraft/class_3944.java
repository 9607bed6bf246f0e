// Stand-in for the game's ClientboundOpenScreenPacket: the server opens a container menu.
package net.minecraft;

/** Opens a menu of the given type, id and title. */
public class class_3944 implements class_2596<class_634> {

    private final int containerId;
    private final class_3917<?> type;
    private final class_2561 title;

    public class_3944(int containerId, class_3917<?> type, class_2561 title) {
        this.containerId = containerId;
        this.type = type;
        this.title = title;
    }

    public int method_17592() {
        return containerId;
    }

    public class_3917<?> method_17593() {
        return type;
    }

    public class_2561 method_17594() {
        return title;
    }
}
