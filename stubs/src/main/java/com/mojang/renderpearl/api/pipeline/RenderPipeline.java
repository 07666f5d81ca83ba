// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

/** A named pairing of vertex and fragment shader; a plain description, no GPU program. */
public class RenderPipeline {

    /** Shared defaults a pipeline is built from. */
    public record Snippet(Identifier vertexShader, Identifier fragmentShader) {
    }

    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;

    /**
     * No blend, depth, cull, vertex-format, sampler or uniform state is held, all of which
     * Minecraft's RenderPipeline carries.
     */
    private RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader) {
        this.location = location;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            if (snippet.vertexShader() != null) builder.vertexShader = snippet.vertexShader();
            if (snippet.fragmentShader() != null) builder.fragmentShader = snippet.fragmentShader();
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static final class Builder {

        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        /**
         * Only the location and both shaders are required here, while Minecraft's builder also
         * throws without a vertex format and draw mode.
         */
        public RenderPipeline build() {
            if (location == null || vertexShader == null || fragmentShader == null) {
                throw new IllegalStateException("Pipeline needs a location and both shaders: " + location);
            }
            return new RenderPipeline(location, vertexShader, fragmentShader);
        }
    }
}
