/*
 * Single no-argument completion hook, called through onDone.
 */
package com.jalsario.dropdom;

interface Callback {

    void onDone();
}
