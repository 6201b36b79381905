/*
 * Shows the user dictionary's words in a list and lets the user edit or delete one through a
 * dialog. onCreate opens a converter and loads the words into mWordList, which the adapter
 * displays. onPause closes the converter and onResume reopens it. Each change made in the dialog
 * goes through the converter and is followed by updateWordList, which refills the same list in
 * place so the adapter picks up the new contents.
 */
package com.velrelor.mazec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.MmjiWord;
import com.velrelor.mazec.ui.UserDictionaryWordListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class UserDictionaryActivity extends Activity {

	/**
	 * The adapter is built on mWordList itself, so updateWordList must clear and refill this
	 * instance rather than assign a new list, or the adapter would keep showing stale data.
	 */
	UserDictionaryWordListAdapter mAdapter;
	ConvertEngine mConverter = null;
	ArrayList<MmjiWord> mWordList = new ArrayList<MmjiWord>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ensures a MazecIms instance exists before the layout and the dictionary are set up.
        if (MazecIms.getInstance() == null) {
            MazecIms.install(getApplicationContext());
        }
        setContentView(RHelper.getResource("layout.user_dictionary_word_list"));

        ListView list = (ListView)findViewById(RHelper.getResource("id.user_dictionary_word_list"));
        
        // Uses the settings-screen factory, which passes true as the engine's second constructor
        // argument.
        mConverter = ConvertEngine.getConverterForPreference(MazecConfig.DEFAULT_LANG);
        mAdapter = new UserDictionaryWordListAdapter(this, mWordList);
        list.setAdapter(mAdapter);
        
        // Tapping a row opens the edit dialog for the MmjiWord at that position.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        		ListView listView = (ListView)parent;
        		MmjiWord w = (MmjiWord)listView.getItemAtPosition(pos);
        		AlertDialog dlg = createEditWordDialog(UserDictionaryActivity.this, w);
        		dlg.show();
        	}
        });
        
        // Fills the list once at creation, using the converter opened just above.
        updateWordList();
    }
	
	@Override
	protected void onPause() {
		// Releases the dictionary while the screen is in the background. onResume reopens it only
		// when it is null, so the first onResume after onCreate keeps the converter created there.
		if (mConverter != null) {
			mConverter.close();
			mConverter = null;
		}
		super.onPause();
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
		if (mConverter == null) {
			mConverter = ConvertEngine.getConverterForPreference(MazecConfig.DEFAULT_LANG);
		}
    }

	/**
	 * Inflates the edit layout and prefills the fields with the word's candidate and stroke. Each
	 * button is wired only if the layout contains it, so a layout without a button simply lacks
	 * that action. The dialog is returned unshown.
	 */
	private AlertDialog createEditWordDialog(Context ctx, final MmjiWord w) {
		
		final View dlgView = LayoutInflater.from(ctx).inflate(RHelper.getResource("layout.user_dictionary_edit_word_dialog"), null);
		final AlertDialog dlg = new AlertDialog.Builder(ctx).setView(dlgView).setTitle(RHelper.getResource("string.dialog_title_edit_user_dictionary_word")).create();
		
		final EditText etWord = ((EditText)dlgView.findViewById(RHelper.getResource("id.edit_text_user_word")));
		// Both the word and the reading fields are capped at 50 characters by input filters.
		etWord.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(50)
		});
		etWord.setText(w.candidate);
		final EditText etReading = ((EditText)dlgView.findViewById(RHelper.getResource("id.edit_text_user_reading")));
		etReading.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(50)
		});
		etReading.setText(w.stroke);
		
      	// [Update]ボタン
		Button btnUpdate  = (Button)dlgView.findViewById(RHelper.getResource("id.dialog_button_update"));
		if (btnUpdate != null) {
			btnUpdate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					String word = etWord.getText().toString();
					String reading = etReading.getText().toString();
					
					// -1 marks "no error". The word is checked before the reading, so when both
					// are empty only the missing-word message appears.
					int msgId = -1;
					if (word.length() == 0) {
						msgId = RHelper.getResource("string.msg_word_not_input");
					} else if (reading.length() == 0) {
						msgId = RHelper.getResource("string.msg_reading_not_input");
					}
					if (msgId != -1) {
						AlertDialog alertDialog = new AlertDialog.Builder(dlg.getContext())
			            .setMessage(msgId)
			            .setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null)
			            .create();
				
						alertDialog.show();
						return;
					}
					
					// An update is a remove of the old entry followed by an add of the new pair.
					// Removing first means the edited entry replaces the original instead of
					// sitting beside it.
					mConverter.removeUserWord(w);
					mConverter.addUserWord(new MmjiWord(word, reading));
					updateWordList();
					// Closes the editor only after a successful save. On a validation error the
					// method returns early, so the editor stays open with the user's text intact.
					dlg.dismiss();
				}
			});
		}
		
      	// [Delete]ボタン
		Button btnDelete  = (Button)dlgView.findViewById(RHelper.getResource("id.dialog_button_delete"));
		if (btnDelete != null) {
			btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Deletion asks for confirmation first. OK removes the word, refreshes the
					// list and closes both the confirmation and the edit dialog.
					AlertDialog alertDialog = new AlertDialog.Builder(dlg.getContext())
		            .setMessage(RHelper.getResource("string.msg_confirm_delete_user_dictionary_word"))
		            .setPositiveButton(RHelper.getResource("string.dialog_button_ok"),
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	 mConverter.removeUserWord(w);
		                	 updateWordList();
		                     dialog.dismiss();
		                	 dlg.dismiss();
		                }
		            })
		            .setNegativeButton(RHelper.getResource("string.dialog_button_cancel"),
		                    new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                            // Cancel closes only the confirmation, leaving the edit dialog
		                            // open.
		                            dialog.cancel();
		                        }
		                    })
		            .create();
				
					alertDialog.show();
				}
			});
		}

      	// [Cancel]ボタン
		Button btnCancel  = (Button)dlgView.findViewById(RHelper.getResource("id.dialog_button_cancel"));
		if (btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Discards any edits without touching the dictionary.
					dlg.cancel();
				}
			});
		}
		
		return dlg;
	}

	/**
	 * Reloads from userWords(), which returns entries sorted by stroke and never null, then tells
	 * the adapter the data changed.
	 */
	private void updateWordList() {
		mWordList.clear();
		mWordList.addAll(Arrays.asList(mConverter.userWords()));
		mAdapter.notifyDataSetChanged();
	}

}
