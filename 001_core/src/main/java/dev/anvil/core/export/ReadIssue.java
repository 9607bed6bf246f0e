package dev.anvil.core.export;

/** Something in a list slot the reader could not turn into an action, with the slot's name. */
public record ReadIssue(int slot, String name, String message) {

    @Override
    public String toString() {
        return "slot " + slot + " '" + name + "': " + message;
    }
}
