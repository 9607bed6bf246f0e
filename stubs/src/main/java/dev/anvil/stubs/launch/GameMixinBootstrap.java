// Stand-in for Fabric Loader's mixin service bootstrap: names the launch's mixin service to Mixin.
package dev.anvil.stubs.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Registered in META-INF/services; there is nothing to set up before the service. */
public final class GameMixinBootstrap implements IMixinServiceBootstrap {

    @Override
    public String getName() {
        return "Anvil launch";
    }

    @Override
    public String getServiceClassName() {
        return GameMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
