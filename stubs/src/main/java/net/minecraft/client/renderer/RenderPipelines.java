// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.Identifier;

/** The game's pipelines, and the list every registered pipeline is kept in. */
public final class RenderPipelines {

    private static final List<RenderPipeline> PIPELINES = new ArrayList<>();

    public static final RenderPipeline.Snippet GUI_SNIPPET = snippet("core/gui", "core/gui");
    public static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET =
            snippet("core/position_tex_color", "core/position_tex_color");
    public static final RenderPipeline.Snippet GUI_TEXT_SNIPPET =
            snippet("core/rendertype_text", "core/rendertype_text");

    public static final RenderPipeline GUI = register(RenderPipeline.builder(GUI_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/gui")).build());
    public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder(GUI_TEXTURED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/gui_textured")).build());
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = register(RenderPipeline.builder(GUI_TEXTURED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/gui_textured_premultiplied_alpha")).build());
    public static final RenderPipeline GUI_TEXT = register(RenderPipeline.builder(GUI_TEXT_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/gui_text")).build());

    private RenderPipelines() {
    }

    private static RenderPipeline.Snippet snippet(String vertex, String fragment) {
        return new RenderPipeline.Snippet(Identifier.fromNamespaceAndPath("minecraft", vertex),
                Identifier.fromNamespaceAndPath("minecraft", fragment));
    }

    /**
     * A list keeps duplicates and registration order here, while the game's class keeps its
     * pipelines keyed by location.
     */
    public static RenderPipeline register(RenderPipeline pipeline) {
        synchronized (PIPELINES) {
            PIPELINES.add(pipeline);
        }
        return pipeline;
    }

    /** Every pipeline registered so far. */
    public static List<RenderPipeline> getStaticPipelines() {
        synchronized (PIPELINES) {
            return Collections.unmodifiableList(new ArrayList<>(PIPELINES));
        }
    }
}
