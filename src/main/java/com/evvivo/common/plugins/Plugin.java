/*
 * Base type for plugins that receive camera frames and recognized targets through the two abstract
 * methods. Lifecycle hooks for initializing, rendering, pausing, resuming and destroying are empty
 * by default, so subclasses override only those they need.
 */
package com.evvivo.common.plugins;

import com.evvivo.common.tracking.Frame;
import com.evvivo.common.tracking.RecognizedTarget;

public abstract class Plugin {
    /**
     * Java's boolean default makes a new plugin disabled until setEnabled(true) is called.
     */
    private boolean enabled;
    /**
     * Set once from the constructor argument and never changed afterwards.
     */
    private String identifier;

    public Plugin(String name) {
        identifier = name;
    }

    public abstract void cameraFrameAvailable(Frame frame);

    protected void destroy() {
    }

    protected void endRender() {
    }

    public String getIdentifier() {
        return identifier;
    }

    protected void initialize() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected void pause() {
    }

    protected void resume(long durationInSeconds) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected void startRender() {
    }

    public abstract void update(RecognizedTarget[] recognizedTargets);
}
