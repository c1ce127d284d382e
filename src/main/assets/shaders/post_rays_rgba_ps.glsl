// radial rays: averages u_color.w samples on the way to the origin (u_color.xy), starting
// u_color.z steps along; two passes added together make the whole picture
precision mediump float;
uniform sampler2D s_diffuse;
uniform vec4 u_color;
varying vec2 v_uv;

void main() {
  vec2 toOrigin = u_color.xy - v_uv;
  vec4 sum = vec4(0.0);
  for (int i = 0; i < 32; i++) {
    if (float(i) >= u_color.w)
      break;
    sum += texture2D(s_diffuse, v_uv + toOrigin * (float(i) + u_color.z) / (u_color.w + 8.0));
  }
  gl_FragColor = sum / (2.0 * u_color.w);
}
