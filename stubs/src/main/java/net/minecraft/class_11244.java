// Stand-in for the game client's GuiElementRenderState: one element submitted for drawing.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** A GUI element: its vertices, pipeline, textures, scissor (nullable) and bounds. */
public interface class_11244 {

    void method_70917(class_4588 buffer);

    RenderPipeline comp_4055();

    class_11231 comp_4056();

    class_8030 comp_4069();

    class_8030 comp_4274();
}
