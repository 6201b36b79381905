/*
 * Holds one process-wide factory chosen by engine id. construct builds it once, getInstance hands
 * it out, and destruct disposes and clears it. The base class also serves as a no-engine factory
 * whose methods return null or do nothing, and subclasses override them.
 */
package com.velrelor.mazec.recognizer.core;

public class RecognizerFactory {
    public static final String engineIdTUAT = "TUAT";
    public static final String engineIdVO = "VO";

    private static RecognizerFactory instance = null;
    /**
     * Only the first call after start or after destruct has effect, and later calls keep the
     * existing instance even for a different id. A null id gives the base factory, and a known id
     * gives a subclass loaded by name.
     */
    public static void construct(String engineId) {
        if (instance == null) {
            String klassName = null;

            if (engineId == null) {
                instance = new RecognizerFactory();
            }
            else if (engineId.equals(engineIdTUAT)) {
                klassName = "com.velrelor.mazec.recognizer.core.TUAT.TUATRecognizerFactory";
            }
            else if (engineId.equals(engineIdVO)) {
                klassName = "com.velrelor.mazec.recognizer.core.VO.VORecognizerFactory";
            }
            else {
                throw new UnsupportedOperationException("Recognition engine " + engineId + " not supported");
            }

            if (klassName != null) {
                try {
                    // Class.forName also initializes the class, which runs any static initializer
                    // it has.
                    instance = (RecognizerFactory)Class.forName(klassName).newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("filed to new instance: " + klassName);
                }
            }
        }
    }

    public static void destruct() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

    public static RecognizerFactory getInstance() {
        return instance;
    }

    public Recognizer createRecognizer() {
        return null;
    }
    public void disposeRecognizer(Recognizer recognizer) {

    }

    public Filter loadFilter(int filterCategory) {
        return null;
    }
    public Filter createFilter(String chars) {
        return null;
    }
    public void disposeFilter(Filter filter) {
    }

    public void dispose() {

    }
}
