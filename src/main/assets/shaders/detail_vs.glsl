// the detail texture repeats u_scale.xy times over the mesh
uniform mat4 u_mvp;
uniform vec3 u_scale;
attribute vec3 a_position;
attribute vec2 a_uv;
varying vec2 v_uv;
varying vec2 v_detailUv;

void main() {
  gl_Position = u_mvp * vec4(a_position, 1.0);
  v_uv = a_uv;
  v_detailUv = a_uv * u_scale.xy;
}
