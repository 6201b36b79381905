/*
 * Creates and disposes recognition contexts and turns a context's strokes into a result at
 * character or word level.
 */
package com.velrelor.mazec.recognizer.core;

import com.velrelor.mazec.recognizer.HwRecognitionResult;

public interface Recognizer {
    RecognitionContext createContext() ;
    void disposeContext(RecognitionContext context) ;
    HwRecognitionResult recognizeAsCharacters(RecognitionContext context) ;
    HwRecognitionResult recognizeAsWords(RecognitionContext context) ;
}
