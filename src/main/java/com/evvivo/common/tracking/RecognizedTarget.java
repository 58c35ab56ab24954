/*
 * Mutable data holder describing one recognized target: its name, distance, position in the camera
 * frame, and view, projection and model-view-projection matrices. Each field has one getter and
 * one setter, with no checks or copying, so arrays are shared by reference. Changing an array
 * after passing it to a setter, or after getting it, changes the target's data. Fields left unset
 * read as null, or 0 for the distance.
 */
package com.evvivo.common.tracking;

public class RecognizedTarget {
    /**
     * Stored as an int, so fractional distances cannot be represented here.
     */
    private int distanceToTarget;
    /**
     * Kept as the caller's array reference; any length is accepted.
     */
    private float[] modelViewProjectionMatrix;
    private String name;
    private float[] projectionMatrix;
    /**
     * Null until setTargetPositionInCameraFrame is called.
     */
    private Rectangle targetPositionInCameraFrame;
    private float[] viewMatrix;

    public int getDistanceToTarget() {
        return this.distanceToTarget;
    }

    public float[] getModelViewProjectionMatrix() {
        return this.modelViewProjectionMatrix;
    }

    public String getName() {
        return this.name;
    }

    public float[] getProjectionMatrix() {
        return this.projectionMatrix;
    }

    public Rectangle getTargetPositionInCameraFrame() {
        return this.targetPositionInCameraFrame;
    }

    public float[] getViewMatrix() {
        return this.viewMatrix;
    }

    public void setDistanceToTarget(int distanceToTarget) {
        this.distanceToTarget = distanceToTarget;
    }

    /**
     * Stores the reference as given, so later writes by the caller show through the getter.
     */
    public void setModelViewProjectionMatrix(float[] modelViewProjectionMatrix) {
        this.modelViewProjectionMatrix = modelViewProjectionMatrix;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProjectionMatrix(float[] projectionMatrix) {
        this.projectionMatrix = projectionMatrix;
    }

    public void setTargetPositionInCameraFrame(Rectangle targetPositionInCameraFrame) {
        this.targetPositionInCameraFrame = targetPositionInCameraFrame;
    }

    public void setViewMatrix(float[] viewMatrix) {
        this.viewMatrix = viewMatrix;
    }
}
