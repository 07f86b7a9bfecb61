package com.fenranix.lib;

/**
 * Called when a page animation started by BaseMethod.applyAnimation has finished.
 */
public interface AnimationCallback {
    /**
     * Takes no arguments; the caller keeps any state it needs.
     */
    void onAnimationEnd();
}
