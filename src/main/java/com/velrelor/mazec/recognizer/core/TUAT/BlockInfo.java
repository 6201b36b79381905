/*
 * Holds the first and last stroke indices of a block, both -1 by default.
 */
package com.velrelor.mazec.recognizer.core.TUAT;

public class BlockInfo {
    public int firstStrokeIndex = -1;
    public int lastStrokeIndex = -1;

    public BlockInfo(int first, int last) {
        firstStrokeIndex = first;
        lastStrokeIndex = last;
    }

}
