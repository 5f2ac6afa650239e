/*
 * Callback receiving a cell rectangle; the container answers it with debris bursts.
 */
package com.jalsario.make7;

import android.graphics.RectF;

public interface EraseCellListener {
    void onErase(RectF rectF);
}
