/*
 * Navigation mode handed to each new session; the service defaults to AUTO.
 */
package dev.anvil.mod.nav;

public enum NavigationMode {
    AUTO,
    ASSISTED
}
