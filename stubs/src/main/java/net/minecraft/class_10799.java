// Stand-in for the game client's RenderPipelines: the two GUI pipelines the mod names.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Pipeline constants. */
public class class_10799 {

    /** GUI: untextured coloured geometry. */
    public static final RenderPipeline field_56879 = new RenderPipeline();

    /** GUI_TEXTURED. */
    public static final RenderPipeline field_56883 = new RenderPipeline();
}
