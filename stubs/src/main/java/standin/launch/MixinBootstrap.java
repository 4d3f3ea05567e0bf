package standin.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Stand-in launcher (not a game class): tells Mixin which service to run. */
public final class MixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getServiceClassName() {
        return MixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
