/*
 * Runs character recognition on a context through the native engine and filters the resulting
 * blocks into a result. recognizeAsCharacters gathers every block's candidates and keeps all
 * top-level blocks. It drops other blocks that cross a top-level block or lose to an overlapping
 * block on best score, then marks the top-level ones active. Native result and iterator handles
 * are released in a finally block. Default dictionaries are created once and cached in a static
 * list shared by every instance.
 */
package com.velrelor.mazec.recognizer.core.TUAT;

import com.velrelor.mazec.recognizer.HwCandidate;
import com.velrelor.mazec.recognizer.HwCandidates;
import com.velrelor.mazec.recognizer.HwRecognitionResult;
import com.velrelor.mazec.recognizer.core.RecognitionContext;
import com.velrelor.mazec.recognizer.core.Recognizer;
import com.velrelor.mazec.util.MLog;

import java.util.ArrayList;
import java.util.List;

final public class TUATRecognizer implements Recognizer {

    private static String[] defaultDictionaryNames_ja_JP = {"libja_JP_w_context.so"};
    /**
     * Filled on first request and reused afterwards; it stays empty when no dictionary could be
     * created, so the next request tries again.
     */
    private static ArrayList<Dictionary> defaultDictionaries_ja_JP = new ArrayList<Dictionary>();

    /**
     * Engine handle owned by the factory. Zero makes every method do nothing, and those that
     * return a value return null.
     */
    int hEngine = 0;

    public TUATRecognizer(int hEngine) {
        this.hEngine = hEngine;
    }

    @Override
    public RecognitionContext createContext() {
        TUATRecognitionContext context = null;
        if (hEngine == 0) {
            // nothing to do.
        }
        else {
            MLog.i("Mazec",String.format("Creating recognition context, engine=%d", hEngine));
            int hContext = TUATRecognizerJNIFunc.createContextHandle(hEngine);
            MLog.i("Mazec",String.format("Succressfully created, context handle=%d", hContext));
            context = new TUATRecognitionContext(this, hContext);
        }
        return context;
    }

    @Override
    public void disposeContext(RecognitionContext context) {
        if (hEngine == 0) {
            // nothing to do.
        }
        else {
            TUATRecognitionContext TCtx = (TUATRecognitionContext)context;
            TCtx.dispose();
        }
    }

    @Override
    public HwRecognitionResult recognizeAsCharacters(RecognitionContext context) {
        HwRecognitionResult result = null;
        if (hEngine == 0) {
            // nothing to do.
        }
        else {
            int hResult = 0;
            BlockIterator itrBlock = null;

            // A non-null result is returned even when recognition yields no handle, and it is then
            // empty.
            result = new HwRecognitionResult(HwRecognitionResult.RECOG_LEVEL_CHARACTER);

            try {
                // 認識を実行する
                hResult = TUATRecognizerJNIFunc.recognize(this.hEngine, ((TUATRecognitionContext)context).handle());

                if (hResult != 0) {

                    // 認識を実行した文字のイテレータを生成する
                    itrBlock = new BlockIterator(hResult);

                    // 認識結果中のブロックの候補一覧のリスト
                    ArrayList<HwCandidates> candss = new ArrayList<HwCandidates>();
                    // トップレベルのブロックの候補一覧のリスト
                    ArrayList<HwCandidates> topLevelCandss = new ArrayList<HwCandidates>();

                    // Block iterator
                    //　各ブロックの候補一覧を取得
                    while (itrBlock.next()) {
                        HwCandidates candidates = itrBlock.getCandidates();
                        // Every block goes into candss, and top-level blocks are also kept apart
                        // so the exclusion pass below never drops them.
                        candss.add(candidates);
                        if (itrBlock.isTopLevel()) { // ブロック候補の最上位か?
                            topLevelCandss.add(candidates);
                        }
                    }

                    ArrayList<HwCandidates> excluded = new ArrayList<HwCandidates>();

                    // Blocks are checked in list order. A block excluded earlier no longer counts
                    // against later ones, but a block not yet visited still does.
                    for (HwCandidates cands : candss) {
                        if (!topLevelCandss.contains(cands)) {
                            boolean exclude = false;
                            int fi = cands.firstStrokeIndex();
                            int li = cands.lastStrokeIndex();
                            for (HwCandidates cands2 : candss) {
                                if (excluded.contains(cands2)) continue;
                                if (cands == cands2) continue;
                                int fi2 = cands2.firstStrokeIndex();
                                int li2 = cands2.lastStrokeIndex();
                                // Stroke ranges are inclusive, so blocks that share even one
                                // stroke index overlap; disjoint pairs are skipped.
                                if (fi > li2) continue;
                                if (li < fi2) continue;
                                // overlapped
                                if (topLevelCandss.contains(cands2)) {
                                    // Against a top-level block, a crossing overlap excludes this
                                    // block, as with strokes 2 to 4 against 3 to 5. A range nested
                                    // in, containing or equal to the other is kept, as with 3 to 4
                                    // inside 2 to 5.
                                    if (fi < fi2 && li < li2) {
                                        exclude = true;
                                    }
                                    else if (fi > fi2 && li > li2) {
                                        exclude = true;
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else {
                                    HwCandidate cand = cands.getMostProbableCandidate();
                                    HwCandidate cand2 = cands2.getMostProbableCandidate();
                                    // Against another non-top-level block, this block is excluded
                                    // if its best score is lower. A best score of 2.0 against 3.0
                                    // drops it, while a tie keeps it.
                                    if (cand.score < cand2.score) {
                                        exclude = true;
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                // The first exclusion ends the scan.
                                break;
                            }
                            if (exclude) {
                                excluded.add(cands);
                                continue;
                            }
                        }
                        // Kept blocks are added in iteration order, and top-level blocks are
                        // always among them.
                        result.addCandidates(cands);
                    }

                    // Only top-level blocks end up active.
                    result.clearActive();
                    for (HwCandidates cands : topLevelCandss) {
                        result.setActive(cands, true);
                    }
                }
            }
            finally {
                // Release native handles so that they are not held open

                if (itrBlock != null) {
                    // ブロックイテレータを停止する
                    itrBlock.stopIteration();
                }

                // The iterator is stopped before the result it came from is destroyed.
                if (hResult != 0) {
                    TUATRecognizerJNIFunc.destroyRecognitionResult(hResult);
                }
            }
        }
        return result;
    }

    /**
     * これは既にサポート外。
     * recognizeAsCharactersで代用済
     */
    @Override
    public HwRecognitionResult recognizeAsWords(RecognitionContext context) {
        if (hEngine == 0) {
            // nothing to do.
        }
        return null;
    }

    protected List<Dictionary> getDefaultDictionaries(String lang) {
        // Any language gets the ja_JP list while the engine handle is nonzero.
        return (hEngine == 0) ? null : getDefaultDictionaries_ja_JP();
    }

    private List<Dictionary> getDefaultDictionaries_ja_JP() {
        if (defaultDictionaries_ja_JP.size() == 0) {
            for (String path : defaultDictionaryNames_ja_JP) {
                MLog.v("Mazec",String.format("Creating recognition dictionary %s", path));
                // Each dictionary is created on this instance's engine, and every instance then
                // reuses the cached handles.
                int hDic = TUATRecognizerJNIFunc.createDictionary(hEngine, "/data/data/com.velrelor.mazectabproduct/lib/" + path);
                if (hDic != 0) {
                    MLog.v("Mazec","Successfully created.");
                    defaultDictionaries_ja_JP.add(new Dictionary(hDic));
                }
            }
        }
        return defaultDictionaries_ja_JP;

    }

    public void dispose() {
        if (hEngine != 0 ) {
            // Only forgets the handle; the engine itself is destroyed by the factory's dispose.
            hEngine = 0;
        }
    }
}
