/*
 * Single no-argument hook for signalling that an operation has finished.
 */
package com.jalsario.rings;

interface Callback {
    void onDone();
}
