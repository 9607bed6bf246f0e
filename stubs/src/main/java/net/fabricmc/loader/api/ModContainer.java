// Stand-in for Fabric Loader's ModContainer: a loaded mod and its metadata.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

import java.util.Optional;

/** One mod read from a fabric.mod.json; none is nested in another. */
public final class ModContainer {

    private final ModMetadata metadata;

    ModContainer(ModMetadata metadata) {
        this.metadata = metadata;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** The mod whose jar holds this one: always empty, mods are not nested here. */
    public Optional<ModContainer> getContainingMod() {
        return Optional.empty();
    }
}
