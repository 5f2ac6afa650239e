/*
 * Stand-in for com.github.florent37.viewanimator, which no reachable registry serves: the
 * listeners of an animation step.
 */
package com.github.florent37.viewanimator;

public interface AnimationListener {

    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }
}
