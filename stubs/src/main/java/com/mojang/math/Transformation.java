package com.mojang.math;

import org.joml.Matrix4f;

/** Stand-in for the game's Transformation: an affine transform held as a matrix. */
public record Transformation(Matrix4f matrix) {
    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }
}
