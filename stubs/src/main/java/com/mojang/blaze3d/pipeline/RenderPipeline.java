// Stand-in for blaze3d's RenderPipeline: an opaque render pipeline handle.
package com.mojang.blaze3d.pipeline;

/** A pipeline; nothing is ever drawn with it here. */
public final class RenderPipeline {
}
