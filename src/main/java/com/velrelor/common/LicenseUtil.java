/*
 * Validates, decodes and activates license keys, and reports how close the stored key is to
 * expiry. A key's two-letter prefix selects Online, Offline or Package handling. decode turns the
 * rest of the key into nine bytes, from which setKey takes a serial, a day count and an issue
 * date. Offline and Package expiries are computed locally from those fields, while Online expiries
 * come from a license server and are cached in LicenseProperties with the time of the last
 * successful check. activate validates a new key, runs the server handshake for Online keys,
 * persists the result and shows a dialog whose OK button reports the outcome through
 * ActivateCallback.
 */
package com.velrelor.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.util.HttpUtil;
import com.velrelor.mazec.util.StringUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class LicenseUtil implements Serializable {
	
	/**
	 * Preference keys under which LicenseProperties stores the key, its span and action, the
	 * install date, the cached online expiry, the largest online day count seen and the last
	 * successful online check.
	 */
	static final String	PREFKEY_LAST_CHECKED_DATE_OF_VALID_ONLINE_LICENSE =	"mmjLastCheckedDateOfValidOnlineLicense";
	static final String	PREFKEY_ONLINE_LICENSED_DAYS =	"mmjOnlineLicensedDays";
	static final String	PREFKEY_EXPIRETION_DATE =	"mmjLicenseExpirationDate";
	static final String	PREFKEY_INSTALLDATE =	"mmjLicenseInstalledDate";
	static final String PREFKEY_DEVICEID = "mmjdeviceid";
	static final String PREFKEY_LICENSE_SPAN = "mmjlicenseSpan";
	static final String PREFKEY_LICENSE_ACTOIN = "mmjlicenseAction";
	static final String PREFKEY_LICENSEKEY = "mmjlicenseKey";
	
	/**
	 * Spans of at least this many days are treated as never expiring and map to INFINIT_DATE.
	 */
	final static int	INFINITE_LICENSE_SPAN = 7300;
	private final static String	BASE_URL =	"https://license.example/mmjlicense/";
	
	/**
	 * Connect and socket timeouts passed to HttpUtil.postJson, in milliseconds.
	 */
	private final static int	CONNECT_TIMEOUT =	3000;
	private final static int	SOCKET_TIMEOUT =	3000;
	/**
	 * Days before expiry at which a warning status begins; SHORT_WARN_BEFORE replaces WARN_BEFORE
	 * for keys whose span is at most SHORT_KEY days.
	 */
	final static int	WARN_BEFORE =	30;
	final static int	SHORT_WARN_BEFORE =	7;
	final static int	SHORT_KEY =	90;
	/**
	 * Trial thresholds in days, 360 for Offline keys and 120 for Package keys; a key of that type
	 * whose span is at or below the value counts as a trial key.
	 */
	final static int	TRY_OFFLINE = 3600 / 10;
	final static int	TRY_PACKAGE = 1200 / 10;
	/**
	 * Stored in place of the cached online expiry when the server reports any status other than 2,
	 * 4 or 5; getCachedExpirationDate turns it into ABORTED.
	 */
	static final long EXPIRED_CACHE = -1;
	
	/**
	 * Sentinel dates built with the deprecated years-since-1900 constructor; some checks compare
	 * them by reference with ==, which matches only these instances, while others use equals.
	 */
	static final Date	INVALID_DATE =	new Date(0, 0, 1);
	static final Date	ABORTED =	new Date(0, 0, 2);
	/**
	 * The largest representable Date, used as the expiry of keys whose span reaches
	 * INFINITE_LICENSE_SPAN.
	 */
	public static final Date
				INFINIT_DATE =	new Date(Long.MAX_VALUE);
	
	// 形式チェック
	static	final	int
				KEY_LEN =	29;
	
	
	/**
	 * Chosen from the first two characters; Empty for a missing or undecodable key, Unknown for an
	 * unrecognized prefix.
	 */
	enum	LicenseType
	{
		Unknown,
		Empty,
		Online,
		Offline,
		Package
	};
	
	/**
	 * Filled by setKey: bytes 0-2 give mSerial and bytes 3-5 give mAvailable, the licensed span in
	 * days.
	 */
	int	mSerial =	0;
	int	mAvailable =	0;
	/**
	 * True while activate runs the online handshake, which stops queryRestDays from writing the
	 * cache so that activate can persist the values itself.
	 */
	boolean	mChecking =	false;
	String	mKey;
	LicenseType	mType =	LicenseType.Empty;
	/**
	 * Expiry memo set by checkExpirationDate and canActivate; once it is non-null,
	 * getExpirationDate returns a copy of it without recomputing.
	 */
	Date	mExpire =	null;
	Date	mPublished =	INVALID_DATE;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public LicenseUtil(Context context) {
		// Restores the last activated key from properties; a missing or empty key leaves the
		// instance Empty and skips decoding.
		LicenseProperties licenseProp = new LicenseProperties(context);
		String licenseKey = licenseProp.getProperty(context, PREFKEY_LICENSEKEY, "");
		if(licenseKey == null || licenseKey.length() == 0){
			mType = LicenseType.Empty;
		} else {
			setKey(licenseKey);
		}
	}
	
	/**
	 * ライセンスキーをセットする
	 * @param key キー
	 */
	protected void setKey(String key)
	{
		mKey =	key;
		// getKeyType already yields Empty when a recognized key fails to decode, so decode below
		// runs only on a key that decodes.
		mType =	getKeyType(mKey, null);
		if (mType != LicenseType.Empty && mType != LicenseType.Unknown)
		{
			byte[]	data =	decode(mKey);
			// Each field is three bytes read big-endian, e.g. bytes 3-5 of 0, 1, 44 give 256 + 44
			// = 300 days.
			mSerial =	(data[0] << 16) | (data[1] << 8) | data[2];
			mAvailable =	(data[3] << 16) | (data[4] << 8) | data[5];
			try
			{
				// Bytes 6-8 hold the year counted from 2000, a 1-based month and the day; the
				// deprecated constructor adds 1900 to its year argument, hence the +100, and
				// expects a 0-based month, hence the -1.
				mPublished =	new Date((int)data[6] + 100, (int)data[7] - 1, (int)data[8]);
			}
			catch (Exception e)
			{
				// Any failure leaves the invalid sentinel, which activate rejects for Offline
				// keys.
				mPublished =	INVALID_DATE;
			}
		}
	}
	
	
	/**
	 * ライセンスキーの識別
	 * @param key キー
	 * @param outTrial トライアル版キーかどうか
	 * @return タイプ
	 */
	protected LicenseType	getKeyType(String	key,boolean[] outTrial)
	{
		LicenseType	ret;
		String	prefix;
		// Keys shorter than two characters have no prefix and count as Empty.
		if (key.length() < 2)
			return LicenseType.Empty;
		ret =	LicenseType.Unknown;
		prefix =	key.substring(0, 2);
		if (prefix.equals("MA"))
			ret =	LicenseType.Online;
		else if (prefix.equals("MD"))
			ret =	LicenseType.Offline;
		else if (prefix.equals("MP"))
			ret =	LicenseType.Package;
		// Only recognized prefixes are decoded; for an Unknown key outTrial is left untouched.
		if (ret != LicenseType.Unknown)
		{
			byte[]	data;
			data =	decode(key);
			if (data == null)
				return LicenseType.Empty;
			int	available =	(data[3] << 16) | (data[4] << 8) | data[5];
			// outTrial may be null when the caller needs only the type; otherwise slot 0 receives
			// the trial flag computed from bytes 3-5.
			if(outTrial != null){
				outTrial[0] = checkTrialKey(ret, available);
			}
		}
		return ret;
	}
	
	/**
	 * 試供用キーかどうかのチェック
	 * @return 試供用キーかどうか
	 */
	public boolean isTrial(){
		return checkTrialKey(mType, mAvailable);
	}
	
	/**
	 * 試供用キーかどうかのチェック
	 * @param type タイプ
	 * @param available 有効日数
	 * @return 試供用キーかどうか
	 */
	protected boolean checkTrialKey(LicenseType type,int available){
		// Online keys are never trial keys; a Package key with 120 days is a trial key, but one
		// with 121 days is not.
		return (type == LicenseType.Package && available <= TRY_PACKAGE) 
		|| (type == LicenseType.Offline && available <= TRY_OFFLINE);
	}
	
	/**
	 * キーのデコード
	 * @param key キー
	 * @return キーのバイトデータ
	 */
	protected byte[]	decode(String	key)
	{
		// The key must be exactly 29 characters and start with 'M'; the two-letter prefix is then
		// dropped, leaving dashes, data characters and check characters.
		if (key.length() != KEY_LEN)
			return null;
		if (key.charAt(0) != 'M')
			return null;
		key =	key.substring(2);
		byte[]	ret =	new byte[9];
		int	i, idx;
		int	chk, b, rPos, aPos;
		i = 0;
		// rPos is a rotating offset that starts at 22 and drops by one for each data character,
		// aPos counts data characters within a group of four, and chk accumulates the decoded byte
		// values.
		rPos = 22;
		aPos = 2;
		chk = 0;
		b = 0;
		for (idx = 0; idx < key.length(); idx++)
		{
			char	c;
			c = key.charAt(idx);
			if (c == '-')
				continue;
			// The character's position in the 24-symbol alphabet; any character outside the
			// alphabet rejects the key.
			int n = "BCDFGHJKMPQRTVWXY2346789".indexOf(c);
			if (n < 0)
				return null;
			// 5文字目はチェック文字
			if (aPos == 4)
			{
				aPos = 0;
				chk %= 24;
				if (chk != n)
					return null;
				continue;
			}
			// Undoes the rotation, and the result must be a nibble: a first data character at
			// index 5 gives (5 + 22) % 24 = 3, while index 0 gives 22 and is rejected.
			n = (n + rPos) % 24;
			if (n > 15)
				return null;
			rPos = (rPos + 23) % 24;
			// Even positions hold a high nibble and odd positions complete a byte, so four data
			// characters yield two bytes.
			switch (aPos++)
			{
			case 0:
			case 2:
				b = (byte) n;
				break;
			case 1:
			case 3:
				b = b << 4 | n;
				// More than nine bytes rejects the key; fewer leaves the remaining bytes at zero.
				if (i >= 9)
					return null;
				ret[i++] =	(byte)b;
				chk +=	b;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * 期限チェック
	 * @param context コンテキスト
	 * @return 期限の状態
	 */
	public ExpirationStatus	checkExpirationDate(Context context)
	{
		// Defaults to Expired; the looked-up date also overwrites mExpire, so later expiry lookups
		// reuse it.
		ExpirationStatus	ret =	ExpirationStatus.Expired;
		Date	t =	getExpirationDate(context);
		mExpire =	t;
		
		// The invalid sentinel means there is no usable expiry: NoRegistryKey when no key is
		// stored, Expired otherwise.
		if (t == INVALID_DATE)
			if (mType == LicenseType.Empty)
				return ExpirationStatus.NoRegistryKey;
			else
				return ExpirationStatus.Expired;
		
		Date	now =	new Date();
		
		// Inside the warning window Online keys report UpdateWarning and other keys
		// ExpiredWarning; e.g. a 60-day Offline key warns from 7 days before expiry, a 365-day key
		// from 30 days.
		if (now.compareTo(t) >= 0)
			ret =	ExpirationStatus.Expired;
		else if (addDays(now, getWarnBefore(context)).compareTo(t) >= 0)
		{
			if (mType == LicenseType.Online)
				ret =	ExpirationStatus.UpdateWarning;
			else
				ret =	ExpirationStatus.ExpiredWarning;
		}
		else
			ret =	ExpirationStatus.Valid;
		
		return ret;
	}
	
	/**
	 * Uses the 7-day window for Online keys whose stored licensed day count is at most 90,
	 * including the default of 0 when none is stored, and for Offline or Package keys whose own
	 * span is at most 90 days.
	 */
	private int getWarnBefore(Context context){
		int warnBefore = WARN_BEFORE;
		LicenseProperties licenseProp = new LicenseProperties(context);
		
		if((mType == LicenseType.Online && licenseProp.getProperty(context, PREFKEY_ONLINE_LICENSED_DAYS,0L) <= SHORT_KEY)
				|| (mType == LicenseType.Offline || mType == LicenseType.Package) && mAvailable <= SHORT_KEY){
			warnBefore = SHORT_WARN_BEFORE;
		}
		return warnBefore;
	}
	
	
	public enum	ExpirationStatus
	{
		Error,
		Valid,
		NoRegistryKey,
		Expired,
		ExpiredWarning,
		UpdateWarning,
		Respite,
		;
	}
	
	/**
	 * 期限が来た日付を返す
	 * @param context コンテキスト
	 * @return 期限
	 */
	public Date getExpirationDate(Context context)
	{
		Date	ret =	null;
		
		// Returns a copy, so changes made by the caller leave mExpire untouched.
		if (mExpire != null)
			return new Date(mExpire.getTime());
		
		if (mType == LicenseType.Empty || mType == LicenseType.Unknown)
			ret =	INVALID_DATE;
		else
		{
			if (mType == LicenseType.Online)
			{
				Date	t =	getCachedExpirationDate(context);
				boolean	fGet =	false;
				// A refresh is due when the cache is missing or a sentinel, already past, inside
				// the warning window, or when the month or year differs from the last successful
				// check.
				if (t == null || ABORTED.equals(t) || INVALID_DATE.equals(t))
					fGet =	true;
				else
				{
					Date	now =	new Date();
					if (now.compareTo(t) >= 0)
						fGet =	true;
					else if (addDays(now, getWarnBefore(context)).compareTo(t) >= 0)
						fGet =	true;
					else
					{
						// 毎月が変わった時に取得
						Date	lastChecked =	getLastCheckedDateOfValidOnlineLicense(context,null);
						if (now.getYear() != lastChecked.getYear()
								|| now.getMonth() != lastChecked.getMonth())
							fGet =	true;
					}
				}
				
				// キャッシュヒットした場合は抜ける
				if (fGet == false)
					return t;
				
				// Non-forced call, which may still return the cached date at once and refresh in
				// the background.
				return getExpirationDateFromServer(context,false);
			}
			else
			{					
				// Offline expiry is the issue date plus the span; a span of 30 ends 30 days after
				// the decoded issue date.
				if (mAvailable >= INFINITE_LICENSE_SPAN)
					ret =	INFINIT_DATE;
				else if (mType == LicenseType.Offline)
					ret =	addDays(mPublished, mAvailable);
				else	// Package
				{
					LicenseProperties licenseProp = new LicenseProperties(context);
					// Package expiry is the stored install time plus the span plus one extra day,
					// so 30 days gives install time plus 31 days; activate subtracts that day
					// again for display.
					long	instDate =	licenseProp.getProperty(context, PREFKEY_INSTALLDATE, INVALID_DATE.getTime());
					ret =	addDays(new Date(instDate + (long)mAvailable * 24L * 60L * 60L * 1000L),1);
				}
			}
		}
		return ret;
	}

	/**
	 * 期限が来た日付を返す
	 * @param context コンテキスト
	 * @param forced サーバへ強制的に取得するかどうか
	 * @return 期限
	 */
	public Date getExpirationDateFromServer(final Context context,boolean forced)
	{
		// Returns null for non-Online keys; forced calls always query the server synchronously.
		Date	ret =	null;
		
		if (mType != LicenseType.Online)
		{
		}
		else if (forced)
		{
			ret =	queryRestDays(context);
		}
		else
		{
			ret =	getCachedExpirationDate(context);
			// ABORTED is the exact instance getCachedExpirationDate returns for EXPIRED_CACHE, so
			// this reference test catches a cache the server marked as expired and reports it as
			// invalid without a query.
			if (ret == ABORTED)
				ret =	INVALID_DATE;
			else
			{
				Date	now =	new Date();
				// A cache that is still in the future is returned at once, while queryRestDays
				// refreshes the stored values on a background thread.
				if (now.compareTo(ret) < 0)
				{
					// キャッシュが有効なら非同期を開始して即返す
					AsyncTask<String, Void, String> as =  new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... params) {
							queryRestDays(context);
							return null;
						}
						@Override
						protected void onPostExecute(String result) {
						}
					};
					as.execute("");
				}
				else
				{
					// キャッシュも無くなっていたら同期で更新
					ret =	queryRestDays(context);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * キャッシュされた期限
	 * @param context コンテキスト
	 * @return Date 期限
	 */
	Date	getCachedExpirationDate(Context context)
	{
		// Null for non-Online keys; for Online keys it is the stored millisecond value, the
		// ABORTED instance for EXPIRED_CACHE, or INVALID_DATE's time when nothing is stored.
		Date	ret =	null;
		if (mType != LicenseType.Online)
		{
		}
		else
		{
			LicenseProperties licenseProp = new LicenseProperties(context);
			long	stored =	licenseProp.getProperty(context, PREFKEY_EXPIRETION_DATE, INVALID_DATE.getTime());
			if (stored == EXPIRED_CACHE)
				ret =	ABORTED;
			else
				try {
					ret = new Date(stored);
				} catch(Exception e) {
					ret = INVALID_DATE;
				}
		}
		return ret;
	}
	
	/**
	 * アクティベートが出来るかどうかのチェック
	 * @param context コンテキスト
	 * @return アクティベートが出来るかどうか 
	 */
	public boolean	canActivate(Context context)
	{
		// Activation is allowed by default; the computed expiry is also kept in mExpire.
		boolean ret =	true;
		Date	t =	getExpirationDate(context);
		
		mExpire =	t;
		
		if (mType == LicenseType.Online)
		{
			// An Online key blocks activation while it has a real expiry later than the start of
			// today.
			if (mExpire != INVALID_DATE && today().compareTo(t) < 0)
				ret =	false;
		}
		else
		{
			// A non-trial key of any other type blocks activation while more than 30 days remain;
			// trial keys never block.
			if (!isTrial() && addDays(today(), LicenseUtil.WARN_BEFORE).compareTo(t) < 0)
				ret =	false;
		}
		
		return ret;
	}
	
	/**
	 * Dateを加算
	 * @param base 基準日付
	 * @param days 加算日数(マイナスも可)
	 * @return 加算結果
	 */
	static public Date	addDays(Date base,int days)
	{
		// Adds whole 24-hour periods in milliseconds, and a negative count moves backwards; e.g.
		// -1 subtracts 86,400,000.
		return new Date(base.getTime() + 86400000L * days);
	}
	
	/**
	 * 本日を返す
	 * @return 本日日時
	 */
	Date	today()
	{
		// Midnight of the current day in the default time zone; only hours, minutes and seconds
		// are reset, so the milliseconds of the current time remain.
		Date	ret =	new Date();
		ret.setHours(0);
		ret.setMinutes(0);
		ret.setSeconds(0);
		return ret;
	}

	public interface ActivateCallback {
		abstract public void onResult(boolean fSucceed);
	}
	
	/**
	 * ライセンスキーactivate結果ダイアログ表示
	 * @param context コンテキスト
	 * @param title タイトル
	 * @param message メッセージ
	 * @param callback コールバック
	 * @param isOK 成功かどうか
	 */
	static void showActivateResultDialog(Context context, String title, String message, ActivateCallback callback, boolean isOK) {
		// The callback receives isOK only when the positive button is pressed.
		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
        .setPositiveButton(RHelper.getResource("string.dialog_button_ok"), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				callback.onResult(isOK);
			}
        }).create();
		alertDialog.show();
	}
	
	/**
	 * activate成功ダイアログ表示
	 * @param context コンテキスト
	 * @param dt 期限
	 * @param callback コールバック
	 */
	static void showActivateSuccessDialog(Context context, Date dt, ActivateCallback callback) {
		String title = context.getString(RHelper.getResource("string.licensekey_activated_title"));
		String message = context.getString(RHelper.getResource("string.licensekey_activated_message"));
		// Infinite expiries get no date line; other expiries append the date, formatted with the
		// pattern taken from the resource.
		if(!dt.equals(LicenseUtil.INFINIT_DATE)) {
			message = message + "\n" 
					+ DateFormat.format(context.getString(RHelper.getResource("string.licensekey_activated_expiration_date")), dt);
		}
		showActivateResultDialog(context, title, message, callback, true);
	}
	
	/**
	 * activateエラーダイアログ表示
	 * @param context コンテキスト
	 * @param msgId メッセージID(R.string.xxx_msg)
	 * @param callback コールバック
	 */
	static void showActivateErrorDialog(Context context, String msgId, ActivateCallback callback) {
		String title = context.getString(RHelper.getResource("string.lisence_title_input_licensekey"));
		// msgId is a resource name without the "string." prefix, e.g. "licensekey_err_network".
		String message = context.getString(RHelper.getResource("string." + msgId));
		showActivateResultDialog(context, title, message, callback, false);
	}
	
	/**
	 * ライセンスキーのactivate
	 * @param context コンテキスト
	 * @param keyText ライセンスキー
	 * @param callback コールバック
	 * @return activateに成功したかどうか
	 */
	public boolean activate(Context context,final String	keyText, ActivateCallback callback)
	{
		boolean ret =	false;
		
		LicenseType	type;
		// A one-slot array, so that getKeyType can report the trial flag alongside the type.
		boolean[] trial = new boolean[1];
		type =	getKeyType(keyText, trial);
		
		// A trial key is accepted only while no key is stored; a non-trial Package key is always
		// refused, and only Offline and Online keys go on.
		if(trial[0]){	// guest
			if(this.mType != LicenseType.Empty){
				showActivateErrorDialog(context, "licensekey_err_unsuitable_key", callback); // keyが不適合
				return ret;
			}
		} else {
			switch (type)
			{
			case Package:
				showActivateErrorDialog(context, "licensekey_err_unsuitable_key", callback); // keyが不適合
				return ret;
			case Offline:
				break;
			case Online:
				break;
			default:
				showActivateErrorDialog(context, "licensekey_err_invalid_key", callback); // keyが無効
				return ret;
			}
		}
		
		// Decodes the key into the fields before any server call, because queryRestDays sends
		// mKey.
		setKey(keyText);
		
		int	action;
		int	span =	0;
		Date	startDate =	INVALID_DATE;
		Date	expDate =	INVALID_DATE;
		
		
		// The stored action is 1 for trial keys and 2 otherwise.
		if (trial[0])
		{
			action =	1;
		}
		else
		{
			action =	2;
		}
		
		switch (mType)
		{
		case Offline:
			// An Offline key whose issue date failed to decode ends here with false and no dialog.
			if (mPublished == INVALID_DATE)
				return ret;
			startDate =	mPublished;
			span =	mAvailable;
			if (span >= INFINITE_LICENSE_SPAN)
				expDate =	INFINIT_DATE;
			else
				expDate =	addDays(startDate, span);
			break;
		case Online:
			// mChecking stops the forced queryRestDays from writing the cache; the finally block
			// clears it on every path.
			mChecking =	true;
			try
			{
				// False means the server refused the key or its reply hash did not match; only a
				// missing response is thrown and shown as a network error.
				if (onlineActivate(context,keyText) == false)
				{
					showActivateErrorDialog(context, "licensekey_err_invalid_key", callback); // keyが無効
					return ret;
				}

				expDate =	getExpirationDateFromServer(context,true);
				break;
			} 
			catch (Exception e)
			{
				showActivateErrorDialog(context, "licensekey_err_network", callback); // ネットワークエラー
				return ret;
			}
			finally
			{
				mChecking =	false;
			}
		case Package:
			// Package keys count from today, and this start is later stored as the install date.
			startDate =	today();
			span =	mAvailable;
			if (span >= INFINITE_LICENSE_SPAN)
				expDate =	INFINIT_DATE;
			else
				expDate =	addDays(startDate, span);
			break;
		default:
			break;
		}
		
		// The expiry must lie in the future, so a key whose computed end has passed is refused
		// before anything is stored.
		if(new Date().compareTo(expDate) >= 0){
			showActivateErrorDialog(context, "licensekey_err_expired", callback); // keyの期限がきれている
			return false;
		}
		
		LicenseProperties licenseProp = new LicenseProperties(context);
		licenseProp.setProperty(context, PREFKEY_LICENSE_ACTOIN, action);
		licenseProp.setProperty(context, PREFKEY_LICENSEKEY, keyText);
		licenseProp.setProperty(context, PREFKEY_LICENSE_SPAN, span);
		// Resets the stored largest online day count, which getWarnBefore reads.
		licenseProp.setProperty(context, PREFKEY_ONLINE_LICENSED_DAYS, 0L);
		// Online keys store the server expiry and record the check time; other keys store their
		// start date, which the Package expiry later reads as the install date.
		if (mType == LicenseType.Online)
		{
			licenseProp.setProperty(context, PREFKEY_EXPIRETION_DATE, expDate.getTime());
			setLastCheckedDateOfValidOnlineLicense(context, licenseProp, new Date());
		}			
		else
			licenseProp.setProperty(context, PREFKEY_INSTALLDATE, startDate.getTime());
		// The shown date is the last valid day, one day before the stored end.
		if(!expDate.equals(LicenseUtil.INFINIT_DATE))
			expDate = addDays(expDate, -1);
		showActivateSuccessDialog(context, expDate, callback);
		return true;
	}
	
	//----------------------------------------------------------------
	// 以下サーバ通信関連の関数群
	//----------------------------------------------------------------

    /**
     * URL取得
     * @param apiName
     * @return url
     */
	protected static String getURL(String apiName)
	{
		// e.g. "license/activate2" becomes BASE_URL followed by "license/activate2/".
		return BASE_URL + apiName + "/";
	}
	
	/**
	 * デバイスＩＤの取得
	 * @param context コンテキスト
	 * @return String 端末のデバイスID
	 */
	protected static String getDeviceId(Context context)
	{
		// Generates a random UUID on first use and stores it, so later calls return the same
		// identifier.
		String deviceId;
		
		LicenseProperties licenseProp = new LicenseProperties(context);
		deviceId = licenseProp.getProperty(context, PREFKEY_DEVICEID, null);
		if (deviceId == null)
		{
			deviceId = UUID.randomUUID().toString();
			licenseProp.setProperty(context, PREFKEY_DEVICEID, deviceId);
		}
		
		return deviceId;
	}
	
	/**
	 * アプリケーションプロダクトIDの取得
	 * @param context コンテキスト
	 * @return アプリケーションID
	 */
	protected static String getProductId(Context context) {
		return context.getString(RHelper.getResource("string.license_product_id"));
	}

	private final static String PARAM_HASH =	"tt_hash";
	private final static String PARAM_DEVICEID = "tt_deviceid";
	private final static String PARAM_PRODUCTID = "tt_productid";
	private final static String PARAM_LICENSEKEY = "tt_licensekey";
	private final static String PARAM_STATUS = "i_status";
	private final static String PARAM_RESULT = "i_result";
	private final static String PARAM_DAYS =	"i_days";
	

    /**
     * サーバに渡す用のHash値を生成
     * @param args 文字列の可変引数
     * @return hash値
     */
    private static String createHash(String ...args) {
        // Joins the arguments with ':' after a fixed prefix and hashes the result; arguments "a"
        // and "b" hash the prefix followed by ":a:b".
        String str = "mmj";
        for (int i = 0; i < args.length; i++) {
            str += ":" + args[i];
        }
        String hash = StringUtil.md5(str);
        return hash;
    }
    
    /**
     * HTTP通信
     * @param apiName API名
     * @param param 送信パラメータ
     * @return 受信JSONデータ
     */
    private static JSONObject invokeServiceAPI(String apiName,JSONObject param)
    {
        JSONObject json = null;
        // Returns null when there is no response or the response is not valid JSON.
        String result = HttpUtil.postJson(getURL(apiName), param.toString(), CONNECT_TIMEOUT, SOCKET_TIMEOUT);
        if (result != null) {
            try {
				json = new JSONObject(result);
			} catch (Exception e) {
			}
        }

        return json;
    }
    
    
	
	/**
	 * オンライン残日数リクエスト
	 * @param context コンテキスト
	 * @return 期限
	 */
	public Date	queryRestDays(Context context)
	{
		// Stays null on any failure, because every exception below is swallowed.
		Date	ret =	null;
		
		try
		{
			JSONObject queryObj = new JSONObject();
			String deviceId = getDeviceId(context);
			String productId = getProductId(context);
			queryObj.put(PARAM_DEVICEID, deviceId);
			queryObj.put(PARAM_PRODUCTID, productId);
			queryObj.put(PARAM_LICENSEKEY, mKey);
			// The request hash covers device, product and key; the reply hash must match device,
			// product, result, days and status in that order, and a mismatch discards the reply.
			queryObj.put(PARAM_HASH, createHash(deviceId, productId, mKey));
			JSONObject resultObj = invokeServiceAPI("license/getremainingdays", queryObj); 
			if (resultObj != null) {
	            String hash = resultObj.optString(PARAM_HASH);
	            int status = resultObj.optInt(PARAM_STATUS, -1);
	            int result = resultObj.optInt(PARAM_RESULT, -1);
	            int days = resultObj.optInt(PARAM_DAYS, 0);
	            if (result == 0) {
	                if (hash.equals(createHash(deviceId, productId, Integer.toString(result), Integer.toString(days), Integer.toString(status)))) {
    	                // Status 4 or 5 gives an expiry counted from today's midnight, e.g. days
    	                // 30 ends 30 days later, and more than 7300 days means no expiry; any
    	                // other status gives INVALID_DATE.
    	                if(status == 4 || status == 5){
    	                	// 日数オーバーの場合
    	                	if(days > INFINITE_LICENSE_SPAN){
    	                		ret = INFINIT_DATE;
    	                	}else {
    	                		ret =	addDays(today(), days);
    	                	}
    	               } else {
    	            	   ret = INVALID_DATE;
    	            	}
	                } else {
	                	throw new Exception("network error - invalid hash");
	                }
	            } else {
            		throw new Exception("network error - " + result);
	            }
                
                // The cache is updated only outside activation: status 2 leaves it as it is, 4 and
                // 5 store the expiry and the check time, and any other status stores
                // EXPIRED_CACHE.
                if (!mChecking)
                {
                	LicenseProperties licenseProp = new LicenseProperties(context);
                    switch(status){
                    case 2:
                    	break;
                    case 4:
                    case 5:
                		licenseProp.setProperty(context, PREFKEY_EXPIRETION_DATE, ret.getTime());
                		setLastCheckedDateOfValidOnlineLicense(context, licenseProp, new Date());
                    	long orgDays =	licenseProp.getProperty(context, PREFKEY_ONLINE_LICENSED_DAYS, 0L);
                    	// Keeps the largest day count reported, so a shorter later reply leaves
                    	// the value getWarnBefore uses unchanged.
                    	if (days > orgDays){
                    		licenseProp.setProperty(context, PREFKEY_ONLINE_LICENSED_DAYS, days); //より長いオンラインが有れば保存
						}
                    	break;
                    default:
                		licenseProp.setProperty(context, PREFKEY_EXPIRETION_DATE, EXPIRED_CACHE); // 強制的に期限切れと判定
                    }
                }
			}
		}
		catch (Exception ex)
		{
		}
		
		return ret;
	}
	
	
	/**
	 * オンラインアクティベート
	 * @param context コンテキスト
	 * @param keyText ライセンスキー
	 * @return アクティベートの結果
	 */
	boolean onlineActivate(Context context,final String	keyText) throws Exception
	{
		// True only for a reply whose hash matches and whose status is 0.
		boolean ret =	false;
		
		JSONObject	queryObj =	null;
		boolean isNetworkErr =	false;
		
		try{
			queryObj = new JSONObject();
			String deviceId = getDeviceId(context);
			String productId = getProductId(context);
			queryObj.put(PARAM_DEVICEID, deviceId);
			queryObj.put(PARAM_PRODUCTID, productId);
			queryObj.put(PARAM_LICENSEKEY, keyText);
			queryObj.put(PARAM_HASH, createHash(deviceId, productId, keyText));

            JSONObject resultObj = invokeServiceAPI("license/activate2", queryObj); 
            if (resultObj != null) {
	            String hash = resultObj.optString(PARAM_HASH);
	            int status = resultObj.optInt(PARAM_STATUS, -1);
	            int result = resultObj.optInt(PARAM_RESULT, -1);
	            if (result < 0) {
	        		// The handler below catches this exception, so a negative result ends as false
	        		// rather than as a thrown error.
	        		throw new Exception("network error - " + result);
	            }
                if (hash.equals(createHash(deviceId, productId, Integer.toString(result), Integer.toString(status)))) {
                    if(status == 0) ret = true;
                    else ret = false;
                }
            } else {
        		isNetworkErr = true;
            }
		}
		catch(Exception ne){
			
		}
		
		// Only a null response escapes as an exception, which activate reports as a network error.
		if(isNetworkErr){
	        throw new Exception("network error - ");
		}
		
		return ret;
	}
	
	/**
	 * オンライン有効キーの最終チェック日時を取得する
	 * @param context コンテキスト
	 * @param licenseProp licensePropの流用が可能なように呼び出し元で既存のLicensePropertiesがあれば設定
	 */
	public Date getLastCheckedDateOfValidOnlineLicense(Context context, LicenseProperties licenseProp ){
		// Reuses the caller's LicenseProperties when one is given; with nothing stored the result
		// is INVALID_DATE's time, whose month differs from now, so getExpirationDate queries the
		// server.
		LicenseProperties thatLicenseProp = (licenseProp != null) ? licenseProp : new LicenseProperties(context);
		return new Date(thatLicenseProp.getProperty(context, PREFKEY_LAST_CHECKED_DATE_OF_VALID_ONLINE_LICENSE, INVALID_DATE.getTime()));
	}
	
	/**
	 * オンライン有効キーの最終チェック日時を設定する
	 * @param context コンテキスト
	 * @param licenseProp licensePropの流用が可能なように呼び出し元で既存のLicensePropertiesがあれば設定
	 * @param date 設定日時
	 */
	private void setLastCheckedDateOfValidOnlineLicense(Context context, LicenseProperties licenseProp, Date date ){
		LicenseProperties thatLicenseProp = (licenseProp != null) ? licenseProp : new LicenseProperties(context);
		// Stored as milliseconds and read back by getLastCheckedDateOfValidOnlineLicense.
		thatLicenseProp.setProperty(context, PREFKEY_LAST_CHECKED_DATE_OF_VALID_ONLINE_LICENSE, date.getTime());
	}

}
