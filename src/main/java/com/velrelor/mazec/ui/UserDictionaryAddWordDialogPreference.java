/*
 * A dialog preference that adds a word and its reading to the user dictionary of the converter for
 * the default language. onBindDialogView wires the layout's own OK and Cancel buttons and caps
 * both text fields. OK calls addWord, which reports an empty word or reading, refuses the add once
 * 2000 user words exist, and otherwise stores the pair. The dialog closes only when a word was
 * stored. onDialogClosed also stores the field contents when the dialog closes with a positive
 * result. Every add opens a converter from ConvertEngine and closes it afterwards.
 */
package com.velrelor.mazec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrelor.mazec.MazecConfig;
import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.converter.ConvertEngine;
import com.velrelor.mazec.converter.MmjiWord;

public class UserDictionaryAddWordDialogPreference extends DialogPreference {
    /**
     * These three are set only in onBindDialogView, so they stay null until the dialog has been
     * shown once.
     */
    private Button mOkButton;
    private EditText mEditTextWord;
    private EditText mEditTextReading;

    public UserDictionaryAddWordDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(RHelper.getResource("layout.user_dictionary_add_word_dialog"));
    }

    public UserDictionaryAddWordDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(RHelper.getResource("layout.user_dictionary_add_word_dialog"));
    }

    @Override
    protected void onBindDialogView(View view) {
        // Dismissing only on success keeps the dialog open after an error alert so the user can
        // correct the input.
        mOkButton = (Button) view.findViewById(RHelper.getResource("id.dialog_button_ok"));
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addWord()) {
                    getDialog().dismiss();
                }
            }
        });

        Button cancelButton = (Button) view.findViewById(RHelper.getResource("id.dialog_button_cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        mEditTextWord = (EditText) view.findViewById(RHelper.getResource("id.edit_text_user_word"));
        // The length filter stops typing or pasting past 50 characters, in both fields.
        mEditTextWord.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        mEditTextReading = (EditText) view.findViewById(RHelper.getResource("id.edit_text_user_reading"));
        mEditTextReading.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
    }

    /**
     * Returns true only when the word reached the dictionary; callers use it to decide whether to
     * dismiss.
     */
    private boolean addWord() {
        boolean wordIsAdded = false;
        String inputWord = mEditTextWord.getText().toString();
        String inputReading = mEditTextReading.getText().toString();
        // -1 means no validation error. The word is checked first, so when both fields are empty
        // only the missing-word message appears.
        int msgId = -1;

        if (inputWord.length() == 0) {
            msgId = RHelper.getResource("string.msg_word_not_input");
        } else if (inputReading.length() == 0) {
            msgId = RHelper.getResource("string.msg_reading_not_input");
        }

        if (msgId != -1) {
            // The alert is built on the open dialog's context so it appears over it.
            AlertDialog alertDialog = new AlertDialog.Builder(getDialog().getContext())
                    .setMessage(msgId)
                    .setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null)
                    .create();
            alertDialog.show();
        } else {
            // ユーザ辞書登録上限チェック
            ConvertEngine converter = ConvertEngine.getConverterForPreference(MazecConfig.DEFAULT_LANG);
            // The limit counts the words already stored: with 1999 stored one more is accepted,
            // bringing the total to 2000, and the next attempt is refused.
            if ( converter.userWords().length >= 2000 ) {
                final Context context = getDialog().getContext();
                Resources res = context.getResources();
                // The limit is substituted into this string's format placeholder.
                String msg = res.getString(RHelper.getResource("string.msg_too_many_user_words"));

                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setMessage(String.format(msg, 2000))
                        .setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null)
                        .create();
                alertDialog.show();
                // The converter is closed on both branches, whether or not the word was added.
                converter.close();
            } else {
                converter.addUserWord(new MmjiWord(inputWord, inputReading));
                converter.close();
                wordIsAdded = true;
            }
        }

        return wordIsAdded;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Guards against a close before the dialog view was ever bound.
            if (mEditTextWord != null && mEditTextReading != null) {
                String inputWord = mEditTextWord.getText().toString();
                String inputReading = mEditTextReading.getText().toString();
                ConvertEngine converter = ConvertEngine.getConverterForPreference(MazecConfig.DEFAULT_LANG);
                converter.addUserWord(new MmjiWord(inputWord, inputReading));
                converter.close();
            }
        }
        super.onDialogClosed(positiveResult);
    }
}
