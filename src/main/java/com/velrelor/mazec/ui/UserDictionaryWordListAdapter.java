/*
 * Adapts a list of MmjiWord entries into list rows, each showing an entry's candidate text and its
 * stroke text. getView reuses a recycled row when one is passed in and inflates the item layout
 * otherwise. It then fills the row's two text views from the item at that position.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrelor.mazec.RHelper;
import com.velrelor.mazec.converter.MmjiWord;

import java.util.List;

public class UserDictionaryWordListAdapter extends ArrayAdapter<MmjiWord> {
    private LayoutInflater mInflater;

    public UserDictionaryWordListAdapter(Context context, List<MmjiWord> objects) {
        // Resource id 0 is passed because getView builds every row itself and never relies on
        // ArrayAdapter's default row.
        super(context, 0, objects);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (null == convertView) {
            view = mInflater.inflate(RHelper.getResource("layout.user_dictionary_word_list_item"), null);
        } else {
            view = convertView;
        }

        MmjiWord word = getItem(position);

        // With a null item the row is returned as is, so a recycled row keeps whatever text it
        // showed before.
        if (word != null) {
            TextView tvWord = (TextView) view.findViewById(RHelper.getResource("id.user_dictionary_word"));
            TextView tvReading = (TextView) view.findViewById(RHelper.getResource("id.user_dictionary_reading"));

            tvWord.setText(word.candidate);
            tvReading.setText(word.stroke);
        }

        return view;
    }
}
