// Stand-in for the game client's AnvilScreen: the anvil's name field, whose changes send the rename packet.
package net.minecraft;

/** An anvil menu's screen: typed characters and backspace edit the name field. */
public class class_471 extends class_465<class_1703> {

    private class_342 field_2821;

    public class_471(class_1703 menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        field_2821 = new class_342("");
        field_2821.method_1863(this::onNameChanged);
    }

    /** The responder: each change of the name goes to the server as a rename. */
    private void onNameChanged(String name) {
        class_634 connection = field_22787.method_1562();
        if (connection != null) connection.method_52787(new class_2855(name));
    }

    @Override
    public boolean method_25400(class_11905 character) {
        field_2821.charTyped(character.method_74226());
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == 259) {
            field_2821.backspace();
            return true;
        }
        return super.method_25404(key);
    }
}
