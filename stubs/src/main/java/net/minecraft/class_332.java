// Stand-in for the game client's GuiGraphics: a real pose stack; every draw call is inert.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import org.joml.Matrix3x2fStack;

/** One frame's GUI drawing context. Only the pose is live. */
public class class_332 {

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final class_11246 field_59826 = new class_11246();

    public Matrix3x2fStack method_51448() {
        return pose;
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public void method_25291(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight, int argb) {
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
    }

    public void method_73198(int x, int y, int width, int height, int argb) {
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    public void method_51446(class_327 font, class_1799 stack, int x, int y) {
    }

    public void method_51435(class_327 font, List<class_5684> components, int x, int y,
            class_8000 positioner, class_2960 style) {
    }
}
