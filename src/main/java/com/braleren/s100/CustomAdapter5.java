package com.braleren.s100;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * File list shown in reverse array order using style_listview4. Each row's delete and forward
 * buttons are visible only if bShowDeleteForward was true when that row was drawn.
 */
public class CustomAdapter5 extends BaseAdapter {

    public interface Callback {
        void onDeleteFile(View v);
        void onForwardFile(View v);
        void longClick(View v);
        void click(View v);
    };

    Context context;
    String[] names;
    String[] sizes;
    LayoutInflater inflter;
    private Callback mCallback;
    boolean bShowDeleteForward = false;


    /**
     * sizesArray must be at least as long as namesArray.
     */
    public CustomAdapter5(Context context, String[] namesArray, String[] sizesArray, Callback cb, boolean bShow) {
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
        final int fileindexToShow = names.length - 1 - position;
        view = inflter.inflate(R.layout.style_listview4, null);
        LinearLayout linearlayout = (LinearLayout) view.findViewById(R.id.linearlayoutPoiFiles);
        TextView textViewFilename = (TextView) view.findViewById(R.id.textViewFilename);
        TextView textViewSize = (TextView) view.findViewById(R.id.textViewPoiNumber);
        Button btnDelete = (Button)view.findViewById(R.id.btnDelete);
        Button btnForward = (Button)view.findViewById(R.id.btnForward);

        textViewFilename.setText(names[fileindexToShow]);
        textViewSize.setText(sizes[fileindexToShow]);

        if( bShowDeleteForward == true ) {
            btnDelete.setVisibility(View.VISIBLE);
            btnForward.setVisibility(View.VISIBLE);
        }
        else {
            btnDelete.setVisibility(View.GONE);
            btnForward.setVisibility(View.GONE);
        }

        // The tag rebuilds the file name from the bare entry name, e.g. entry "abc" becomes
        // "S100_abc.txt".
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tag is used here to store the filename;
                v.setTag( "S100_"+names[names.length - 1 - position]+".txt");
                mCallback.onDeleteFile( v );
            }
        });
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tag is used here to store the filename;
                v.setTag( "S100_"+names[names.length - 1 - position]+".txt");
                mCallback.onForwardFile( v );
            }
        });
        // A short tap reports through click and a long one through longClick, with the view id
        // set to the array index.
        linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // id is used here to store the filename index (which is not
                // identical with position because filenames array is revers ordered);
                v.setId( names.length - 1 - position); // position is the clicked position
                mCallback.click(v);
            }
        });
        linearlayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // id is used here to store the filename index (which is not
                // identical with position because filenames array is revers ordered);
                v.setId( names.length - 1 - position); // position is the clicked position
                mCallback.longClick(v);
                // Only rows drawn by a later getView show the buttons. The row just pressed keeps
                // its current buttons.
                bShowDeleteForward = true;
                return true;
            }
        });

        return view;
    }
}
