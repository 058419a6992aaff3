// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Renderable (Sceneform is not served here):
// something a scene node can show.
package com.google.ar.sceneform.rendering;

public class Renderable {
}
