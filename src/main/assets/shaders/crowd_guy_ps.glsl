// the mask's red, green and blue take u_color, u_color2 and u_color3 (shirt, black, white), the
// rest is skin (u_color4); premultiplied by the mask's alpha
precision mediump float;
uniform sampler2D s_diffuse;
uniform vec4 u_color;
uniform vec4 u_color2;
uniform vec4 u_color3;
uniform vec4 u_color4;
varying vec2 v_uv;

void main() {
  vec4 m = texture2D(s_diffuse, v_uv);
  vec3 c = u_color.rgb * m.r + u_color2.rgb * m.g + u_color3.rgb * m.b + u_color4.rgb * (1.0 - min(m.r + m.g + m.b, 1.0));
  gl_FragColor = vec4(c * m.a, m.a);
}
