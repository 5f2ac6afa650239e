/*
 * Callback with no result, run when some operation finishes.
 */
package com.jalsario.make7;

interface Callback {
    void onDone();
}
