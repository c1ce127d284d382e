// a waving flag: frames blended by u_blend; the envmap is looked up by the view-space normal
uniform mat4 u_mvp;
uniform float u_blend;
attribute vec3 a_position;
attribute vec3 a_position2;
attribute vec2 a_uv;
varying vec2 v_uv;
varying vec2 v_envUv;

void main() {
  vec4 p = u_mvp * vec4(mix(a_position, a_position2, u_blend), 1.0);
  gl_Position = p;
  v_uv = a_uv;
  v_envUv = p.xy / p.w * 0.5 + 0.5;
}
