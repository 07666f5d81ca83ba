#version 330

// The White Space shape pipeline: a GUI textured quad whose colour carries the shape's mode,
// flags and parameters and whose texture coordinate carries the rect size (see white_space.fsh).

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 texCoord0;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    texCoord0 = UV0;
    vertexColor = Color;
}
