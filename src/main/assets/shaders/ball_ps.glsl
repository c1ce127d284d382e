precision mediump float;
uniform sampler2D s_diffuse;
uniform sampler2D s_detail;
uniform vec4 u_color;
varying vec2 v_uv;
varying float v_light;

void main() {
  vec4 c = texture2D(s_diffuse, v_uv) * u_color;
  gl_FragColor = vec4(c.rgb * v_light + texture2D(s_detail, v_uv).rgb * (v_light - 0.4), c.a);
}
