// a mesh frame blended by u_blend toward another
uniform mat4 u_mvp;
uniform float u_blend;
attribute vec3 a_position;
attribute vec3 a_position2;
attribute vec2 a_uv;
varying vec2 v_uv;

void main() {
  gl_Position = u_mvp * vec4(mix(a_position, a_position2, u_blend), 1.0);
  v_uv = a_uv;
}
