/*
 * Callback run when an operation finishes, reporting whether it succeeded.
 */
package com.jalsario.make7;

interface CallbackResult {
    void onDone(boolean success);
}
