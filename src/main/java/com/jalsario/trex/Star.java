/*
 * Adds no state or behaviour; its construction and every member come from Enemy.
 */
package com.jalsario.trex;

import java.util.Random;

/**
 * A bonus star of the event game: it moves along the road as an enemy does; its type is not used.
 */
public class Star extends Enemy {

    public Star(Random random, long startTime) {
        super(random, startTime);
    }
}
