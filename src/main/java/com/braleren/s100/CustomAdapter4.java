/*
 * Feeds a list view with named points, each row showing a name, latitude and longitude from three
 * parallel arrays in array order, not reversed. One row is highlighted at a time, white text on
 * green, by its position in checkedItem, with -1 meaning none; the others show green text on
 * white. A tap calls click4 and highlights its row, a long tap calls longClick4 and shows that
 * row's set-location button, and a tap on that button hides it and calls setLocation4. The caller
 * passes the current highlight and long-tap state to the constructor so a rebuilt adapter keeps
 * them.
 */
package com.braleren.s100;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomAdapter4 extends BaseAdapter {

    public interface Callback {
        void click4(View v);
        void longClick4(View v);
        void setLocation4(View v);
    };

    Context context;
    String[] names;
    String[] latitudes;
    String[] longitudes;
    LayoutInflater inflter;
    private Callback mCallback;
    boolean bShowDeleteForward = false;
    /**
     * Row position of the highlighted point; the constructor turns null into -1, which matches no
     * row since positions start at 0.
     */
    Integer checkedItem = null;
    /**
     * When true, the next build of the highlighted row shows its set-location button once and then
     * clears this flag, so later rebuilds hide the button again.
     */
    boolean wasLongClicked;

    public CustomAdapter4(Context context, String[] namesArray, String[] latitudesArray, String[] longitudesArray, Callback cb, boolean bShow, Integer tmpCheckedItem, boolean wasClicked) {
        this.context = context;
        this.names = namesArray;
        this.latitudes = latitudesArray;
        this.longitudes = longitudesArray;
        if (tmpCheckedItem != null) {
            checkedItem = tmpCheckedItem;
        } else {
            checkedItem = -1;
        }
        inflter = (LayoutInflater.from(context));
        mCallback = cb;
        bShowDeleteForward = bShow;
        this.wasLongClicked = wasClicked;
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
        view = inflter.inflate(R.layout.style_listview3, null);
        LinearLayout linearlayout = (LinearLayout) view.findViewById(R.id.linearlayoutPoints);
        final TextView textName = (TextView) view.findViewById(R.id.textName);
        final TextView textLat = (TextView) view.findViewById(R.id.textLat);
        final TextView textLon = (TextView) view.findViewById(R.id.textLon);
        final Button btnSetLocation = (Button) view.findViewById(R.id.btnSetLocation);

        // toString is called on each entry, so every array slot for a shown row must be non-null.
        String Name = names[position].toString();
        String Lat = latitudes[position].toString();
        String Lon = longitudes[position].toString();

        textName.setText(Name);
        textLat.setText(Lat);
        textLon.setText(Lon);

        // Comparing the Integer with an int unboxes checkedItem, so this compares values, not
        // references.
        if (checkedItem==position){
            textName.setTextColor(context.getResources().getColor(R.color.colorWhite));
            textLat.setTextColor(context.getResources().getColor(R.color.colorWhite));
            textLon.setTextColor(context.getResources().getColor(R.color.colorWhite));
            textName.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
            textLat.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
            textLon.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
            if (wasLongClicked == true) {
                btnSetLocation.setVisibility(View.VISIBLE);
                wasLongClicked = false;
            } else {
                btnSetLocation.setVisibility(TextView.GONE);
            }
        }
        else {
            textName.setTextColor(context.getResources().getColor(R.color.colorGreen));
            textLat.setTextColor(context.getResources().getColor(R.color.colorGreen));
            textLon.setTextColor(context.getResources().getColor(R.color.colorGreen));
            textName.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
            textLat.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
            textLon.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
        }
          // Callback
        linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The id carries the position and the tag false marks a short tap, so click4 can
                // tell it from a long tap, which sets true. checkedItem is updated after the
                // callback, so during click4 getCheckedItem still returns the previous selection.
                // Only this row is recolored here; the previously highlighted row keeps its colors
                // until the list is rebuilt.
                v.setId( position); // position is the clicked position
                v.setTag(Boolean.valueOf(false));
                mCallback.click4( v );
                checkedItem = position;
                textName.setTextColor(context.getResources().getColor(R.color.colorWhite));
                textLat.setTextColor(context.getResources().getColor(R.color.colorWhite));
                textLon.setTextColor(context.getResources().getColor(R.color.colorWhite));
                textName.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
                textLat.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
                textLon.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));

            }
        });
        // A long tap leaves checkedItem and the highlight unchanged; it only shows this row's
        // button, whichever row is highlighted.
        linearlayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setId( position); // position is the clicked position
                v.setTag(Boolean.valueOf(true));
                btnSetLocation.setVisibility(View.VISIBLE);
                // tag is used here to store the isLongClick boolean
                mCallback.longClick4( v);
                return true;
            }
        });
        // Unlike the row listeners, this sets no id or tag on the view passed to setLocation4.
        btnSetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSetLocation.setVisibility(TextView.GONE);
                mCallback.setLocation4( v);
            }
        });


        return view;
    }

    /**
     * Returns the position last tapped or set, or -1 if the constructor got null and nothing has
     * been tapped or set since.
     */
    public Integer getCheckedItem() {
        return checkedItem;
    }

    /**
     * Replaces the highlighted position; the new highlight appears only when rows are built again.
     */
    public void setCheckedItems(Integer updatedCheckedItems) {
        checkedItem = updatedCheckedItems;
    }
}
