/*
 * Wraps a native dictionary handle, and dispose destroys it unless the handle is zero.
 */
package com.velrelor.mazec.recognizer.core.TUAT;

public class Dictionary {

    private int hDic = 0;

    public Dictionary(int hDic) {
        this.hDic = hDic;
    }

    public int handle() {
        return hDic;
    }

    public void dispose() {
        if (hDic != 0){
            TUATRecognizerJNIFunc.destroyDictionary(hDic);
        }
    }

}
