// lit by two model-space light directions, u_light and u_position; the mesh is centred on 0
uniform mat4 u_mvp;
uniform vec3 u_light;
uniform vec3 u_position;
attribute vec3 a_position;
attribute vec2 a_uv;
varying vec2 v_uv;
varying float v_light;

void main() {
  vec3 n = normalize(a_position);
  gl_Position = u_mvp * vec4(a_position, 1.0);
  v_uv = a_uv;
  v_light = 0.4 + 0.4 * max(dot(n, u_light), 0.0) + 0.3 * max(dot(n, u_position), 0.0);
}
