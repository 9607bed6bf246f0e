// Stand-in for Fabric Loader's Version: a mod version as written in fabric.mod.json.
package net.fabricmc.loader.api;

/** A version string, shown as written. */
public final class Version {

    private final String friendly;

    Version(String friendly) {
        this.friendly = friendly;
    }

    public String getFriendlyString() {
        return friendly;
    }
}
