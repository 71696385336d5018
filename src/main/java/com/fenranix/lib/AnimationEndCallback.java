/*
 * run only forwards to onAnimationEnd, which is empty, so a subclass can override either one.
 */
package com.fenranix.lib;

/**
 * Runs when a panel animation ends. Callers override either run or onAnimationEnd.
 */
public abstract class AnimationEndCallback {

    public void run() {
        onAnimationEnd();
    }

    public void onAnimationEnd() {
    }
}
