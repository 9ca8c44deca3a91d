// Plain stand-in for the M3G renderer (javax.microedition.m3g): it draws nothing but the
// world's background. Own code, written from its callers in this game.
package javax.microedition.m3g;

public class Camera extends Node {
	float fovy;
	float aspect;
	float near;
	float far;

	public Camera() {
	}

	public void setPerspective(float fovy, float aspect, float near, float far) {
		this.fovy = fovy;
		this.aspect = aspect;
		this.near = near;
		this.far = far;
	}
}
