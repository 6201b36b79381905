/*
 * Runs handwriting recognition and text conversion off the main thread on one process-wide Handler
 * bound to a HandlerThread. Callers post MessageParam messages. handleMessage drops null or
 * canceled params, then routes on whether the param's recognition context is active: setup
 * messages go to inactive or absent contexts and work messages go to active ones. The recognize,
 * predict and convert handlers write their result back into the same MessageParam and post it to
 * the main handler under a reply code. Recognition and prediction give up when a newer request is
 * already queued, so only the latest input is processed. The destroy message tears down every
 * tracked context, the recognizer and the converter, then stops the thread.
 */
package com.velrelor.mazec;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.ConvertResult;
import com.velrelor.mazec.converter.MmjiWord;
import com.velrelor.mazec.recognizer.HwCandidates;
import com.velrelor.mazec.recognizer.HwRecognitionContext;
import com.velrelor.mazec.recognizer.HwRecognitionResult;
import com.velrelor.mazec.recognizer.HwRecognizer;
import com.velrelor.mazec.stroke.HwStrokes;
import com.velrelor.mazec.util.LocaleUtil;
import com.velrelor.mazec.util.MessageHandler;
import com.velrelor.mazec.util.MessageParam;
import com.velrelor.mazec.util.ProcessCanceledException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BackgroundTaskHandler extends Handler {
    /**
     * The single instance: set by startHandler and cleared by quitHandler, so getHandler returns
     * null before start and after quit.
     */
    private static BackgroundTaskHandler mInstance = null;

    /**
     * Contexts activated on this thread. Entries are added, removed and iterated only inside
     * message handlers, so the list is touched from the handler thread alone.
     */
    private ArrayList<RACContext> mRACContexts = new ArrayList<RACContext>();
    private HandlerThread mThread = null;
    /**
     * Receives the MSG_CNV_PREDICTED, MSG_CNV_CONVERTED and MSG_HW_RECOGNIZED replies on the
     * caller's thread.
     */
    private Handler mMainHandler = null;

    /**
     * Synchronized, so concurrent callers create one thread. Once an instance exists, a later call
     * with another name or main handler is ignored.
     */
    public static synchronized void startHandler(String threadName, Handler mainHandler) {
        if(mInstance == null)
        {
            HandlerThread thread = new HandlerThread(threadName);
            thread.start();
            mInstance = new BackgroundTaskHandler(thread, mainHandler);
        }
    }

    /**
     * Quitting the looper drops any messages still queued. This is also reached from the destroy
     * handler running on the handler thread itself.
     */
    public static synchronized void quitHandler() {
        if(mInstance != null)
        {
            mInstance.quit();
            mInstance = null;
        }
    }

    /**
     * Reads the field without synchronization, so it may return null while another thread is
     * between start and quit.
     */
    public static BackgroundTaskHandler getHandler() {
        return mInstance;
    }

    /**
     * Binding to the thread's looper makes every handleMessage call run on that background thread,
     * one message at a time.
     */
    private BackgroundTaskHandler(HandlerThread thread, Handler mainHandler) {
        super(thread.getLooper());
        mThread = thread;
        mMainHandler = mainHandler;
    }

    private void quit() {
        if(mThread != null)
            mThread.quit();
    }

    /**
     * Returns the context at once, before it is active. Activation happens later on the background
     * thread, and because the queue is first in, first out, messages sent afterwards for this
     * context see it activated. The activate handler reads the language back from param.obj.
     */
    public RACContext createContext(String lang, MessageHandler ctxHolder ) {
        RACContext racctx = new RACContext();
        MessageParam param = new MessageParam(racctx, ctxHolder, lang);
        sendMessage(obtainMessage(MessageParam.MSG_ACTIVATE_CONTEXT, param));
        return racctx;
    }

    /**
     * Blocks until the looper thread ends, which happens only after a quit. An interrupt is logged
     * and join returns early.
     */
    public void join() {
        if(mThread != null)
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Log.d("Mazec", "error: " + e);
            }
    }

    /**
     * The recognizer and converter are set up only when the param carries a non-null Context; the
     * Context is not used otherwise. This runs when the param has no active context.
     */
    private void handleMessageInitHandler(MessageParam param) {
        Context context = (Context)param.obj;
        if(context != null)
        {
            HwRecognizer.install();
            ConvertEngine.initConverter();
        }
    }

    /**
     * Contexts are deleted before the shared recognizer and converter are torn down. The final
     * quitHandler stops the looper, so anything still queued after this message never runs.
     */
    private void handleMessageDestroyHandler(MessageParam param) {
        for(RACContext ctx : mRACContexts)
            ctx.delete();
        HwRecognizer.uninstall();
        ConvertEngine.finalizeConverter();
        quitHandler();
    }

    /**
     * A null language leaves the context inactive and untracked, so later work messages for it
     * take the inactive branch of handleMessage and are ignored.
     */
    private void handleMessageActivateContext(RACContext racctx, MessageParam param) {
        String lang = (String)param.obj;
        if(lang != null) {
            racctx.activate(lang, null);
            mRACContexts.add(racctx);
        }
    }

    /**
     * Reached only for an active context. The delete happens before the list removal, so the
     * context is freed even if it was never listed.
     */
    private void handleMessageDeactivateContext(RACContext racctx, MessageParam param) {
        racctx.delete();
        mRACContexts.remove(racctx);
    }

    // Hw Messages
    private void handleMessageHwSetLang(RACContext racctx, MessageParam param) {
        String lang = (String)param.obj;
        if(lang != null)
            racctx.setLang(lang);
    }

    /**
     * Expects at least four floats in the order middle, base, top, bottom. A shorter array throws
     * inside the catch of handleMessage, which logs it and skips the update.
     */
    private void handleMessageHwSetGuideLines(RACContext racctx, MessageParam param) {
        float guidelines[] = (float[])param.obj;
        if(guidelines != null) {
            HwRecognitionContext hwrContext = racctx.getHwrContext();
            if(hwrContext != null) {
                float middleLine = guidelines[0];
                float baseLine = guidelines[1];
                float topLine = guidelines[2];
                float bottomLine = guidelines[3];
                hwrContext.setGuidelines(middleLine, baseLine, topLine, bottomLine);
            }
        }
    }

    private void handleMessageHwSetFilter(RACContext racctx, MessageParam param) {
        Integer filter = (Integer)param.obj;
        if(filter != null) {
            HwRecognitionContext hwrContext = racctx.getHwrContext();
            if(hwrContext != null) {
                hwrContext.setFilter(filter);
            }
        }
    }

    /**
     * The letter selection takes one HwCandidates, while the block variant below takes a list of
     * them.
     */
    private void handleMessageHwSetCandidateLetterSelection(RACContext racctx, MessageParam param) {
        HwCandidates blockSelection = (HwCandidates)param.obj;
        if(blockSelection != null) {
            HwRecognitionContext hwrContext = racctx.getHwrContext();
            if(hwrContext != null) {
                hwrContext.setSelectedCandidates(blockSelection);
            }
        }
    }

    private void handleMessageHwSetCandidateBlockSelection(RACContext racctx, MessageParam param) {
        // Unchecked cast: the list element type is trusted from the sender, and a mismatch
        // surfaces only where the elements are used.
        List<HwCandidates> blockSelection = (List<HwCandidates>) param.obj;
        if (blockSelection != null) {
            HwRecognitionContext hwrContext = racctx.getHwrContext();
            if (hwrContext != null) {
                hwrContext.setSelectedBlock(blockSelection);
            }
        }
    }

    private void handleMessageHwClearCandidateSelections(RACContext racctx, MessageParam param) {
        HwRecognitionContext hwrContext = racctx.getHwrContext();
        if(hwrContext != null) {
            hwrContext.clearSelectedCandidates();
        }
    }
    
    // Cnv Messages
    private void handleMessageCnvPredict(RACContext racctx, MessageParam param) {
        // skip when a recognition or a newer prediction is pending
        if(hasMessages(MessageParam.MSG_HW_RECOGNIZE_STRING) ||
                hasMessages(MessageParam.MSG_CNV_PREDICT))
            return;
        // The same param object carries the request text in and the prediction back out, since obj
        // is overwritten before it is posted.
        String text = (String)param.obj;
        if(text != null) {
            ConvertEngine converter = racctx.getConverter();
            if(converter == null)
                return;
            try {
                // The converter is handed this param while it predicts. A ProcessCanceledException
                // ends the request with no reply, and the finally block clears the target on every
                // path so a later call never sees this param.
                converter.setMonitorTarget(param);
                ConvertResult candidates = converter.predict(text);
                param.obj = candidates;
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MessageParam.MSG_CNV_PREDICTED, param));
            } catch(ProcessCanceledException e) {
                return;
            } finally {
                converter.setMonitorTarget(null);
            }
        }
    }

    /**
     * Unlike prediction, conversion does not check for newer queued requests, so each convert
     * message is answered unless it is canceled.
     */
    private void handleMessageCnvConvert(RACContext racctx, MessageParam param) {
        String text = (String)param.obj;
        if(text != null) {
            ConvertEngine converter = racctx.getConverter();
            if(converter == null)
                return;
            try {
                converter.setMonitorTarget(param);
                ConvertResult candidates = converter.convert(text);
                param.obj = candidates;
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MessageParam.MSG_CNV_CONVERTED, param));
            } catch(ProcessCanceledException e) {
                return;
            } finally {
                converter.setMonitorTarget(null);
            }
        }
    }

    /**
     * Commits the chosen word to the converter; no reply is sent to the main handler.
     */
    private void handleMessageCnvCommitWord(RACContext racctx, MessageParam param) {
        MmjiWord word = (MmjiWord)param.obj;
        if(word != null) {
            ConvertEngine converter = racctx.getConverter();
            if(converter == null)
                return;
            converter.commit(word);
        }
    }

    /**
     * Needs no payload; it only requires that the active context has a converter.
     */
    private void handleMessageCnvBreakSequence(RACContext racctx, MessageParam param) {
        ConvertEngine converter = racctx.getConverter();
        if(converter == null)
            return;
        converter.breakSequence();
    }

    private void handleMessageCnvSetInputType(RACContext racctx, MessageParam param) {
        Integer inputType = (Integer)param.obj;
        if(inputType != null) {
            ConvertEngine converter = racctx.getConverter();
            if(converter == null)
                return;
            converter.setInputType(inputType);
        }
    }

    private void handleMessageHwRecognizeString(RACContext racctx, MessageParam param) {
        // a newer recognition request supersedes this one
        if(hasMessages(MessageParam.MSG_HW_RECOGNIZE_STRING))
            return;
        HwStrokes strokes = (HwStrokes)param.obj;
        if(strokes != null) {
            HwRecognitionContext hwrContext = racctx.getHwrContext();
            if(hwrContext != null) {
                // Non-Latin languages are recognized character by character and get the correction
                // pass below. Latin languages use word recognition and add strokes with the
                // shifted variant.
                boolean charUnit = !LocaleUtil.isLatinLanguage(racctx.getLang()) ? true : false;
                // Reordering changes the caller's strokes object itself, before the clone, so both
                // the clone and the later buildStrokeInfos call see the reordered order.
                Set<Long> reorderCandiSet = strokes.getProbableReorderStrokes();
                if (reorderCandiSet.size() > 0) {
                    strokes.reorderStrokes(reorderCandiSet);
                }

                // The clone, not the caller's object, is what gets compared with and stored in the
                // recognition context.
                HwStrokes newStrokes = strokes.clone(-255.f, 0.f);
                HwStrokes currentStrokes = hwrContext.getHwStrokes();

                // A non-null diff is treated as the strokes to append to what the context already
                // holds. On null, the context is cleared and the whole clone is added, so
                // recognition starts over.
                HwStrokes diffStrokes = HwStrokes.diffBetweenStrokes(newStrokes, currentStrokes);
                HwStrokes additionalStrokes = newStrokes;
                if(diffStrokes != null)
                    additionalStrokes = diffStrokes;
                else
                    hwrContext.clearStrokes();

                HwRecognitionResult candiss = null;
                // When the diff holds zero strokes, the cached result is reused. If that cache is
                // empty, the code falls through and recognizes anyway, adding no strokes.
                if(additionalStrokes.strokeCount() == 0) {
                    candiss = hwrContext.getRecognitionCache();
                }

                if(candiss == null) {
                    if(charUnit)
                        hwrContext.addStrokes(additionalStrokes);
                    else
                        hwrContext.addStrokesWithShift(additionalStrokes);
                    if(charUnit) {
                        candiss = HwRecognizer.recognizeCharacter(hwrContext);
                    } else {
                        candiss = HwRecognizer.recognizeWord(hwrContext);
                    }
                    // Stores the fresh result so a later request whose diff has zero strokes can
                    // skip recognition.
                    hwrContext.setRecognitionCache(candiss);
                }

                // build stroke infos
                candiss.buildStrokeInfos(strokes);
                // block selection
                HwRecognizer.applyBlockSelection(candiss, hwrContext);

                // corrections recognition results
                if(charUnit)
                    HwRecognizer.correctRecognitionResults(candiss, hwrContext);
                // candidate selection
                HwRecognizer.applyCandidateSelection(candiss, hwrContext);

                // The post-processing steps above run on cached results too, so selections changed
                // since the last recognition take effect without recognizing again. Stroke infos
                // are built from the caller's reordered strokes, not the clone.
                param.obj = candiss;
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MessageParam.MSG_HW_RECOGNIZED, param));
            }
        }
    }

    private void handleMessageHwClearStrokes(RACContext racctx, MessageParam param) {
        HwRecognitionContext hwrContext = racctx.getHwrContext();
        if(hwrContext != null) {
            hwrContext.clearStrokes();
        }
    }

    /**
     * Sets the word spacing coefficient on the recognition context; a null Float is ignored.
     */
    private void handleMessageHwSetWordspacingCoef(RACContext racctx, MessageParam param) {
        Float coef = (Float)param.obj;
        if(coef != null) {
            HwRecognitionContext hwrContext = racctx.getHwrContext();
            if(hwrContext != null) {
                hwrContext.setWordspacingCoef(coef);
            }
        }
    }

    /**
     * Asks the converter to reset itself; this does nothing when the context has no converter.
     */
    private void handleMessageCnvResetConverter(RACContext racctx, MessageParam param) {
        ConvertEngine converter = racctx.getConverter();
        if(converter != null)
            converter.reset();
    }

    /**
     * A param canceled before it is dequeued is dropped here. Predict and convert can also end
     * early during their work through ProcessCanceledException.
     */
    @Override
    public void handleMessage(Message msg) {
        MessageParam param = (MessageParam)msg.obj;
        if (param != null && !param.isCanceled()) {
            try {
                RACContext racctx = param.racContext;
                // Routing by context state: init, destroy and activate are honored only when the
                // context is null or inactive, and every other code only when it is active. A code
                // sent in the wrong state falls through both switches and is ignored.
                if (racctx == null || !racctx.isActive()) {
                    switch (msg.what) {
                        case MessageParam.MSG_INIT_HANDLER:
                            handleMessageInitHandler(param);
                            break;
                        case MessageParam.MSG_DESTROY_HANDLER:
                            handleMessageDestroyHandler(param);
                            break;
                        case MessageParam.MSG_ACTIVATE_CONTEXT:
                            handleMessageActivateContext(racctx, param);
                            break;
                    }
                } else {
                    switch (msg.what) {
                        case MessageParam.MSG_DEACTIVATE_CONTEXT:
                            handleMessageDeactivateContext(racctx, param);
                            break;
                        case MessageParam.MSG_HW_RECOGNIZE_STRING:
                            handleMessageHwRecognizeString(racctx, param);
                            break;
                        case MessageParam.MSG_HW_CLEAR_STROKES:
                            handleMessageHwClearStrokes(racctx, param);
                            break;
                        case MessageParam.MSG_HW_SET_FILTER:
                            handleMessageHwSetFilter(racctx, param);
                            break;
                        case MessageParam.MSG_HW_SET_LANG:
                            handleMessageHwSetLang(racctx, param);
                            break;
                        case MessageParam.MSG_HW_SET_GUIDELINES:
                            handleMessageHwSetGuideLines(racctx, param);
                            break;
                        case MessageParam.MSG_HW_SET_CAND_LETTER_SELECTION:
                            handleMessageHwSetCandidateLetterSelection(racctx, param);
                            break;
                        case MessageParam.MSG_HW_SET_CAND_BLOCK_SELECTION:
                            handleMessageHwSetCandidateBlockSelection(racctx, param);
                            break;
                        case MessageParam.MSG_HW_CLEAR_CANDIDATE_SELECTIONS:
                            handleMessageHwClearCandidateSelections(racctx, param);
                            break;
                        case MessageParam.MSG_HW_SET_WORDSPACING_COEF:
                            handleMessageHwSetWordspacingCoef(racctx, param);
                            break;
                        case MessageParam.MSG_CNV_CONVERT:
                            handleMessageCnvConvert(racctx, param);
                            break;
                        case MessageParam.MSG_CNV_PREDICT:
                            handleMessageCnvPredict(racctx, param);
                            break;
                        case MessageParam.MSG_CNV_COMMIT_WORD:
                            handleMessageCnvCommitWord(racctx, param);
                            break;
                        case MessageParam.MSG_CNV_BREAK_SEQUENCE:
                            handleMessageCnvBreakSequence(racctx, param);
                            break;
                        case MessageParam.MSG_CNV_SET_INPUT_TYPE:
                            handleMessageCnvSetInputType(racctx, param);
                            break;
                        case MessageParam.MSG_CNV_RESET_CONVERTER:
                            handleMessageCnvResetConverter(racctx, param);
                            break;
                    }
                }
            }
            catch(Exception ex) {
                // Every exception is logged and swallowed, so one failing message does not end the
                // looper thread or stop later messages.
                Log.d("Mazec", "error: " + ex);
                ex.printStackTrace();
            }
        }
    }


}
