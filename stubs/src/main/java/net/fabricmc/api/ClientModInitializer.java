// Stand-in for Fabric Loader's ClientModInitializer: a mod's client entrypoint.
package net.fabricmc.api;

/** Called once by the loader when the client starts. */
public interface ClientModInitializer {

    void onInitializeClient();
}
