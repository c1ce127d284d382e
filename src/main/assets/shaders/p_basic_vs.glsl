// p_basic: one mesh per particle, scaled, spun by u_angle in its XZ plane, placed at u_position
uniform mat4 u_mvp;
uniform vec3 u_position;
uniform vec3 u_scale;
uniform float u_angle;
attribute vec3 a_position;
attribute vec2 a_uv;
varying vec2 v_uv;

void main() {
  float r = radians(u_angle);
  vec3 p = a_position * u_scale;
  p = vec3(p.x * cos(r) - p.z * sin(r), p.y, p.x * sin(r) + p.z * cos(r));
  gl_Position = u_mvp * vec4(u_position + p, 1.0);
  v_uv = a_uv;
}
