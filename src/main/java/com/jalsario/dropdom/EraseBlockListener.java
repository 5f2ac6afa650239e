/*
 * Receives the cells removed in one erase, as passed to setEraseBlockListener.
 */
package com.jalsario.dropdom;

import java.util.List;

public interface EraseBlockListener {

    void onErase(List<Cell> eraseBlocks);
}
