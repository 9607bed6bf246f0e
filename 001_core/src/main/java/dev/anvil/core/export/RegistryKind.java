package dev.anvil.core.export;

/** Which registry a read list holds: actions, or the conditions of a container. */
public enum RegistryKind {
    ACTIONS,
    CONDITIONS
}
