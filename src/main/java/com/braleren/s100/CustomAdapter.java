/*
 * Feeds a list view with one checkable row per file, built from four parallel string arrays
 * (names, types, remarks, sizes) and shown in reverse array order, so the last array entry is the
 * first row. Selection is kept in checkedItems as array indices rather than row positions. getView
 * marks a row from that list when it builds it, and a tap on the name, type, remark or size view
 * toggles the mark and adds or removes the index. Callers read the live list through
 * getCheckedItems and replace it through setCheckedItems.
 */
package com.braleren.s100;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapter extends BaseAdapter {
    Context context;
    String[] names;
    String[] remarks;
    String[] sizes;
    String[] types;
    LayoutInflater inflter;
    /**
     * Array indices of checked rows; the constructor copies the given list, or starts empty on
     * null, so taps never change the caller's list.
     */
    List<Integer> checkedItems;
    String value;


    public CustomAdapter(Context context, String[] namesArray, String[] remarksArray, String[] typesArray, String[] sizesArray, List<Integer> tmpCheckedItems) {
        this.context = context;
        this.names = namesArray;
        this.remarks = remarksArray;
        this.types = typesArray;
        this.sizes = sizesArray;
        inflter = (LayoutInflater.from(context));
        if (tmpCheckedItems != null) {
            checkedItems = new ArrayList<>(tmpCheckedItems);
        } else {
            checkedItems = new ArrayList<>();
        }
    }

    // Method to update checked items
    public void setCheckedItems(List<Integer> updatedCheckedItems) {
        // Copies the argument, so later taps leave the caller's list alone; the argument must not
        // be null, since the ArrayList copy constructor throws on null.
        checkedItems = new ArrayList<>(updatedCheckedItems);
    }
    @Override
    public int getCount() {
        // Row count comes from names alone; types, remarks and sizes must be at least as long, or
        // getView fails with an index error.
        return names.length;
    }

    /**
     * No item objects or stable ids are supplied; rows are identified only through the index
     * computed in getView.
     */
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
        // Maps row position to array index in reverse: with five names, row 0 shows index 4 and
        // row 4 shows index 0.
        final int fileindexToShow = names.length - 1 - i;
        // A new row is inflated on every call and the recycled view is ignored, so listeners and
        // check state are always rebuilt from checkedItems.
        view = inflter.inflate(R.layout.style_listview, null);
        final CheckedTextView simpleCheckedTextView = (CheckedTextView) view.findViewById(R.id.textViewFilename);

        simpleCheckedTextView.setText(names[fileindexToShow]);

        TextView textViewType = (TextView) view.findViewById(R.id.textViewType);
        textViewType.setText(types[fileindexToShow]);

        TextView textViewRemark = (TextView) view.findViewById(R.id.textViewRemark);
        textViewRemark.setText(remarks[fileindexToShow]);

        LinearLayout linearInformation = (LinearLayout) view.findViewById(R.id.linearlayoutInformation);
        // The size text is taken as the third child of linearlayoutInformation, so this depends on
        // the child order in style_listview.
        TextView textViewSize = (TextView) linearInformation.getChildAt(2);
        textViewSize.setText(sizes[fileindexToShow]);

        // Restores the mark from checkedItems because the row is rebuilt on each scroll or
        // refresh; drawable 0 clears the check mark image.
        if (checkedItems.contains(fileindexToShow)) {
            simpleCheckedTextView.setCheckMarkDrawable(R.drawable.checked);
            simpleCheckedTextView.setChecked(true);

        }else{
            simpleCheckedTextView.setCheckMarkDrawable(0);
            simpleCheckedTextView.setChecked(false);
        }
        // Toggles by the view's current checked state, keeping it and checkedItems in step; the
        // type, remark and size listeners below repeat the same toggle so a tap on any of those
        // views works.
        simpleCheckedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(simpleCheckedTextView.isChecked()){
                    value = "un-Checked";
                    simpleCheckedTextView.setCheckMarkDrawable(0);
                    simpleCheckedTextView.setChecked(false);
                    // The Integer cast selects remove(Object), which deletes the index value;
                    // remove(int) would instead delete by position in the list.
                    checkedItems.remove((Integer) fileindexToShow); // Remove item from list
                } else {
                    value = "Checked";
                    simpleCheckedTextView.setCheckMarkDrawable(R.drawable.checked);
                    simpleCheckedTextView.setChecked(true);
                    checkedItems.add(fileindexToShow); // Add item to list
                }
                System.out.println( checkedItems.toString());
            }
        });

        textViewType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(simpleCheckedTextView.isChecked()){
                    value = "un-Checked";
                    simpleCheckedTextView.setCheckMarkDrawable(0);
                    simpleCheckedTextView.setChecked(false);
                    checkedItems.remove((Integer) fileindexToShow); // Remove item from list
                } else {
                    value = "Checked";
                    simpleCheckedTextView.setCheckMarkDrawable(R.drawable.checked);
                    simpleCheckedTextView.setChecked(true);
                    checkedItems.add(fileindexToShow); // Add item to list
                }
                System.out.println( checkedItems.toString());
            }
        });

        textViewRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(simpleCheckedTextView.isChecked()){
                    value = "un-Checked";
                    simpleCheckedTextView.setCheckMarkDrawable(0);
                    simpleCheckedTextView.setChecked(false);
                    checkedItems.remove((Integer) fileindexToShow); // Remove item from list
                } else {
                    value = "Checked";
                    simpleCheckedTextView.setCheckMarkDrawable(R.drawable.checked);
                    simpleCheckedTextView.setChecked(true);
                    checkedItems.add(fileindexToShow); // Add item to list
                }
                System.out.println( checkedItems.toString());
            }
        });

        textViewSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(simpleCheckedTextView.isChecked()){
                    value = "un-Checked";
                    simpleCheckedTextView.setCheckMarkDrawable(0);
                    simpleCheckedTextView.setChecked(false);
                    checkedItems.remove((Integer) fileindexToShow); // Remove item from list
                } else {
                    value = "Checked";
                    simpleCheckedTextView.setCheckMarkDrawable(R.drawable.checked);
                    simpleCheckedTextView.setChecked(true);
                    checkedItems.add(fileindexToShow); // Add item to list
                }
                System.out.println( checkedItems.toString());
            }
        });
        return view;
    }

    /**
     * Returns the live list, not a copy, so later taps show up in it.
     */
    public List<Integer> getCheckedItems() {
        return checkedItems;
    }

}
