/*
 * Declares the static native entry points for the engine, dictionaries, filters, contexts,
 * strokes, recognition and iteration over result blocks. Objects pass between Java and native code
 * as int handles, which callers treat as absent when zero. Most creating calls have a matching
 * destroy or stop call. The library is loaded by the factory's static initializer.
 */
package com.velrelor.mazec.recognizer.core.TUAT;

import com.velrelor.mazec.recognizer.HwCandidate;

public class TUATRecognizerJNIFunc {
    protected native static int createEngineHandle();
    protected native static int createEngineHandleWithPath(String path);
    protected native static int destroyEngineHandle(int hEngine);

    protected native static int createDictionary(int hEngine, String path);
    protected native static int destroyDictionary(int hDic);

    protected native static int createFilterWithCharacters(int hEngine, String characters);
    protected native static int createFilterWithCategory(int hEngine, int categoryID);
    protected native static int destroyFilter(int hFilter);

    protected native static int createContextHandle(int hEngine);
    protected native static int destroyContextHandle(int hContext);
    protected native static int attachDictionary(int hContext, int hDic);
    protected native static int attachFilter(int hContext, int hFilter);
    protected native static int detachAllFilters(int hContext);
    protected native static int setGuidelines(int hContext, int top, int baseline);

    protected native static int addPoints(int hContext, int[] x, int[] y, int pointCount);
    protected native static int clearStrokes(int hContext);

    protected native static int recognize(int hEngine, int hContext);
    protected native static int destroyRecognitionResult(int hResult);

    /**
     * May return null, and the iterator then treats no block as top level.
     */
    protected native static int[] getTopLevelBlockNumbers(int hResult);
    protected native static String getTopLevelText(int hResult);

    protected native static int getBlockIterator(int hResult);
    /**
     * Returns zero when no block remains.
     */
    protected native static int hasNextBlock(int hIterator);
    protected native static int nextBlock(int hIterator);
    protected native static int stopBlockIteration(int hIterator);
    protected native static int destroyBlock(int hBlock);
    protected native static BlockInfo getBlockInfo(int hBlock);
    /**
     * May return null, which gives the block no candidate list.
     */
    protected native static int[] getCandidates(int hBlock);
    protected native static HwCandidate getCandidate(int hCandidate);

}
