/*
 * Model data filled by ObjLoader. vb stays -1 until loaded, and DrawHelper draws nothing while it
 * is negative.
 */
package com.calnelix.opengl;

public class DrawObject {
    public int vb = -1;        // vertex buffer
    public int numOfTriangles = 0;     // GL_TRIANGLES
    public float scaleRatio = 1.0f;
    public float xTranslate = 0.0f;
    public float yTranslate = 0.0f;
    public float zTranslate = 0.0f;
}
