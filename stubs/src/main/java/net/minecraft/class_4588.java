// Stand-in for the game client's VertexConsumer: a vertex sink.
package net.minecraft;

/** Receives vertices; each call returns the consumer for chaining. */
public interface class_4588 {

    class_4588 method_22912(float x, float y, float z);

    class_4588 method_39415(int argb);
}
