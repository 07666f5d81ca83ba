#version 150

// Shared by every effect program: the full-screen inputs PostFxRenderer binds for each pass.

in vec2 texCoord;
out vec4 fragColor;

uniform sampler2D DiffuseSampler;
uniform sampler2D DepthSampler;

uniform mat4 InvProj;
uniform mat4 InvView;
uniform mat4 ViewProj;
uniform vec2 OutSize;
uniform float GTime;
uniform float DepthZeroToOne;

// Wards, camera-relative: centre xyz + radius; kind, nx, nz, param; height, depth.
uniform int WardCount;
uniform vec4 Wards[8];
uniform vec4 WardShape[8];
uniform vec4 WardSize[8];

// The camera-relative world position under a screen point at the given depth.
vec3 worldPos(vec2 uv, float depth) {
    float z = DepthZeroToOne > 0.5 ? depth : depth * 2.0 - 1.0;
    vec4 view = InvProj * vec4(uv * 2.0 - 1.0, z, 1.0);
    view /= view.w;
    return (InvView * vec4(view.xyz, 1.0)).xyz;
}

// Whether a camera-relative point lies inside ward i (dome 1, wall 2, bowl 3; 4 holds nothing).
bool inWard(int i, vec3 p) {
    vec3 d = p - Wards[i].xyz;
    float radius = Wards[i].w;
    int kind = int(WardShape[i].x + 0.5);
    if (kind == 2) {
        float u = d.x * WardShape[i].y + d.z * WardShape[i].z;
        float v = -d.x * WardShape[i].z + d.z * WardShape[i].y;
        return u < WardShape[i].w && u > WardShape[i].w - WardSize[i].y && abs(v) < radius
                && d.y < WardSize[i].x;
    }
    if (kind != 1 && kind != 3) return false;
    float flat2 = d.x * d.x + d.z * d.z;
    float lift = kind == 3 ? WardShape[i].w : 0.0;
    return flat2 < radius * radius && d.y < lift + sqrt(max(0.0, radius * radius - flat2));
}

float luma(vec3 c) {
    return dot(c, vec3(0.2126, 0.7152, 0.0722));
}
