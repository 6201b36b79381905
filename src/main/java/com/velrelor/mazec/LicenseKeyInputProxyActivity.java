/*
 * Shows license status and license key entry dialogs from a hidden activity, so any caller with a
 * Context can raise them. showLicenseInfo first finishes a live instance that is not in key entry,
 * then starts this activity in a new task with the license object, status and caller flag as
 * extras. onCreate reads those extras and opens the info dialog, whose key button can lead to the
 * key entry dialog. The static mInstance and mIsInputtingLicenseKey values are shared across calls
 * to track the live instance and whether a key is being typed, and dismissing the entry dialog
 * finishes the activity.
 */
package com.velrelor.mazec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrelor.common.LicenseUtil;

import java.util.Date;

public class LicenseKeyInputProxyActivity extends Activity {
	private final String  LICENSE_PURCHASE_URI = "http://www.purchase.example/"; 
	/**
	 * Holds whichever dialog is currently showing, so onDestroy can dismiss it. Button handlers
	 * set it back to null when they close their dialog.
	 */
	AlertDialog mDialog = null;
    /**
     * Set to true when the key entry dialog appears and to false on its dismissal. While it is
     * true, showLicenseInfo leaves the running instance alone.
     */
    protected static boolean mIsInputtingLicenseKey = false;
    /**
     * Points to the most recently created instance and is cleared by showLicenseInfo or by
     * onDestroy of that same instance.
     */
    protected static LicenseKeyInputProxyActivity mInstance = null;
    
    /**
     * ライセンス情報の表示・ライセンスキー入力を行うユーティリティ・メソッドです.<br/>
     * このメソッドは全てのViewに関係なく実行することができます.<br/>
     * @param context 呼び出し元のコンテキスト
     * @param licenseUtil ライセンス・ユーティリティ
     * @param status ライセンス・ステータス
     * @param isCalledByPreference 環境設定から呼び出されたときtrue
     */
    public static void showLicenseInfo(final Context context, 
    							final LicenseUtil licenseUtil, 
    							final LicenseUtil.ExpirationStatus status,
    							final boolean isCalledByPreference) {
    	
    	// 入力中でない既存のインスタンスは終了する
		if (mInstance != null && !mIsInputtingLicenseKey) {
			mInstance.finish();
			mInstance = null;
		}
		
        // Errorの時は表示しない。Validの時は環境設定から呼び出された場合のみ表示
        if (	LicenseUtil.ExpirationStatus.Error != status
             && (	LicenseUtil.ExpirationStatus.Valid != status 
                 || isCalledByPreference)) {
            // Results of the check below: Error never opens, Valid opens only from preferences,
            // and NoRegistryKey, UpdateWarning, ExpiredWarning and Expired always open.
            final Intent intent = new Intent();
            intent.setClassName("com.velrelor.mazectabproduct", "com.velrelor.mazec.LicenseKeyInputProxyActivity");
            // NEW_TASK is required because the context need not be an activity. With SINGLE_TOP,
            // an instance already on top gets the intent through onNewIntent, which this class
            // does not override, so that intent is not shown.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Read back in onCreate with getSerializable, so the LicenseUtil is carried as a
            // Serializable extra.
            intent.putExtra("LicenseInfo", licenseUtil);
            intent.putExtra("IsCalledByPreference", isCalledByPreference);
            intent.putExtra("ExpirationStatus", status);
            context.startActivity(intent);
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Hides the activity's own window so that only its dialogs appear.
        this.setVisible(false);

        mInstance = this;
        
        LicenseUtil liense = null;
        // These defaults are used only when the intent carries no extras.
        LicenseUtil.ExpirationStatus expStat = LicenseUtil.ExpirationStatus.Error;
        boolean isCalledByPreference = false;

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
    	    liense = (LicenseUtil)extras.getSerializable("LicenseInfo");
    	    expStat = (LicenseUtil.ExpirationStatus)extras.getSerializable("ExpirationStatus");
    	    isCalledByPreference = extras.getBoolean("IsCalledByPreference", false);
        }

        // ダイアログ表示
        showLicenseInfoDialog(liense, expStat, isCalledByPreference);
        
    }
    
    /** ライセンス情報の表示.
     * 
     */
    protected void showLicenseInfoDialog(final LicenseUtil license,
    							  final LicenseUtil.ExpirationStatus status,
    							  final boolean isCalledByPreference) {
        // ライセンス・ダイアログの表示

    	final LayoutInflater inflater = getLayoutInflater();
    	final View inputView = inflater.inflate(RHelper.getResource("layout.license_info_dialog"), null);
    	
    	final TextView msg1 = (TextView) inputView.findViewById(RHelper.getResource("id.message1"));
    	final TextView msg2 = (TextView) inputView.findViewById(RHelper.getResource("id.message2"));
    	final TextView msg3 = (TextView) inputView.findViewById(RHelper.getResource("id.message3"));

        // message1 holds the headline, message2 the registration or expiry line, and message3 the
        // purchase advice. Valid and Error have no case here, so the views are left as inflated.
        switch(status) {
        case NoRegistryKey:
       		msg1.setVisibility(View.GONE);
       		if(!isCalledByPreference) {
       			msg2.setVisibility(View.GONE);
   			} else {
   				msg2.setText(RHelper.getResource("string.dialog_msg_input_licensekey_not_registered"));
   			}
       		msg3.setText(RHelper.getResource("string.dialog_msg_input_licensekey_purchase_new"));
    		break;
        case UpdateWarning:
        	msg1.setText(RHelper.getResource("string.dialog_msg_input_licensekey_expiring"));
       		msg3.setText(RHelper.getResource("string.dialog_msg_input_licensekey_purchase_extend"));
       		break;      	
       	case ExpiredWarning:
       		msg1.setText(RHelper.getResource("string.dialog_msg_input_licensekey_expiring"));
       		msg3.setText(RHelper.getResource("string.dialog_msg_input_licensekey_purchase_extend_and_inputkey"));
       		break;
       	case Expired:
       		msg1.setText(RHelper.getResource("string.dialog_msg_input_licensekey_expired"));
       		msg3.setText(RHelper.getResource("string.dialog_msg_input_licensekey_purchase_extend_and_inputkey"));
       		break;
       	}

        // For every status except NoRegistryKey, message2 shows either the infinite-license text
        // or the expiration date minus one day. For example, a stored date of the 31st is
        // displayed as the 30th.
        if (status != LicenseUtil.ExpirationStatus.NoRegistryKey) {
	        Date date = license.getExpirationDate(this);
	        
	        if (date.equals(LicenseUtil.INFINIT_DATE)) {
	        	msg2.setText(getString(RHelper.getResource("string.dialog_msg_input_licensekey_inifinite")));
	        } else {
		        date = LicenseUtil.addDays(date, -1);
		        msg2.setText(DateFormat.format(getString(RHelper.getResource("string.dialog_msg_input_licensekey_expiration_date")), date));
	        }
        }
       	
        // When opened from preferences with a status other than the three warning or expired ones,
        // only message2 stays visible, which hides the purchase text set earlier for
        // NoRegistryKey.
        if(isCalledByPreference &&
        		status != LicenseUtil.ExpirationStatus.UpdateWarning && 
        		status != LicenseUtil.ExpirationStatus.ExpiredWarning &&
        		status != LicenseUtil.ExpirationStatus.Expired) {
       		msg1.setVisibility(View.GONE);
       		msg3.setVisibility(View.GONE);
       	}
       	
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
    	.setTitle(RHelper.getResource(isCalledByPreference ? "string.lisence_title_license_info" : "string.lisence_title_license_notice"))
    	.setView(inputView)
    	.setCancelable(false);
        
        // The key entry button appears only when the license allows activation, while Close is
        // always present. Because the dialog cannot be cancelled, the back key cannot dismiss it.
        if(license.canActivate(this)){
        	builder.setPositiveButton(RHelper.getResource("string.dialog_button_input_licensekey"), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(final DialogInterface dialog,
                        final int whichButton) {
    				// The activity stays open after this, because the key entry dialog is shown
    				// from it next.
    				mDialog = null;
    				showLicenseInputDialog(license);
    			}
    		});
        } 
        
       	builder.setNegativeButton(RHelper.getResource("string.dialog_button_close"), new DialogInterface.OnClickListener() {
       		@Override
       		public void onClick(final DialogInterface dialog,
       				final int whichButton) {
       			closeMazecIfNeeded(status);
       			mDialog = null;
       			finish();
       		}
        });
       	
       	mDialog = builder.create();
       	mDialog.show();
    }
    
    /** Mazecを一定の条件下で閉じる.
     * 
     * @param status ライセンス・ステータス
     */
    protected void closeMazecIfNeeded(final LicenseUtil.ExpirationStatus status) {
    	    	
    	// The Handler is bound to the calling thread's looper. After 200 ms, a running MazecIms is
    	// hidden for every status except UpdateWarning and ExpiredWarning.
    	final Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final MazecIms mIms = MazecIms.getInstance();
				if (mIms != null) {
					// 期限切れ警告の場合は閉じない
					if(LicenseUtil.ExpirationStatus.UpdateWarning != status
					&& LicenseUtil.ExpirationStatus.ExpiredWarning != status) {
						MazecIms.getInstance().requestHideSelf(0);
					}
				}
			}
		}, 200);
    }
    
    /** ライセンス・キーの入力を行う.
     * 
     */
    protected void showLicenseInputDialog(final LicenseUtil license) {
        
    	final LayoutInflater inflater = getLayoutInflater();
    	final View inputView = inflater.inflate(RHelper.getResource("layout.licensekey_input_dialog"), null);

         // ライセンス・ダイアログの表示
         final AlertDialog dlg = new AlertDialog.Builder(this)
 	        .setTitle(RHelper.getResource("string.lisence_title_input_licensekey"))
	        .setView(inputView)
	        .setCancelable(false)	        
	        .setPositiveButton(RHelper.getResource("string.dialog_button_ok"), null)
	        .setNegativeButton(RHelper.getResource("string.dialog_button_cancel"), null)
	        .create();
         
	 	dlg.show();
			
	 	mDialog = dlg;    
	    // Set only after the dialog is visible, so showLicenseInfo stops finishing this instance
	    // while the key is being typed.
	    mIsInputtingLicenseKey = true;
	 
        final Button buttonOK = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	final EditText edLicenseKeySeg1 = (EditText) inputView.findViewById(RHelper.getResource("id.licensekey_seg1"));
            	final EditText edLicenseKeySeg2 = (EditText) inputView.findViewById(RHelper.getResource("id.licensekey_seg2"));
            	final EditText edLicenseKeySeg3 = (EditText) inputView.findViewById(RHelper.getResource("id.licensekey_seg3"));
            	final EditText edLicenseKeySeg4 = (EditText) inputView.findViewById(RHelper.getResource("id.licensekey_seg4"));
            	final EditText edLicenseKeySeg5 = (EditText) inputView.findViewById(RHelper.getResource("id.licensekey_seg5"));
            	final String s1 = edLicenseKeySeg1.getText().toString();
            	final String s2 = edLicenseKeySeg2.getText().toString();
            	final String s3 = edLicenseKeySeg3.getText().toString();
            	final String s4 = edLicenseKeySeg4.getText().toString();
            	final String s5 = edLicenseKeySeg5.getText().toString();
            	// Joins the five fields with hyphens and upper-cases the result, for example
            	// "ab12" and "cd34" give "AB12-CD34-...". Empty fields still produce hyphens, so
            	// five empty fields give "----".
            	String licenseKey = s1 + "-" + s2 + "-" + s3 + "-" + s4 + "-" + s5;   
            	licenseKey = licenseKey.toUpperCase();	// 大文字に

            	if(license.activate(LicenseKeyInputProxyActivity.this, licenseKey, new LicenseUtil.ActivateCallback() {
					@Override
					public void onResult(final boolean result) {
						// The dialog closes only when the callback reports success. A false result
						// leaves it open so the user can try again.
						if(result) {
							mDialog = null;
							dlg.dismiss();
						}
					}
				})) {
            	}
            }
        });
        
        final Button buttonCancel = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	// Cancel hides a running MazecIms regardless of license status, then dismisses the
            	// dialog, which triggers the dismiss listener below.
            	final MazecIms mIms = MazecIms.getInstance();
				if (mIms != null) {
					MazecIms.getInstance().requestHideSelf(0);			
				}
				mDialog = null;
            	dlg.dismiss();
            }
        });
     
        // Runs on every dismissal of the entry dialog, whether from a successful key, Cancel or
        // onDestroy, so the flag is reset and the activity ends in each case.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	
			@Override
			public void onDismiss(final DialogInterface dialog) {
				// Dismissで終了
				mIsInputtingLicenseKey = false;
		        finish();
			}
		});
        
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
   		// Dismisses any dialog still showing so that it does not outlive the activity.
   		if( mDialog != null ) {
   			mDialog.dismiss();
   			mDialog = null;
   		}
   		
		// Clears the static reference only when it still points here, because a newer instance may
		// already have replaced it.
		if (this == mInstance) {
			mInstance = null;
		}
    }
}
