// the flag's art over the blank flag, where the blend mask's alpha says
precision mediump float;
uniform sampler2D s_diffuse;
uniform sampler2D s_blend;
uniform sampler2D s_detail;
varying vec2 v_uv;

void main() {
  gl_FragColor = mix(texture2D(s_detail, v_uv), texture2D(s_diffuse, v_uv), texture2D(s_blend, v_uv).a);
}
