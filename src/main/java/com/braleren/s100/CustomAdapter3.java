/*
 * Feeds a list view with file rows from parallel name and size arrays, shown in reverse order, and
 * hands the chosen name to a Callback. Both a tap and a long tap on a row store the raw name, with
 * no prefix or extension added, in the row's tag and call click3. The host therefore cannot tell
 * the two gestures apart from the call alone.
 */
package com.braleren.s100;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomAdapter3 extends BaseAdapter {

    public interface Callback {
        void click3(View v);
    }

    Context context;
    String[] names;
    String[] sizes;
    LayoutInflater inflter;
    private Callback mCallback;
    boolean bShowDeleteForward = false;


    public CustomAdapter3(Context context, String[] namesArray, String[] sizesArray, Callback cb, boolean bShow) {
        this.context = context;
        this.names = namesArray;
        this.sizes = sizesArray;
        inflter = (LayoutInflater.from(context));
        mCallback = cb;
        bShowDeleteForward = bShow;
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // With two names, row 0 shows index 1; the listeners below recompute the same index from
        // position.
        final int fileindexToShow = names.length - 1 - position;
        // Uses the style_listview2 layout, but its delete and forward buttons are not looked up or
        // wired here.
        view = inflter.inflate(R.layout.style_listview2, null);
        LinearLayout linearlayout = (LinearLayout) view.findViewById(R.id.linearlayoutPoiFiles);
        TextView textViewFilename = (TextView) view.findViewById(R.id.textViewFilename);
        TextView textViewSize = (TextView) view.findViewById(R.id.textViewPoiNumber);

        textViewFilename.setText(names[fileindexToShow]);
        textViewSize.setText(sizes[fileindexToShow]);

        linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tag is used here to store the filename
                v.setTag( names[names.length - 1 - position]);
                mCallback.click3( v );
            }
        });
        // Returning true consumes the long tap, so the tap listener does not also call click3 for
        // the same gesture.
        linearlayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // tag is used here to store the filename
                v.setTag( names[names.length - 1 - position]);
                mCallback.click3( v);
                bShowDeleteForward = true;
                return true;
            }
        });


        return view;
    }
}
