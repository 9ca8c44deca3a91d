// Plain stand-in for the M3G renderer (javax.microedition.m3g): it draws nothing but the
// world's background. Own code, written from its callers in this game.
package javax.microedition.m3g;

public class Mesh extends Node {
	Mesh() {
	}
}
