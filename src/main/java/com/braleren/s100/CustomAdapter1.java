/*
 * Feeds a list view with plain name rows from one string array, shown in reverse order so the last
 * name is the first row. The adapter never alters its checkedItems list. That list stays null
 * until setCheckedItems is called, so getCheckedItems returns null before then.
 */
package com.braleren.s100;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapter1 extends BaseAdapter {
    Context context;
    String[] names;
    LayoutInflater inflter;
    List<Integer> checkedItems;
    String value;


    public CustomAdapter1(Context context, String[] namesArray) {
        this.context = context;
        this.names = namesArray;
        inflter = (LayoutInflater.from(context));
    }

    // Method to update checked items
    public void setCheckedItems(List<Integer> updatedCheckedItems) {
        checkedItems = new ArrayList<>(updatedCheckedItems);
    }
    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // With three names, row 0 shows index 2 and row 2 shows index 0; each call inflates a
        // fresh row and ignores the recycled view.
        final int fileindexToShow = names.length - 1 - i;
        view = inflter.inflate(R.layout.style_listview1, null);
        CheckedTextView simpleCheckedTextView = (CheckedTextView) view.findViewById(R.id.textViewFilename);

        simpleCheckedTextView.setText(names[fileindexToShow]);


        return view;
    }

    public List<Integer> getCheckedItems() {
        return checkedItems;
    }

}
