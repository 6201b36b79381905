/*
 * Coordinates handwriting recognition and text conversion for the input method. Requests go to the
 * background task handler as MessageParam objects stamped with the model's last stroke-related
 * action time, and results come back through handleMessage. A result is dropped when recognition
 * is disabled or when its stamp is older than mReRecognitionRequestTime, which clear, setFilter,
 * requestHwRecognition and startHwRecognition move forward. A recognized top candidate starts a
 * prediction request, and predicted or converted results are stored in the shared
 * HwStrokeAndTextModel and shown as composing text. In keyboard input mode, setKeyboardManager
 * must have been called before clear runs.
 */
package com.velrelor.mazec.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.velrelor.mazec.BackgroundTaskHandler;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RACContext;
import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.ConvertResult;
import com.velrelor.mazec.converter.MmjiWord;
import com.velrelor.mazec.recognizer.HwRecognitionResult;
import com.velrelor.mazec.stroke.HwStrokes;
import com.velrelor.mazec.util.MessageHandler;
import com.velrelor.mazec.util.MessageParam;

import java.util.List;

public class HwViewController implements MessageHandler, KeyboardManager.OnKeyboardListener {

    private RACContext mRacContext;
    private HwStrokeAndTextModel mHwStrokeAndTextModel;
    /**
     * Latest predict or convert request, kept so that a newer request, clear or an incoming
     * recognition result can cancel it.
     */
    private MessageParam mLastConvReq = null;
    /**
     * Set once a candidate is committed; while true, the next key or text commit sends a
     * break-sequence message and resets it.
     */
    private boolean mIsLearning = false; 
    /**
     * Compared with INPUT_MODE_KEYBOARD in clear and with INPUT_MODE_TEXT in handleHwRecognized;
     * it stays 0 until setInputMode is called.
     */
    private int mInputMode;
    private KeyboardManager mKeyboardManager;

    // Posts a recognition request only if no stroke action happened since it was scheduled
    private class HwRecognitionRequester implements Runnable {

        @Override
        public void run() {
            // Any stroke action after posting changes the model's time, so the run does nothing.
            // For example, posted at 100 with a stroke at 140: the times differ and nothing is
            // sent.
            if (mHwRecognitionRequesterPostTime == mHwStrokeAndTextModel
                    .getLastStrokeRelatedActionTime()) {
                BackgroundTaskHandler h = BackgroundTaskHandler.getHandler(); 
                if (h != null) {                 
                    // Sends a clone rather than the live strokes object, stamped with the post
                    // time so handleMessage compares it against the watermark.
                    MessageParam param = new MessageParam(mRacContext, HwViewController.this,
                            mHwStrokeAndTextModel.getHwStrokes().clone(),
                            mHwRecognitionRequesterPostTime);
                    h.sendMessage(h.obtainMessage(MessageParam.MSG_HW_RECOGNIZE_STRING, param));
                }
            }

        }

    }

    private Runnable mHwRecognitionRequester = new HwRecognitionRequester();
    /**
     * Stays -1 until requestHwRecognition posts a delayed request.
     */
    private long mHwRecognitionRequesterPostTime = -1;

    /**
     * Gates requestHwRecognition, the body of startHwRecognition and every message in
     * handleMessage.
     */
    private boolean isEnableRecAndCnv = false;
	/**
	 * Watermark: handleMessage ignores any result whose request time is below it, so raising it
	 * discards work already in flight.
	 */
	private long mReRecognitionRequestTime = -1;

    public HwViewController(RACContext racContext, HwStrokeAndTextModel hwStrokeAndTextModel) {
        mRacContext = racContext;
        mHwStrokeAndTextModel = hwStrokeAndTextModel;
    }

    public void enableRecognitionAndConversion(boolean enable) {
        isEnableRecAndCnv = enable;
    }

    /**
     * Stamps the message with the current action time. Unlike the delayed requester, it does not
     * check the handler for null.
     */
    public void sendMessage(int what, Object message) {
        BackgroundTaskHandler h = BackgroundTaskHandler.getHandler();
        MessageParam param = new MessageParam(mRacContext, this, message,
                mHwStrokeAndTextModel.getLastStrokeRelatedActionTime());
        h.sendMessage(h.obtainMessage(what, param));
    }

    /**
     * After the commit, a learning sequence is ended. The conversion result is cleared only when
     * no strokes remain, so candidates for handwriting in progress stay shown.
     */
    protected void sendDownUpKeyEvents(int keyEventCode) {
        MazecIms ime = MazecIms.getInstance();
        ime.commitKeyEvents(keyEventCode);
        if (mIsLearning) {
            breakSequence();
            if (mHwStrokeAndTextModel.getHwStrokes().strokeCount() == 0) {
                mHwStrokeAndTextModel.setCnvResult(null);
            }
        }
        mHwStrokeAndTextModel.setRefStrokes(null);
    }

    protected void sendKeyText(String text) {
        MazecIms ime = MazecIms.getInstance();
        ime.commitText(text);
        if (mIsLearning) {
            breakSequence();
            if (mHwStrokeAndTextModel.getHwStrokes().strokeCount() == 0) {
                mHwStrokeAndTextModel.setCnvResult(null);
            }
        }
        mHwStrokeAndTextModel.setRefStrokes(null);
    }

    /**
     * Cancels the previous request first, so at most one conversion is outstanding. A null input
     * only clears the shown result.
     */
    public void predict(String input) {
        cancelConvert();
        mHwStrokeAndTextModel.setCnvResult(null);
        if (input != null) {
            BackgroundTaskHandler h = BackgroundTaskHandler.getHandler();
            MessageParam param = new MessageParam(mRacContext, this, input,
                    mHwStrokeAndTextModel.getLastStrokeRelatedActionTime());
            h.sendMessage(h.obtainMessage(MessageParam.MSG_CNV_PREDICT, param));
            mLastConvReq = param;
        }
    }

    public void convert(String input) {
        cancelConvert();
        mHwStrokeAndTextModel.setCnvResult(null);
        if (input != null) {
            BackgroundTaskHandler h = BackgroundTaskHandler.getHandler();
            MessageParam param = new MessageParam(mRacContext, this, input,
                    mHwStrokeAndTextModel.getLastStrokeRelatedActionTime());
            h.sendMessage(h.obtainMessage(MessageParam.MSG_CNV_CONVERT, param));
            mLastConvReq = param;
        }
    }

    public void clearConvertResult() {
        mHwStrokeAndTextModel.setCnvResult(null);
    }

    protected void cancelConvert() {
        if (mLastConvReq != null) {
            mLastConvReq.cancel();
            mLastConvReq = null;
        }
    }

    protected void enter() {
        sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
    }

    /**
     * The model is cleared before the commit. The last stroke group becomes the reference strokes,
     * and an empty list sets them to null.
     */
    protected void enterStrokes(List<HwStrokes> input) {
        mHwStrokeAndTextModel.clear();
        MazecIms ime = MazecIms.getInstance();
        ime.commitStrokes(input);
        int count = input.size();
        if (count > 0)
            mHwStrokeAndTextModel.setRefStrokes(input.get(count - 1));
        else
            mHwStrokeAndTextModel.setRefStrokes(null);
    }

    /**
     * Clears the model before committing the bitmap, like enterStrokes, but sets no reference
     * strokes.
     */
    protected void enterImage(Bitmap input) {
        mHwStrokeAndTextModel.clear();
        MazecIms ime = MazecIms.getInstance();
        ime.commitImage(input);
    }

    /**
     * Returns false only in keyboard mode when clearCurrentClause returns non-zero; handwriting
     * mode always returns true.
     */
    protected boolean clear() {
        boolean res = true;
        if (mLastConvReq != null) {
            mLastConvReq.cancel();
            mLastConvReq = null;
        }
        if (mInputMode == MazecIms.INPUT_MODE_KEYBOARD) {
            if (mKeyboardManager.clearCurrentClause() != 0) {
                res = false;
            }
        } else {
            mHwStrokeAndTextModel.clear();
            MazecIms ime = MazecIms.getInstance();
            ime.setText("");
            // Both clear messages go through the same handler queue before anything sent later.
            sendMessage(MessageParam.MSG_HW_CLEAR_STROKES, null);
            sendMessage(MessageParam.MSG_HW_CLEAR_CANDIDATE_SELECTIONS, null);
            // Raises the watermark so recognition or conversion results requested before the clear
            // are ignored.
            mReRecognitionRequestTime = mHwStrokeAndTextModel.getLastStrokeRelatedActionTime();
        }
        return res;
    }

    public void selectConvertCandidate(MmjiWord word) {
        // The commit and the text left composing after it are one edit, so the editor reports its
        // selection once, with the rest composing.
        InputConnection ic = MazecIms.getInstance().getCurrentInputConnection();
        if (ic != null) ic.beginBatchEdit();
        if (word != null) {
            MazecIms ime = MazecIms.getInstance();
            ime.commitText(word.candidate);
            sendMessage(MessageParam.MSG_CNV_COMMIT_WORD, word);
            // Marks learning so that the next key or text commit breaks the sequence.
            mIsLearning = true;
        }
        boolean cleared = clear();
        if (ic != null) ic.endBatchEdit();
        // The empty predict request is sent only when clear() succeeded, and after the edit ends, so
        // the editor's report of the commit comes before the next words and does not clear them.
        if (cleared) {
            sendMessage(MessageParam.MSG_CNV_PREDICT, "");
        }
        mHwStrokeAndTextModel.setRefStrokes(null);
    }

    /**
     * Updates the action time first, so the new filter's recognition request and the watermark
     * share a fresh stamp. Older results and any pending delayed requester no longer match.
     */
    public void setFilter(int newFilter) {
        sendMessage(MessageParam.MSG_HW_SET_FILTER, newFilter);
        mHwStrokeAndTextModel.updateLastStrokeRelatedActionTime();
        mReRecognitionRequestTime = mHwStrokeAndTextModel.getLastStrokeRelatedActionTime();
        if (mHwStrokeAndTextModel.getHwStrokes().strokeCount() > 0) {
            sendMessage(MessageParam.MSG_HW_RECOGNIZE_STRING, mHwStrokeAndTextModel.getHwStrokes().clone());
        }
    }
    
    /**
     * Password fields get INPUT_TYPE_PASSWORD and all others get INPUT_TYPE_NORMAL.
     */
    public void setInputType(EditorInfo attribute) {
        sendMessage(MessageParam.MSG_CNV_SET_INPUT_TYPE, (MazecIms.isInputPassword(attribute) ? ConvertEngine.INPUT_TYPE_PASSWORD
                : ConvertEngine.INPUT_TYPE_NORMAL));        
    }

    /**
     * Sends the break message only once per learning sequence, since the flag is reset here.
     */
    public void breakSequence() {
        if (mIsLearning) {
            sendMessage(MessageParam.MSG_CNV_BREAK_SEQUENCE, null);
            mIsLearning = false;
        }
    }

    /**
     * A positive delay replaces any earlier posting and records its stamp for the requester's
     * check. A zero or negative delay sends at once and raises the watermark, so earlier results
     * are dropped.
     */
    public void requestHwRecognition(int delay) {
        if (this.isEnableRecAndCnv) {
            Handler h = MazecIms.getInstance().getHandler();
            h.removeCallbacks(mHwRecognitionRequester);
            if (delay > 0) {
                mHwRecognitionRequesterPostTime = mHwStrokeAndTextModel
                        .getLastStrokeRelatedActionTime();
                h.postDelayed(mHwRecognitionRequester, delay);
            } else {
                mReRecognitionRequestTime = mHwStrokeAndTextModel
                		.getLastStrokeRelatedActionTime();
                sendMessage(MessageParam.MSG_HW_RECOGNIZE_STRING, mHwStrokeAndTextModel.getHwStrokes().clone());
            }
        }
    }

    /**
     * Removes only a delayed request not yet run; messages already sent to the background handler
     * are unaffected.
     */
    public void cancelHwRecognitionRequest() {
        Handler h = MazecIms.getInstance().getHandler();
        h.removeCallbacks(mHwRecognitionRequester);
    }

    public void startHwRecognition() {
    	// The watermark is raised even when recognition is disabled.
    	mReRecognitionRequestTime = mHwStrokeAndTextModel
        		.getLastStrokeRelatedActionTime();
        if (this.isEnableRecAndCnv) {
            cancelConvert();
            HwStrokes s = mHwStrokeAndTextModel.getHwStrokes();
            if (s.strokeCount() > 0) {
                // The clear-strokes message is queued ahead of the recognize request on the same
                // handler.
                sendMessage(MessageParam.MSG_HW_CLEAR_STROKES, null);
                sendMessage(MessageParam.MSG_HW_RECOGNIZE_STRING, s.clone());
            } else {
                // With no strokes there is nothing to recognize, so the conversion result and the
                // composing text are emptied instead.
                mHwStrokeAndTextModel.setCnvResult(null);
                MazecIms ime = MazecIms.getInstance();
                ime.setText("");
            }
        }
    }

    /**
     * A current result (requestTime at or after the last action time) is stored and the model's
     * top candidate is used. A stale result in text mode uses its own top candidate without being
     * stored, and any other stale result is dropped. For example, requested at 200 with a stroke
     * at 250: stale.
     */
    public void handleHwRecognized(Object message, long requestTime) {
        cancelConvert();
        HwRecognitionResult result = ((HwRecognitionResult) message);
        String word = null;
        if (requestTime >= mHwStrokeAndTextModel.getLastStrokeRelatedActionTime()) {
            mHwStrokeAndTextModel.setHwrResult(result);
            word = mHwStrokeAndTextModel.getTopHwrCandidate();
        } else if (mInputMode == MazecIms.INPUT_MODE_TEXT) {
            word = ((HwRecognitionResult) message).getTopCandidateString();
        } else {
            return;
        }
        if (word != null) {
            BackgroundTaskHandler h = BackgroundTaskHandler.getHandler();
            MessageParam param = new MessageParam(mRacContext, this, word,
                    mHwStrokeAndTextModel.getLastStrokeRelatedActionTime());
            // The prediction is tracked in mLastConvReq so that a later request or clear can
            // cancel it.
            h.sendMessage(h.obtainMessage(MessageParam.MSG_CNV_PREDICT, param));
            mLastConvReq = param;
        }
    }

    /**
     * Stores the result and replaces the composing text with the input the result was computed
     * for.
     */
    public void handleConverted(Object message) {
        ConvertResult cnvResult = (ConvertResult) message;
        mHwStrokeAndTextModel.setCnvResult(cnvResult);
        MazecIms ime = MazecIms.getInstance();
        ime.setText(cnvResult.getInput());
    }

    @Override
    public void handleMessage(int what, long requestTime, Object message) {
        // The only gate for incoming results; anything stamped before the watermark is discarded
        // before dispatch.
        if (!isEnableRecAndCnv || requestTime < this.mReRecognitionRequestTime) {
            return;
        }
        switch (what) {
        case MessageParam.MSG_HW_RECOGNIZED:
            handleHwRecognized(message, requestTime);
            break;
        case MessageParam.MSG_CNV_CONVERTED:
            handleConverted(message);
            break;
        // Both converted and predicted results carry a ConvertResult and are handled the same way.
        case MessageParam.MSG_CNV_PREDICTED:
            handleConverted(message);
            break;
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        mHwStrokeAndTextModel.setRefStrokes(null);
    }

	public int getInputMode() {
		return mInputMode;
	}

	public void setInputMode(int inputMode) {
		mInputMode = inputMode;
	}

	public KeyboardManager getKeyboardManager() {
		return mKeyboardManager;
	}

	/**
	 * Needed before clear is called while mInputMode is INPUT_MODE_KEYBOARD, since clear calls it
	 * without a null check.
	 */
	public void setKeyboardManager(KeyboardManager keyMng) {
		mKeyboardManager = keyMng;
	}

}
