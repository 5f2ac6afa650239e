/*
 * Single no-argument completion hook, called through onDone.
 */
package com.jalsario.dropthenumber;

interface Callback {

    void onDone();
}
