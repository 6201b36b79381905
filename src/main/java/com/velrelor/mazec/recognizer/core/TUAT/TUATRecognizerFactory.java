/*
 * Owns one native engine and builds recognizers and filters on it. The native library loads in the
 * static initializer, which runs when construct instantiates this class by name. createRecognizer
 * creates the engine when first needed and shares its handle with every recognizer it returns.
 * Filters are built from categories or from a character list, and dispose destroys the engine.
 */
package com.velrelor.mazec.recognizer.core.TUAT;

import com.velrelor.mazec.recognizer.HwRecognizerConstants;
import com.velrelor.mazec.recognizer.core.Filter;
import com.velrelor.mazec.recognizer.core.Recognizer;
import com.velrelor.mazec.recognizer.core.RecognizerFactory;
import com.velrelor.mazec.util.MLog;

public class TUATRecognizerFactory extends RecognizerFactory {
    static  {
        // Loading here binds the native methods before any method of this class calls them.
        System.loadLibrary("MazecRecognizer");
    }

    /**
     * Zero until createRecognizer succeeds, and zero again after dispose.
     */
    int hEngine = 0;

    @Override
    public Recognizer createRecognizer() {
        // A failed creation leaves the handle at zero, so the next call tries again, and the
        // recognizer returned meanwhile does nothing.
        if (hEngine == 0) {
            MLog.i("Mazec", "Createting TUAT recognize engine.");

            hEngine = TUATRecognizerJNIFunc.createEngineHandleWithPath("/data/data/com.velrelor.mazectabproduct/lib/");

            if (hEngine != 0) {
                MLog.i("Mazec", String.format("Successfully createted, handle=%d.", hEngine));
            }
        }

        return new TUATRecognizer(hEngine);
    }

    @Override
    public void disposeRecognizer(Recognizer recognizer) {
        // Only the recognizer's own copy of the handle is cleared; the engine lives until dispose.
        if (recognizer instanceof TUATRecognizer) {
            ((TUATRecognizer)recognizer).dispose();
        }
    }

    @Override
    public Filter loadFilter(int filterCategory) {
        // filterCategoryに応じたTUATのFilterCategoryを設定する
        int[] categories;
        // Maps the caller's filter category to one or more engine categories; e.g. RF_JA_SYMBOL
        // becomes engine categories 7 and 9. Any other value throws.
        if (filterCategory == HwRecognizerConstants.RF_HIRAGANA) {
            categories = new int[]{1};
        }
        else if (filterCategory == HwRecognizerConstants.RF_KATAKANA) {
            categories = new int[]{2};
        }
        else if (filterCategory == HwRecognizerConstants.RF_ALPHABET) {
            categories = new int[]{3};
        }
        else if (filterCategory == HwRecognizerConstants.RF_NUMBER) {
            categories = new int[]{6};
        }
        else if (filterCategory == HwRecognizerConstants.RF_JA_SYMBOL) {
            categories = new int[]{7, 9};
        }
        else if (filterCategory == HwRecognizerConstants.RF_KANJI) {
            categories = new int[]{4, 5};
        }
        else {
            throw new UnsupportedOperationException(String.format("Filter %d is not supported", filterCategory));
        }

        // Slots stay zero until their filter exists, so the catch block destroys only the filters
        // created before a failure and then returns null.
        int[] hFilters = new int[categories.length];
        for (int ii = 0; ii < hFilters.length; ii++) {
            hFilters[ii] = 0;
        }
        try {
            int ii = 0;

            for (int category : categories) {
                MLog.i("Mazec",String.format("Creating TUAT filter of category %d.", category));
                int hFilter = TUATRecognizerJNIFunc.createFilterWithCategory(hEngine, category);
                MLog.i("Mazec",String.format("TUAT filter is created, handle is %d", hFilter));
                hFilters[ii] = hFilter;
                ii++;
            }

        }
        catch (Exception e) {
            for (int ii = 0; ii < hFilters.length; ii++) {
                if (hFilters[ii] != 0) {
                    TUATRecognizerJNIFunc.destroyFilter(hFilters[ii]);
                }
            }
            return null;
        }

        return new TUATFilter(hFilters);
    }

    @Override
    public Filter createFilter(String characters) {
        // Only the first character is logged, and an empty string throws here before any native
        // call.
        MLog.i("Mazec",String.format("Creating TUAT filter for character %s...", characters.substring(0, 1)));
        int hFilter = TUATRecognizerJNIFunc.createFilterWithCharacters(hEngine, characters);
        // A zero handle means creation failed, and null is returned instead of a filter.
        if (hFilter == 0) {
            return null;
        }
        MLog.i("Mazec",String.format("TUAT filter is created, handle is %d", hFilter));
        return new TUATFilter(new int[]{hFilter});
    }

    @Override
    public void disposeFilter(Filter filter) {
        if (filter instanceof TUATFilter) {
            ((TUATFilter)filter).dispose();
        }
    }

    @Override
    public void dispose() {
        MLog.i("Mazec", "Disposing TUAT recognizer.");
        // Zeroing the handle makes a second dispose do nothing. Filters, contexts and dictionaries
        // made from the engine are not destroyed here.
        if (hEngine != 0) {
            MLog.i("Mazec", String.format("Disposing TUAT recognize engine(%d).",hEngine));
            TUATRecognizerJNIFunc.destroyEngineHandle(hEngine);
            MLog.i("Mazec", "Disposing completed.");
            hEngine = 0;
        }

    }

}
