package com.velrelor.mazec.converter.JAJP;

import com.velrelor.mazec.converter.MmjiDictionary;
import com.velrelor.mazec.converter.MmjiPOS;
import com.velrelor.mazec.converter.MmjiWord;
import com.velrelor.mazec.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

//입력 문자열에서 히라가나/가타카나/알파벳/숫자 후보를 만드는 클래스.
public class CharConverterJAJP {
	//히라가나 맵, 가타카나 맵, 알파벳 맵, 전각 알파벳 맵, 숫자 맵, 전각 숫자 맵
	private static HashMap<String, String> mHiraganaMap = null;
	private static HashMap<String, String> mKatakanaMap = null;
	private static HashMap<String, String> mAlphaMap = null;
	private static HashMap<String, String> mFullAlphaMap = null;
	private static HashMap<String, String> mNumberMap = null;
	private static HashMap<String, String> mFullNumberMap = null;

	//기본, 숫자, 기호 품사
	private MmjiPOS mPosDefault, mPosNumber, mPosSymbol;
	//작업집합
	private HashSet<String> mWorkSet = new HashSet<String>();
	//버퍼
	private StringBuilder mWorkBuffer = new StringBuilder();
	
	//생성자
	public CharConverterJAJP() {
		// The maps are static, so they are loaded once and shared by all instances.
		if (mHiraganaMap == null) {
			initCharMap();
		}
	}
	
	//문자 변환맵을 초기화 한다(1번만 호출)
	private static void initCharMap() {
		if (mHiraganaMap == null) {
			mHiraganaMap = (HashMap<String, String>) ResourceUtil.loadMapXML("hiragana_map");
			mKatakanaMap = (HashMap<String, String>) ResourceUtil.loadMapXML("katakana_map");
			mAlphaMap = (HashMap<String, String>) ResourceUtil.loadMapXML("alphabet_map");
			mFullAlphaMap = (HashMap<String, String>) ResourceUtil.loadMapXML("full_alphabet_map");
			mNumberMap = (HashMap<String, String>) ResourceUtil.loadMapXML("number_map");
			mFullNumberMap = (HashMap<String, String>) ResourceUtil.loadMapXML("full_number_map");
		}
	}
	
	//사전을 설정한다
	public void setDictionary(MmjiDictionary dict) {
		//각각 설정
		mPosDefault = dict.getPOS(6);
		mPosNumber = dict.getPOS(5);
		mPosSymbol = dict.getPOS(9);
	}
	
	//히라가나 변환을 한다
	public String convertToHiragana(String str) {
		return convertByMap(str, mHiraganaMap);
	}
	
	//문자변환 실행
	public void characterConvert(String str, ArrayList<MmjiWord> cands) {
		//작업 대상을 리셋
		mWorkSet.clear();
		// The input itself goes into the set first, so no candidate equal to the input is ever
		// added.
		cands.clear();
		//원래 데이터를 작업 대상에 넣는다
		mWorkSet.add(str);
		//입력문자가 비어 있지 않을 때
		if (str.length() > 0) {
			//히라가나/가타카나 후보를 만든다
			createKanaCandidates(str, mWorkSet, cands);
			//알파벳 후보를 만든다
			createAlphaCandidates(str, mWorkSet, cands);
			//숫자 후보를 만든다
			createNumberCandidates(str, mWorkSet, cands);
		}
	}
	
	//히라가나/가타카나 후보를 만든다
	private void createKanaCandidates(String str, HashSet<String> workset, ArrayList<MmjiWord> cands) {
		//히라가나로 변환한다
		String hira = convertToHiragana(str);
		//변환할 수 있으면
		if (hira != null) {
			//후보에 적용한다
			addCandidate(hira, str, mPosDefault, workset, cands);
			//가타카나로 변환한다
			String kana = convertByMap(hira, mKatakanaMap);
			//변환할 수 있으면 후보에 추가
			if (kana != null) {
				// Katakana is made from the hiragana result, so input that fails hiragana gives no
				// katakana.
				addCandidate(kana, str, mPosDefault, workset, cands);
			}
		}
	}
	
	//알파벳 문자열을 작성한다
	private void createAlphaCandidates(String str, HashSet<String> workset, ArrayList<MmjiWord> cands) {
		//변환할 수 있으면
		String alpha = convertByMap(str, mAlphaMap);
		if (alpha != null) {
			//알파벳 후보에 적용한다
			addCandidate(alpha, str, mPosSymbol, workset, cands);
			//알파벳 문자를 소문자, 대문자, 단어 첫글자만 대문자 버전의 3종류로 만든다
			String typeLower = alpha.toLowerCase();
			String typeUpper = alpha.toUpperCase();
			//단어 첫글자만 대문자 문자열 작성
			mWorkBuffer.setLength(0);
			char chr;
			int len = typeLower.length();
			boolean makeCapital = true;

			// The first char and each char after a space are upper-cased, so "new york" becomes
			// "New York".
			for (int ii=0; ii<len; ii++) {
				chr = typeLower.charAt(ii);
				if (makeCapital) {
					mWorkBuffer.append(Character.toUpperCase(chr));
				} else {
					mWorkBuffer.append(chr);
				}
				//공백 다음 문자는 대문자화 한다
				if (chr == ' ') {
					makeCapital = true;
				} else {
					makeCapital = false;
				}
			}
			// Take the string now, because the convertByMap calls below reset mWorkBuffer.
			String typeCapital = mWorkBuffer.toString();
			//후보를 추가 한다
			if (!addCandidate(typeLower, str, mPosSymbol, workset, cands)) {
				// A duplicate form is set to null so that its full-width version below is not
				// made.
				typeLower = null;
			}
			if (!addCandidate(typeCapital, str, mPosSymbol, workset, cands)) {
				typeCapital = null;
			}
			if (!addCandidate(typeUpper, str, mPosSymbol, workset, cands)) {
				typeUpper = null;
			}
			//전각 문자 후보를 일단 추가
			String full = convertByMap(alpha, mFullAlphaMap);
			addCandidate(full, str, mPosSymbol, workset, cands);
			//전각 3종류를 추가
			if (typeLower != null) {
				full = convertByMap(typeLower, mFullAlphaMap);
				addCandidate(full, str, mPosSymbol, workset, cands);
			}
			if (typeCapital != null) {
				full = convertByMap(typeCapital, mFullAlphaMap);
				addCandidate(full, str, mPosSymbol, workset, cands);
			}
			if (typeUpper != null) {
				full = convertByMap(typeUpper, mFullAlphaMap);
				addCandidate(full, str, mPosSymbol, workset, cands);
			}
		}
	}
	
	//숫자 문자열을 작성한다
	private void createNumberCandidates(String str, HashSet<String> workset, ArrayList<MmjiWord> cands) {
		//변환할 수 있으면
		String number = convertByMap(str, mNumberMap);
		if (number != null) {
			//숫자로 읽고서 long 값으로 만들어서 숫자 후보에 적용한다(읽기 및 변환에 실패시 배제)
			try {
				// This throws NumberFormatException on text that is not a decimal long, including
				// values past the long range, and then no number candidate is added. Digit text
				// "007" becomes 7 here.
				long lval = Long.parseLong(number);
				number = Long.toString(lval);
				//후보를 추가 한다
				addCandidate(number, str, mPosNumber, workset, cands);
				//3단위 콤마가 들어간 형태도 생성해서 후보로 추가
				String format = String.format("%1$,d", lval);
				addCandidate(format, str, mPosNumber, workset, cands);
				//전각도 생성해서 후보로 추가(둘다)
				String full = convertByMap(number, mFullNumberMap);
				addCandidate(full, str, mPosNumber, workset, cands);
				// If the map has no entry for the separator, full is null and addCandidate skips
				// it.
				full = convertByMap(format, mFullNumberMap);
				addCandidate(full, str, mPosNumber, workset, cands);
			} catch(NumberFormatException e) {
			}
		}
	}
	
	//맵을 이용해서 변환을 한다
	private String convertByMap(String str, HashMap<String, String> map) {
		int len = str.length();
		String chr;
		// The buffer is shared with createAlphaCandidates, so text built there must be taken out
		// with toString before this is called.
		mWorkBuffer.setLength(0);
		for (int ii=0; ii<len; ii++) {
			// Lookup is done one char at a time, so each map key is a single char.
			chr = map.get(str.substring(ii, ii + 1));
			if (chr == null) {
				// One unmapped character rejects the whole string. An empty input gives an empty
				// string, not null.
				return null;
			}
			mWorkBuffer.append(chr);
		}
		
		//버퍼를 문자열로 만들어서 리턴한다
		return mWorkBuffer.toString();
	}
	
	//후보를 추가한다
	private boolean addCandidate(String str, String stroke, MmjiPOS mmjiPos,
								 HashSet<String> workset, ArrayList<MmjiWord> cands) {
		//후보가 될 수 있으면
		if (str != null && !workset.contains(str)) {
			//중복리스트에 추가, 후보에 추가
			workset.add(str);
			// The original input is kept as the reading of every candidate.
			cands.add(new MmjiWord(str, stroke, mmjiPos));
			//true반환
			return true;
		}
		//false반환
		return false;
	}
}
