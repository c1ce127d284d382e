precision mediump float;
uniform sampler2D s_diffuse;
uniform sampler2D s_envmap;
varying vec2 v_uv;
varying vec2 v_envUv;

void main() {
  vec4 c = texture2D(s_diffuse, v_uv);
  gl_FragColor = vec4(c.rgb * (0.75 + 0.5 * texture2D(s_envmap, v_envUv).rgb), c.a);
}
