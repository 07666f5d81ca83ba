// Lands the effects on the frame: the pass result over the scene, bloom, then the screen knobs.
uniform sampler2D AuxSampler;
uniform sampler2D SceneSampler;
uniform sampler2D SceneLowSampler;
uniform sampler2D ExposureSampler;
uniform sampler2D HoldSampler;

uniform float AutoExposure;
uniform float Upscaled;
uniform vec4 Grade;       // contrast, grain, afterimage, keep-hot
uniform float Bloom;
uniform float Wide;
uniform vec4 Impact;      // strength, mode, x, y
uniform vec4 ImpactTint;
uniform float Shake;
uniform float Aberration;
uniform float Desaturate;
uniform float ZoomBlur;
uniform vec4 Flash;       // rgb, strength
uniform vec4 Vignette;    // rgb, strength

vec3 frame(vec2 uv) {
    vec3 fx = texture(DiffuseSampler, uv).rgb;
    // Effects drawn below the frame size keep the scene's own detail.
    vec3 detail = texture(SceneSampler, uv).rgb + fx - texture(SceneLowSampler, uv).rgb;
    return mix(fx, detail, Upscaled);
}

void main() {
    vec2 uv = texCoord;
    uv += Shake * 0.01 * vec2(sin(GTime * 91.0), cos(GTime * 77.0));
    vec2 toCentre = vec2(0.5) - uv;
    vec3 color = frame(uv);
    if (ZoomBlur > 0.0) {
        for (int i = 1; i <= 4; i++) color += frame(uv + toCentre * ZoomBlur * 0.04 * float(i));
        color /= 5.0;
    }
    if (Aberration > 0.0) {
        vec2 shift = toCentre * Aberration * 0.01;
        color.r = frame(uv - shift).r;
        color.b = frame(uv + shift).b;
    }
    if (Bloom > 0.0) {
        float exposure = AutoExposure > 0.5 ? 1.0 / (1.0 + luma(texture(ExposureSampler, vec2(0.5)).rgb)) : 1.0;
        color += texture(AuxSampler, uv).rgb * Bloom * exposure * (1.0 + Wide);
    }
    if (Impact.x > 0.0) {
        float ring = exp(-abs(distance(uv, Impact.zw) - Impact.x * 0.5) * 40.0);
        vec3 tint = ImpactTint.w > 0.0 ? ImpactTint.rgb : vec3(1.0);
        color = Impact.y > 0.5 ? mix(color, 1.0 - color, ring * Impact.x) : color + tint * ring * Impact.x;
    }
    color = mix(color, vec3(luma(color)), Desaturate);
    color = (color - 0.5) * (1.0 + Grade.x) + 0.5;
    color += (fract(sin(dot(uv + GTime, vec2(12.9898, 78.233))) * 43758.5453) - 0.5) * Grade.y;
    color = mix(color, max(color, texture(HoldSampler, uv).rgb), Grade.z);
    color = mix(color, Flash.rgb, clamp(Flash.w, 0.0, 1.0));
    float edge = smoothstep(0.25, 0.75, length(uv - 0.5) * 1.4142);
    color = mix(color, Vignette.rgb, clamp(Vignette.w * edge, 0.0, 1.0));
    fragColor = vec4(Grade.w > 0.0 ? color : clamp(color, 0.0, 1.0), 1.0);
}
