/*
 * Static front end over a recognizer obtained from RecognizerFactory: install builds the shared
 * recognizer, contexts are created from it and then given a language, guidelines, filters and
 * strokes before being recognized as characters or words, and uninstall disposes the cached
 * filters, the recognizer and the factory. Character filters are cached by filter id in a shared
 * map and built when a language is set, so setFilter only finds a filter after setLang has run for
 * a language whose list holds it. Japanese results can afterwards be corrected between look-alike
 * alternatives, using per-character thresholds read from XML maps.
 */
package com.velrelor.mazec.recognizer;

import com.velrelor.graphics.RectF;
import com.velrelor.mazec.recognizer.core.Filter;
import com.velrelor.mazec.recognizer.core.RecognitionContext;
import com.velrelor.mazec.recognizer.core.Recognizer;
import com.velrelor.mazec.recognizer.core.RecognizerFactory;
import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.stroke.HwStrokes;
import com.velrelor.mazec.util.MLog;
import com.velrelor.mazec.util.ResourceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HwRecognizer
{
    /**
     * Filters keyed by filter id and shared by every context; filled by setLang and emptied only
     * by uninstall, which disposes each one through the factory.
     */
    private static HashMap<Integer, Filter> mFilterMap = new HashMap<Integer, Filter>();

    /**
     * Correction tables keyed by a candidate's text; each entry holds the alternative text under
     * "alt" and the thresholds leftTH, followTH and headTH, all loaded together on first use by
     * correctCandidates.
     */
    private static HashMap<String, HashMap<String, Object>> mJaCorrectionSmallToLargeMap = null;
    private static HashMap<String, HashMap<String, Object>> mJaCorrectionLargeToSmallMap = null;

    /**
     * Shared recognizer, null before install and after uninstall; getNativeContext and
     * clearStrokes check it before use.
     */
    private static Recognizer recognizer = null;

    /**
     * Filter ids prepared for ja_JP; RF_KANJI is loaded by the factory, while the others are built
     * from character lists.
     */
    private static final int jaFilters[] = {
        HwRecognizerConstants.RF_ALPHABET,
        HwRecognizerConstants.RF_NUMBER,
        HwRecognizerConstants.RF_HIRAGANA,
        HwRecognizerConstants.RF_KATAKANA,
        HwRecognizerConstants.RF_JA_SYMBOL,
        HwRecognizerConstants.RF_KANJI
    };

    /**
     * Filter ids prepared for en_US, each built from a character list.
     */
    public static final int enFilters[] = {
        HwRecognizerConstants.RF_ALPHABET,
        HwRecognizerConstants.RF_NUMBER,
        HwRecognizerConstants.RF_EN_SYMBOL,
        HwRecognizerConstants.RF_UPPERCASE,
        HwRecognizerConstants.RF_LOWERCASE
    };

    /**
     * Must run before contexts are created, since getNativeContext returns null while the
     * recognizer is unset.
     */
    public static void install() {
        RecognizerFactory.construct("TUAT");
        recognizer = RecognizerFactory.getInstance().createRecognizer();
    }

    /**
     * Filters and the recognizer are handed back to the factory instance before the factory itself
     * is destroyed.
     */
    public static void uninstall() {
        if(mFilterMap != null) {
            for(Map.Entry<Integer, Filter> e: mFilterMap.entrySet()) {
                RecognizerFactory.getInstance().disposeFilter(e.getValue());
            }
            mFilterMap.clear();
        }
        if(recognizer != null) {
            RecognizerFactory factory = RecognizerFactory.getInstance();
            if(factory != null) {
                factory.disposeRecognizer(recognizer);
            }
            recognizer = null;
        }
        RecognizerFactory.destruct();
    }

    private static void initializeCorrectionInfo() {
        mJaCorrectionSmallToLargeMap= (HashMap<String, HashMap<String, Object>>)ResourceUtil.loadMapXML("recognition_s2l_map");
        mJaCorrectionLargeToSmallMap = (HashMap<String, HashMap<String, Object>>)ResourceUtil.loadMapXML("recognition_l2s_map");
    }

    protected static RecognitionContext getNativeContext() {
        return (recognizer != null) ? recognizer.createContext() : null;
    }

    protected static void releaseNativeContext(RecognitionContext ctx) {
        recognizer.disposeContext(ctx);
    }

    /**
     * Sets the context language and makes sure that language's filters exist in the shared cache;
     * ids already cached are kept, so later calls for other contexts build nothing new. A language
     * other than ja_JP or en_US caches no filters.
     */
    protected static void setLang(RecognitionContext voCtx, String lang) {
        voCtx.setLanguage(lang);

        if(lang.equals("ja_JP")){
            for(int filter : jaFilters) {
                if(mFilterMap.containsKey(filter)==false) {
                    if(filter==HwRecognizerConstants.RF_KANJI) {
                        Filter filterObj = RecognizerFactory.getInstance().loadFilter(filter);
                        mFilterMap.put(filter, filterObj);
                    } else {
                        String chars = HwCharacterCatogorizer.charactersForFilter(filter);
                        Filter filterObj = RecognizerFactory.getInstance().createFilter(chars);
                        mFilterMap.put(filter, filterObj);
                    }
                }
            }
        } else if(lang.equals("en_US")){
            for(int filter : enFilters) {
                if(mFilterMap.containsKey(filter)==false) {
                    String chars = HwCharacterCatogorizer.charactersForFilter(filter);
                    Filter filterObj = RecognizerFactory.getInstance().createFilter(chars);
                    mFilterMap.put(filter, filterObj);
                }
            }
        }
    }

    /**
     * The top guide sits twice the middle-to-base distance above the baseline: middleLine 60 and
     * baseLine 100 give 100 - 40*2 = 20, so the guides are 20 and 100.
     */
    protected static void setGuidelines(RecognitionContext ctx, float middleLine, float baseLine, float topLine, float bottomLine) {
        ctx.setGuidelines(baseLine - (baseLine-middleLine)*2.0f, baseLine);
    }

    /**
     * RF_ALL clears every filter; any other id applies its cached filter, and an id that setLang
     * has not cached leaves the context unchanged.
     */
    protected static void setFilter(RecognitionContext ctx, int filter) {
        if(filter==HwRecognizerConstants.RF_ALL) {
            ctx.clearAllFilter();
        } else {
            Filter filterObj = mFilterMap.get(filter);
            if(filterObj != null) {
                ctx.setFilter(filterObj);
            }
        }
    }

    protected static void addStroke(RecognitionContext ctx, HwStroke stroke) {
        // Strokes added here carry a horizontal shift of 0, while addStrokeWithShift passes a
        // caller-chosen offset.
        ctx.addStroke(stroke, 0);
    }

    protected static void addStrokes(RecognitionContext ctx, HwStrokes strokes) {
        int n = strokes.strokeCount();
        for(int i = 0; i < n; i++) {
            addStroke(ctx, strokes.getStroke(i));
        }
    }

    protected static void addStrokeWithShift(RecognitionContext ctx, HwStroke stroke, float shiftx) {
        ctx.addStroke(stroke, shiftx);
    }

    public static void clearStrokes(RecognitionContext ctx) {
        if(recognizer != null) {
            ctx.clearAllStrokes();
        }
    }

    /**
     * With no strokes, an empty character-level result is returned without calling the recognizer.
     */
    public static HwRecognitionResult recognizeCharacter(HwRecognitionContext ctx) {
        HwStrokes sts = ctx.getHwStrokes();
        if(sts==null || sts.strokeCount()==0) {
            HwRecognitionResult rst = new HwRecognitionResult(HwRecognitionResult.RECOG_LEVEL_CHARACTER);
            return rst;
        }
        return recognizer.recognizeAsCharacters(ctx.getNativeContext());
    }

    public static HwRecognitionResult recognizeWord(HwRecognitionContext ctx) {
        return recognizer.recognizeAsWords(ctx.getNativeContext());
    }

    /**
     * Carries earlier choices into a new result: for each group with target strokes, the first
     * selected group whose strokes compare equal through isEqual supplies the string to select,
     * and groups without a match keep their own order.
     */
    public static void applyCandidateSelection(HwRecognitionResult result, HwRecognitionContext ctx) {
        List<HwCandidates> list = result.getAllCandidates();
        List<HwCandidates> selectedCandidates = ctx.getSelectedCandidates();
        for (HwCandidates srcCandidates : list) {
            HwStrokes srcStrokes = srcCandidates.getTargetStrokes();
            if (srcStrokes != null) {
                for (HwCandidates dstCandidates : selectedCandidates) {
                    HwStrokes dstStrokes = dstCandidates.getTargetStrokes();
                    if (srcStrokes.isEqual(dstStrokes)) {
                        srcCandidates.selectCandidate(dstCandidates.getSelectedString());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Marks each selected block's candidate list as active in the result; the long[] keys are not
     * read.
     */
    public static void applyBlockSelection(HwRecognitionResult result, HwRecognitionContext ctx) {
        HashMap<long[], List<HwCandidates>> selectedBlocks = ctx.getSelectedBlocks();
        for(Map.Entry<long[], List<HwCandidates>> e : selectedBlocks.entrySet()) {
            result.setActive(e.getValue());
        }
    }

    /**
     * Small/Large correction of ambiguous character pairs.
     *
     * We cannot distinguish some character pairs by matching. In order to distinguish we apply Small/Large correction,
     * judged from the stroke bounds against the preceding block and the reference height.
     *
     * @param candidates
     * @param refHeight
     * @param leftTop
     * @param leftHeight
     */
    private static void correctCandidates(HwCandidates candidates, float refHeight, float leftTop, float leftHeight) {
        // The tables load on the first correction and stay loaded for later calls.
        if(mJaCorrectionLargeToSmallMap == null) {
            initializeCorrectionInfo();
        }
        if(mJaCorrectionLargeToSmallMap == null) {
            MLog.e("Mazec", "Character correction map not loaded");
        }

        final int candCount = candidates.getCount();
        // Only the top candidate's text drives the lookups, and an empty group is left as it is.
        if(candCount != 0) {

            HwStrokes strokes = candidates.getTargetStrokes();
            HwCandidate cand = candidates.getCandidateAt(0);
            String validString = null;
            // An entry here names an alternative for the top text; the checks below decide whether
            // it becomes the forced winner held in validString.
            HashMap<String, Object> sDic = mJaCorrectionLargeToSmallMap.get(cand.text);
            String small = null;
            if(sDic != null) {
                small = (String)sDic.get("alt");
                float sLeftThreshold = Float.valueOf(sDic.get("leftTH").toString());
                float sFollowThreshold = Float.valueOf(sDic.get("followTH").toString());
                float sHeadThreashold = Float.valueOf(sDic.get("headTH").toString());

                RectF bounds = strokes.innerBounds();
                // condition
                if(leftHeight == 0) { // NO {B}
                    if(bounds.height() < refHeight*sHeadThreashold) {
                        validString = small;
                    }
                } else {
                    // The cut line sits at the leftTH fraction between the preceding block's top
                    // and this group's bottom: leftTop 10, bottom 90 and leftTH 0.5 give 10 +
                    // 80*0.5 = 50.
                    float limitTop = leftTop + ((bounds.bottom-leftTop)*sLeftThreshold);
                    if(bounds.top > limitTop) {
                        if(bounds.height() < refHeight*sFollowThreshold) { // CASE {C/B}
                            validString = small;
                        } else { // CASE {B}
                            validString = small;
                        }
                    } else {
                        if(bounds.height() < refHeight*sFollowThreshold) { // NO {C/B}
                            validString = small;
                        } // Case ({C/S})
                    }
                }
            }

            HashMap<String, Object> lDic = mJaCorrectionSmallToLargeMap.get(cand.text);
            String large = null;
            // The second table is consulted only when the top text had no entry in the first, so
            // at most one alternative is set.
            if(sDic==null && lDic != null) {
                large = (String)lDic.get("alt");
                float lLeftThreshold = Float.valueOf(lDic.get("leftTH").toString());
                float lFollowThreshold = Float.valueOf(lDic.get("followTH").toString());
                float lHeadThreashold = Float.valueOf(lDic.get("headTH").toString());

                // condition
                RectF bounds = strokes.innerBounds();
                if(leftHeight == 0) {
                    if(bounds.height() >= refHeight*lHeadThreashold) {
                        validString = large;
                    }
                } else {
                    // This cut line is measured from the preceding block's own height: leftTop 10,
                    // leftHeight 80 and leftTH 0.5 give 50; the alternative wins if the group
                    // starts at or above it or is at least refHeight times followTH tall, but
                    // never when it is under a third of refHeight.
                    float limitTop = leftTop + (leftHeight*lLeftThreshold);
                    if((bounds.top <= limitTop || bounds.height() >= refHeight*lFollowThreshold)
                            && !(bounds.height() < refHeight*0.33f)) {
                        validString = large;
                    }
                }
            }

            // Work is needed only when a table entry existed; validString forces a winner,
            // otherwise the alternative is only made sure to be in the list.
            if(validString != null || small != null || large != null) {
                HwCandidate character = null;  // extracted either from existing result, or new instance
                HwCandidate mpc = candidates.getMostProbableCandidate();
                if(mpc != null) {
                    // A forced winner gets a score just above the current best, so sorting puts it
                    // first.
                    float maxScore = mpc.score + 0.01f;

                    // The loop stops at the first candidate matching the forced winner; other
                    // matches of the alternative only record that it is present.
                    for(int ii=0; ii<candCount; ii++)  {
                        HwCandidate ch = candidates.getCandidateAt(ii);
                        if(validString != null && validString.equals(ch.text)){
                            character = ch;
                            character.score = maxScore;
                            MLog.i("Mazec", String.format("Make %s have top socre(%f) instead of %s", ch.text, maxScore, mpc.text));
                            break;
                        } else if(small != null && small.equals(ch.text)) {
                            character = ch;
                        } else if(large != null && large.equals(ch.text)) {
                            character = ch;
                        }
                    }
                    // A missing forced winner is added above the best score and a missing unforced
                    // alternative just below it, so it ranks second: a best of 0.80 gives 0.81 or
                    // 0.79.
                    if(character == null) { // existing candidates don't have the alternative
                        if(validString != null) {
                            HwCandidate newer = new HwCandidate(validString, maxScore);
                            candidates.addCandidate(newer);
                            MLog.i("Mazec", String.format("Add char %s as most probable char, socre(%f)", validString, maxScore));
                        } else {
                            if(small == null) {
                                small = large;
                            }
                            HwCandidate newer = new HwCandidate(small, mpc.score - 0.01f);
                            candidates.addCandidate(newer);
                            MLog.i("Mazec", String.format("Add char %s as secondary probabole char, socre(%f)", small, mpc.score - 0.01f));
                        }
                    }
                    // Sorting turns the raised or added score into the new order.
                    candidates.sortByScore();
                }
            }
        }
    }

    /**
     * Finds a reference height, then corrects each group in list order, passing the inner bounds
     * of the group just before it, with a newly constructed RectF for the first group.
     */
    public static void correctRecognitionResults(HwRecognitionResult result, HwRecognitionContext hwCtx) {
        List<HwCandidates> list = result.getCandidatesList();

        float refHeight = 0.0f;
        final int recCount = list.size();
        if(recCount != 0) {
            // A single group uses its strokes' line height; several groups use the tallest inner
            // bounds, skipping groups without strokes, and keep 0 if no height exceeds 0.
            if(recCount < 2) {
                refHeight = list.get(0).getTargetStrokes().lineHeight();
            } else {
                // use the tallest group height as reference
                float maxHeight = 0.0f;
                for(HwCandidates cands : list) {
                    HwStrokes sts = cands.getTargetStrokes();
                    if(sts == null) continue;
                    float h = sts.innerBounds().height();
                    if(h > maxHeight) {
                        maxHeight = h;
                    }
                }
                if(maxHeight > 0.0f) {
                    refHeight = maxHeight;
                }
            }

            // correction
            RectF workRect = new RectF();
            for(HwCandidates candi : list) {
                correctCandidates(candi, refHeight, workRect.top, workRect.height());
                HwStrokes sts = candi.getTargetStrokes();
                // Set after the call so the next group sees this group's bounds as its preceding
                // block.
                workRect.set(sts.innerBounds());
            }
        }
    }
}
