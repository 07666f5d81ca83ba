// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** Takes vertices one attribute at a time. */
public interface VertexConsumer {

    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setUv3(float u, float v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    /** The position carried through {@code pose}. */
    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f at = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(at.x(), at.y(), at.z());
    }

    /** A GUI vertex: the position carried through the 2D {@code pose}, at depth 0. */
    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        return addVertex(at.x(), at.y(), 0F);
    }
}
