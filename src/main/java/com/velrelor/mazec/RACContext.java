package com.velrelor.mazec;

import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.recognizer.HwRecognitionContext;

/**
 * 変換・カナ英変換・手書き認識に必要なオブジェクトをまとめたクラス
 */
public class RACContext {

	/**
	 * 言語定義(ja_JPなど)
	 */
	private String mLang = null;

	/**
	 * ユーザの定義
	 */
	private String mUser = null;

	/**
	 * 認識コンテクスト
	 */
	private HwRecognitionContext mHwrContext = null;

	/**
	 * 漢字変換
	 */
	private ConvertEngine mConverter = null;

	/**
	 * 変換ID
	 */
	private int mConvertMethodId = 0;

	/**
	 * 手書きID
	 */
	private int mHandwritingMethodId = 0;

	/**
	 * 活性化
	 */
	private boolean mIsActive = false;

	/**
	 * 活性化
	 */
	public void activate(String lang, String user){
		// Ignored while already active or when lang is null. Call delete() before activating again
		// with another user.
		if(!mIsActive && lang != null){
			//初期化
			mLang = lang;
			mUser = user;
			mHwrContext = new HwRecognitionContext();
			mHwrContext.setLang(mLang);
			mConverter = newConverter();
			mIsActive = true;
		}
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() {
		// Calling delete() more than once has no further effect, because each field is nulled
		// after it is released.
		delete();
	}

	/**
	 * 各オブジェクトを消去する
	 */
	public void delete(){
		if(mHwrContext != null){
			mHwrContext.delete();
			mHwrContext = null;
		}
		if(mConverter != null){
			mConverter.close();
			mConverter = null;
		}
		mIsActive = false;
	}

	/**
	 * 言語定義を変更(ja_JP ⇔ en_US)
	 */
	public void setLang(String lang){
		// No-op when inactive, when lang is null, or when lang is unchanged.
		if(isActive() && lang != null && !lang.equals(mLang)){
			mLang = lang;
			if(mHwrContext != null){
				mHwrContext.setLang(mLang);
			}
			if(mConverter != null){
				mConverter.close();
				mConverter = null;
			}
			mConverter = newConverter();
		}
	}

	/**
	 * The converter for mLang and mUser; a null user gets the language-only converter.
	 */
	private ConvertEngine newConverter(){
		if(mUser != null){
			return ConvertEngine.getConverter(mLang, mUser);
		}
		return ConvertEngine.getConverter(mLang);
	}

	/**
	 * 言語定義を取得
	 */
	public String getLang(){
		return mLang;
	}

	/**
	 * 認識コンテクスト取得
	 */
	public HwRecognitionContext getHwrContext(){
		return mHwrContext;
	}

	/**
	 * 漢字変換コンテクスト取得
	 */
	public ConvertEngine getConverter(){
		return mConverter;
	}

	/**
	 * 活性化
	 */
	public boolean isActive(){
		return mIsActive;
	}

	/**
	 * 変換IDを新規取得
	 * 非同期処理の同期を取るために利用
	 * newした際に加算される前提
	 */
	public synchronized int newConvertMethodId(){
		// Starts at 0, so the first id is 1. A task compares the id it captured with
		// getConvertMethodId(); a larger current id means a newer request replaced it.
		return ++mConvertMethodId;
	}

	/**
	 * 現在の変換IDを取得
	 * 非同期処理の同期を取るために利用
	 * newした際に加算される前提
	 */
	public synchronized int getConvertMethodId(){
		return mConvertMethodId;
	}

	/**
	 * 手書きIDを新規取得
	 * 非同期処理の同期を取るために利用
	 * newした際に加算される前提
	 */
	public synchronized int newHandwritingMethodId(){
		// Same scheme as the convert id, with a separate counter.
		return ++mHandwritingMethodId;
	}

	/**
	 * 現在の手書きIDを取得
	 * 非同期処理の同期を取るために利用
	 * newした際に加算される前提
	 */
	public synchronized int getHandwritingMethodId(){
		return mHandwritingMethodId;
	}

}
