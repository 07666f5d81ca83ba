// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Keeps the vertices it is given: position, colour and first uv. */
public class BufferBuilder implements VertexConsumer {

    /** One vertex as built. */
    public static final class Vertex {
        public float x, y, z, u, v;
        public int color;
    }

    public final List<Vertex> vertices = new ArrayList<>();

    private Vertex last() {
        return vertices.getLast();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        Vertex v = new Vertex();
        v.x = x;
        v.y = y;
        v.z = z;
        vertices.add(v);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        last().color = argb;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        last().u = u;
        last().v = v;
        return this;
    }

    /**
     * These five setters drop their values, unlike Minecraft's BufferBuilder, which writes each
     * into the vertex when its format has that element.
     */
    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv3(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }
}
