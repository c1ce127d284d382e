// the crowd picture lit by each seat's colour; premultiplied alpha
precision mediump float;
uniform sampler2D s_diffuse;
varying vec2 v_uv;
varying vec4 v_color;

void main() {
  vec4 t = texture2D(s_diffuse, v_uv);
  gl_FragColor = vec4(t.rgb * v_color.rgb, t.a) * v_color.a;
}
