package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the game's RenderPipeline: a named way of drawing. */
public record RenderPipeline(String name) {
}
