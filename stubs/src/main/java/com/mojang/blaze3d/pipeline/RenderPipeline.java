// Stand-in for blaze3d's RenderPipeline: an opaque render pipeline handle.
package com.mojang.blaze3d.pipeline;

/** A named pipeline; nothing is ever drawn with it here. */
public final class RenderPipeline {

    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
