/*
 * Runs a setup guide screen whose buttons, depending on the BuildOption product and device type,
 * either start a trial activation or open the system input method settings, open an online how-to
 * page, close the screen, report a hide checkbox back to the caller, or copy user dictionary words
 * from another installed package. Activation posts a JSON request built from the Wi-Fi MAC address
 * and checks an MD5 value in the reply. It then stores the expiry as the last-modified time of a
 * marker file, and isActivated only tests whether that file exists. Dictionary import reads rows
 * from the other package's database and passes them to ConvertEngine under a 2000-word cap.
 */
package com.velrelor.mazec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velrelor.common.BuildOption;
import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.MmjiWord;
import com.velrelor.mazec.util.HttpUtil;
import com.velrelor.mazec.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallGuideActivity extends Activity {

    private static final String ONLINE_HOWTO_URI="http://howto.example/android_top/usemazec/";
	/**
	 * JSON field names: the first three are sent in the activation request, KEY_HASH is also read
	 * back from the reply, and KEY_RESULT and KEY_DAYS are read only from the reply.
	 */
	private static final String KEY_DEVICEID = "tt_deviceid";
	private static final String KEY_PRODUCTID = "tt_productid";
	private static final String KEY_HASH = "tt_hash";
	private static final String KEY_RESULT = "i_result";
	private static final String KEY_DAYS = "i_days";
	/**
	 * Both values are handed unchanged to HttpUtil.postJson as its socket and connect timeouts.
	 */
	private static final int SOCKET_TIMEOUT = 3000;
	private static final int CONNECT_TIMEOUT = 3000;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Window window = getWindow();     
        // Keeps the soft keyboard closed when the screen opens, even though the layout holds an
        // EditText.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        setContentView(RHelper.getResource("layout.install_guide_main"));

        // Take focus when the input form is touched.
        final EditText inputForm = (EditText) findViewById(RHelper.getResource("id.input_form"));
        inputForm.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocus();
				// Returning false lets the EditText still handle the touch itself, for example to
				// place the cursor, after focus has been requested.
				return false;
			}
        });
		
        // Activate the trial, or show the input method settings
        final ImageView toLangSettingButton = (ImageView) findViewById(RHelper.getResource("id.to_lang_setting_button"));
        toLangSettingButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(final View v) {
        		// Trial builds use this button for activation, and every other product type opens
        		// the input method settings instead.
        		if(BuildOption.PRODUCT_TYPE == BuildOption.ProductType.TRIAL ){
        			if(!isActivated()) {
        				// activate returns 0 on success, 1 when the server reports the device as
        				// already registered, -1 without a network, -2 when the server reports an
        				// error, and -9 for any other failure, which falls into the final else.
        				final int result = activate();
        				if( result == 0){
        					Toast.makeText(InstallGuideActivity.this, "アクティベイトに成功しました", Toast.LENGTH_LONG).show();
        				} else if(result == 1){
        					Toast.makeText(InstallGuideActivity.this, "登録済みです", Toast.LENGTH_LONG).show();
        				} else if(result == -1) {
        					Toast.makeText(InstallGuideActivity.this, "ネットワークに接続してください", Toast.LENGTH_LONG).show();
        				} else if(result == -2) {
        					Toast.makeText(InstallGuideActivity.this, "サーバがメンテナンス中です", Toast.LENGTH_LONG).show();
        				} else {
        					Toast.makeText(InstallGuideActivity.this, "アクティベイトに失敗しました", Toast.LENGTH_LONG).show();
        				}
        			}else {
        				Toast.makeText(InstallGuideActivity.this, "アクティベイト済みです", Toast.LENGTH_LONG).show();
        			}
        		} else {
	        		final Intent intent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
	        		startActivity(intent);
        		}
			}
        });

        // Show online manual 
        final ImageView showOnlineHowtoButton = (ImageView) findViewById(RHelper.getResource("id.show_online_howto_button"));
        // The how-to button is looked up with a null check, so a layout without it simply gets no
        // listener.
        if (showOnlineHowtoButton != null) {
            showOnlineHowtoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ONLINE_HOWTO_URI));
                    startActivity(intent);
                }
            });
        }

        // Close activity
        final ImageView startEditorButton = (ImageView) findViewById(RHelper.getResource("id.start_editor_button"));
        startEditorButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(final View v) {
				InstallGuideActivity.this.finish();
			}
        });

        // Hide button
        final CheckBox cbHide = (CheckBox)findViewById(RHelper.getResource("id.hide_checkbox"));
		cbHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent();
				// Each click stores RESULT_OK with the current checked state under HIDE. The
				// caller receives the last stored value when the activity finishes.
				intent.putExtra("HIDE", ((CheckBox) findViewById(RHelper.getResource("id.hide_checkbox"))).isChecked());
				InstallGuideActivity.this.setResult(RESULT_OK, intent);
			}
		});
		
        // setup restore button
        final Button btnImportFromBeta = (Button)findViewById(RHelper.getResource("id.button_import_from_beta"));
        // Import from the beta package is offered only on smartphones, and import from the trial
        // package only in premium builds, with the trial package name chosen by device type.
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) {
        	setupRestoreButton(btnImportFromBeta, "com.velrelor.mazecbeta");
        } else {
        	btnImportFromBeta.setVisibility(View.GONE);
        }
        final Button btnImportFromTrial = (Button)findViewById(RHelper.getResource("id.button_import_from_trial"));
        if (BuildOption.PRODUCT_TYPE == BuildOption.ProductType.PREMIUM) {
	        setupRestoreButton(btnImportFromTrial,
	        	BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE ? "com.velrelor.sevennotestrial" : "com.velrelor.sevennotestabtrial");
        } else {
        	btnImportFromTrial.setVisibility(View.GONE);
        }
    }
    
    /**
     * Hides the button when no context can be created for the package. Otherwise the click
     * disables the button before importing, so a second import cannot start, and it stays disabled
     * even after a failure. Both a null word list and a nonzero addUserWords result, 1 or -1, show
     * the failure toast.
     */
    private void setupRestoreButton(final Button button, final String packageName) {
        final Context context = getPackageContext(packageName);
        if (context != null) {
	        button.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(final View v) {
	        		button.setEnabled(false);
	        		final List<MmjiWord> words = getUserWordsInAnotherPackage(context);
	        		if (words == null || addUserWords(words) != 0) {
		        		Toast.makeText(InstallGuideActivity.this, "ユーザー辞書の取り込みに失敗しました", Toast.LENGTH_LONG).show();
	        		}
	        	}
	        });
        } else {
        	button.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when createPackageContext throws NameNotFoundException, which is what
     * setupRestoreButton uses to decide whether the source package is usable.
     */
    private Context getPackageContext(final String packagename) {
        Context context = null;
        try {
            context = createPackageContext(packagename, CONTEXT_IGNORE_SECURITY);
        } catch (final PackageManager.NameNotFoundException exception) {
        }
        return context;
    }

    /**
     * Returns an empty list when the database file does not exist or has no rows with type 0, and
     * null on any SQLiteException. The exists check comes before openOrCreateDatabase, so no new
     * file is created in the other package. The finally block closes the cursor and database on
     * every path, including the null return.
     */
    private List<MmjiWord> getUserWordsInAnotherPackage(final Context ctx) {
    	final ArrayList<MmjiWord> words = new ArrayList<MmjiWord>();
    	SQLiteDatabase sqldb = null;
    	SQLiteCursor cur = null;

    	try {
	        final File dbFile = ctx.getDatabasePath("writableJAJP.dic");
	        if (dbFile.exists()) {
		    	sqldb = SQLiteDatabase.openOrCreateDatabase(dbFile.getPath(), null);
		    	cur = (SQLiteCursor)sqldb.rawQuery("select candidate, stroke from dic where type=0", null);

		    	final int numOfWords = cur.getCount();

		    	if (numOfWords > 0) {
		    		cur.moveToFirst();

		    		for (int i = 0; i < numOfWords; ++i) {
		    			// Column 0 is candidate and column 1 is stroke, as ordered in the select,
		    			// and they are passed to MmjiWord in that order.
		    			words.add(new MmjiWord(cur.getString(0), cur.getString(1)));
		    			cur.moveToNext();
		    		}
		    	}
	        }
    	} catch (final SQLiteException ex) {
    		return null;
    	} finally	{
    		if (cur != null) {
            	cur.close();
            }
    		if (sqldb != null) {
        		sqldb.close();
    		}
    	}

    	return words;
    }

    private int addUserWords(final List<MmjiWord> words) {
 	   // Installs MazecIms with the application context when no instance exists yet, before the
 	   // converter is fetched.
 	   if (MazecIms.getInstance() == null) {
		   MazecIms.install(getApplicationContext());
	   }

	   int result = 0;
	   
	   final ConvertEngine converter = ConvertEngine.getConverterForPreference("ja_JP");
	   final MmjiWord[] curWords = converter.userWords();

       // The cap compares raw counts, including words that may already exist. For example, 1990
       // current words plus 20 imported gives 2010, so the method returns 1 and adds nothing,
       // while exactly 2000 is allowed.
       if (curWords.length + words.size() > 2000) {
    	   result = 1;
       } else if (converter.addUserWords(words) != true) {
    	   result = -1;
       }
	   
	   return result;
   }
    
    private boolean isConnected() {
		final ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo(); 

		// True only when an active network exists and reports itself connected.
		return (ni != null && ni.isConnected());
	}
    
    static public boolean isActivated() {    	
		final File activationFile = new File("/data/data/com.velrelor.mazectabproduct/.activation");
    	// Activation is judged only by the marker file's existence. The expiry timestamp written
    	// into it is not read here.
    	if( activationFile != null && activationFile.exists() ) return true;
    	return false;
    }
    
    private int activate() {
		// -9 is the default failure code. It stays in place for a null reply, a JSONException, an
		// unknown result, a hash mismatch or a failed file creation.
		int retval = -9;
			
		if (!isConnected()) {
			retval = -1;
		} else {
			try {
				final WifiManager wifiMng = (WifiManager)getSystemService(Context.WIFI_SERVICE);
				final WifiInfo wifiInfo = wifiMng.getConnectionInfo();
				// The MAC address serves as the device id and also as part of both MD5 check
				// values.
				final String macAddr = wifiInfo.getMacAddress();
				
				final JSONObject input = new JSONObject();
				input.put(InstallGuideActivity.KEY_DEVICEID, macAddr);
				input.put(InstallGuideActivity.KEY_PRODUCTID, "mmjl7nwmtri01");
				// The request hash is the MD5 of "mmj:", the MAC address, ":" and the product id
				// string. The reply must carry the MD5 of that same text with ":" plus the result
				// and ":" plus the days appended, for example ":0:30" for result 0 and 30 days.
				input.put(InstallGuideActivity.KEY_HASH,
						StringUtil.md5("mmj:" + macAddr + ":" +
								"mmjl7nwmtri01"));
				Log.d("Mazec", "request: " + input.toString());
		
				final String result = HttpUtil.postJson(MazecConfig.URI_ACTIVATION, input.toString(), SOCKET_TIMEOUT, CONNECT_TIMEOUT);
				if( result == null ) return -9;
				
				Log.d("Mazec", "post result: " + result);			
				final JSONObject output = new JSONObject(result);
				
				// optInt returns 0 for a missing field, so a reply without i_result reads as
				// success but still has to pass the hash check below.
				retval = output.optInt(InstallGuideActivity.KEY_RESULT);
				int days = output.optInt(InstallGuideActivity.KEY_DAYS);
				final String hash = output.optString(InstallGuideActivity.KEY_HASH);
	
				// Server error
				if(retval == -2) return -2;
				
				// Unknown result or hash mismatch
				if((retval != 0 && retval != 1) ||
						!StringUtil.md5("mmj:" + macAddr + ":" + "mmjl7nwmtri01" + ":" +
						Integer.toString(retval) + ":" + Integer.toString(days)).equals(hash)) { 	    														
					return -9;
				}
				
				final long now = System.currentTimeMillis();
				final Calendar cal = Calendar.getInstance();			
				cal.setTimeInMillis(now);
					
				// discard oclock
				if( days > 0 ) {
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					++days;
				}
				cal.add(Calendar.DAY_OF_MONTH, days);		
				Log.d("Mazec", "expire base: " + new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTimeInMillis()));

				// activation file exists?
				final File activationFile = new File("/data/data/com.velrelor.mazectabproduct/.activation");
				try {
					// An existing marker file is reused and only gets a new timestamp. If creation
					// throws, the method returns -9 before any timestamp is written.
					if (!activationFile.exists()) {
						activationFile.createNewFile();
					}
				} catch (final IOException e) {
					return -9;
				}
			
				// The computed expiry is stored as the file's last-modified time.
				activationFile.setLastModified(cal.getTimeInMillis());
			} catch (final JSONException e) {
				e.printStackTrace();
				retval = -9;
			} 
		}
		
		return retval;
    }
}
