package com.velrelor.mazec.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velrelor.graphics.PointF;
import com.velrelor.mazec.BackgroundTaskHandler;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.MazecTestRunner;
import com.velrelor.mazec.RACContext;
import com.velrelor.mazec.stroke.HwStroke;
import com.velrelor.mazec.stroke.HwStrokes;
import com.velrelor.mazec.util.MessageHandler;
import com.velrelor.mazec.util.MessageParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives recognition as the input view does: messages to BackgroundTaskHandler, replies (2) on the
 * main looper. Strokes lie on the view model's lines (top 0, base 100).
 */
@RunWith(MazecTestRunner.class)
public class HwRecognizerTest implements MessageHandler {

	private ServiceController<MazecIms> mIms;
	private RACContext mRacContext;
	private HwRecognitionResult mResult;
	private final HwStrokes mStrokes = new HwStrokes();

	@Before
	public void setUp() {
		mIms = Robolectric.buildService(MazecIms.class).create(); // sends 11 (install)
		mRacContext = BackgroundTaskHandler.getHandler().createContext("ja_JP", this); // 21
		send(MessageParam.MSG_HW_SET_GUIDELINES, new float[] { -127.5f, 57f, -312f, 57f }); // as HandWritingView.sendSetGuideline
		mStrokes.setGuidelinesWithTop(0, 100);
	}

	@After
	public void tearDown() {
		mIms.destroy(); // 12
	}

	@Override
	public void handleMessage(int what, long msgTime, Object obj) {
		if (what == MessageParam.MSG_HW_RECOGNIZED)
			mResult = (HwRecognitionResult) obj;
	}

	private void send(int what, Object obj) {
		BackgroundTaskHandler h = BackgroundTaskHandler.getHandler();
		h.sendMessage(h.obtainMessage(what, new MessageParam(mRacContext, this, obj, 0)));
	}

	/** Adds one stroke through the points (x, y, x, y...), ten points a segment. */
	private void line(float... xy) {
		List<PointF> points = new ArrayList<PointF>();
		for (int j = 2; j < xy.length; j += 2)
			for (int i = j == 2 ? 0 : 1; i <= 10; i++)
				points.add(new PointF(xy[j - 2] + (xy[j] - xy[j - 2]) * i / 10, xy[j - 1] + (xy[j + 1] - xy[j - 1]) * i / 10));
		HwStroke stroke = new HwStroke();
		stroke.setPoints(points);
		mStrokes.addStroke(stroke);
	}

	/** Sends 53 with the strokes written so far and waits for the reply. */
	private HwRecognitionResult recognize() throws InterruptedException {
		mResult = null;
		send(MessageParam.MSG_HW_RECOGNIZE_STRING, mStrokes.clone());
		for (int i = 0; i < 1000 && mResult == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(mResult);
		return mResult;
	}

	@Test
	public void ichiThenNiSideBySideGiveTwoBlocks() throws Exception {
		line(10, 50, 90, 50);
		line(160, 30, 230, 30);
		line(150, 70, 240, 70);
		HwRecognitionResult result = recognize();
		assertEquals(2, result.getCount());
		assertEquals("一二", result.getTopCandidateString());
	}

	@Test
	public void juOfSeveralStrokesStaysOneBlock() throws Exception {
		line(10, 50, 90, 50);
		line(50, 10, 50, 90);
		HwRecognitionResult result = recognize();
		assertEquals(1, result.getCount());
		assertEquals("十", result.getTopCandidateString());
	}

	/** As SelectFilterView's choice reaches HwViewController.setFilter: 57, then 53 again. */
	@Test
	public void hiraganaFilterKeepsOnlyHiragana() throws Exception {
		line(10, 50, 90, 50);
		assertEquals("一", recognize().getTopCandidateString());
		send(MessageParam.MSG_HW_SET_FILTER, HwRecognizerConstants.RF_HIRAGANA);
		HwCandidates candidates = recognize().getCandidates(0);
		String hiragana = HwCharacterCatogorizer.charactersForFilter(HwRecognizerConstants.RF_HIRAGANA);
		assertTrue(candidates.getCount() > 0);
		for (int i = 0; i < candidates.getCount(); i++)
			assertTrue(candidates.getCandidateAt(i).text, hiragana.contains(candidates.getCandidateAt(i).text));
	}

	/** As HwViewController.clear: the view's strokes go, 55 is sent, then the user writes anew. */
	@Test
	public void clearedStrokesGiveAFreshResult() throws Exception {
		line(10, 50, 90, 50);
		assertEquals("一", recognize().getTopCandidateString());
		send(MessageParam.MSG_HW_CLEAR_STROKES, null);
		mStrokes.removeAllStrokes();
		line(10, 50, 90, 50);
		line(50, 10, 50, 90);
		HwRecognitionResult result = recognize();
		assertEquals(1, result.getCount());
		assertEquals("十", result.getTopCandidateString());
	}

	/** recognition_l2s_map: a つ written low and short after a character becomes っ. */
	@Test
	public void smallTsuAfterACharacterBecomesSmall() throws Exception {
		line(10, 50, 90, 50);
		line(50, 10, 50, 90);
		line(140, 65, 165, 60, 178, 72, 170, 85, 150, 92);
		assertEquals("十っ", recognize().getTopCandidateString());
	}

	/**
	 * The handler's context, once it has run 11, 21, 59 and a 53, set for Latin words as the word
	 * mode uses it: band 0 to 100, a gap over 10 opens a word space, and strokes right of a space
	 * reach the recognizer shifted by 500. Two words are written in it, x 10-40 and 60-90.
	 */
	private HwRecognitionContext latinContextWithTwoWords() throws InterruptedException {
		recognize();
		HwRecognitionContext ctx = mRacContext.getHwrContext();
		ctx.setLang("en_US");
		ctx.setGuidelines(50, 100, 0, 120);
		ctx.setWordspacingCoef(0.1f);
		line(10, 50, 40, 50);
		line(60, 50, 90, 50);
		ctx.addStrokesWithShift(mStrokes.clone());
		return ctx;
	}

	/** A stroke added to the first word, left of the space, keeps the second word apart. */
	@Test
	public void strokeAddedToTheFirstWordKeepsTheWordSpace() throws Exception {
		HwRecognitionContext ctx = latinContextWithTwoWords();
		mStrokes.removeAllStrokes();
		line(25, 30, 25, 70);
		ctx.addStrokesWithShift(mStrokes);
		// Unshifted, the three strokes would lie within one block.
		assertEquals(3, HwRecognizer.recognizeCharacter(ctx).getCount());
	}

	/** After a switch to Japanese, the word spaces written in Latin shift no stroke. */
	@Test
	public void japaneseAfterLatinIsNotShifted() throws Exception {
		HwRecognitionContext ctx = latinContextWithTwoWords();
		ctx.setLang("ja_JP");
		mStrokes.removeAllStrokes();
		line(40, 20, 15, 85); // 八
		line(65, 20, 90, 85);
		ctx.addStrokesWithShift(mStrokes);
		assertEquals(1, HwRecognizer.recognizeCharacter(ctx).getCount());
	}
}
