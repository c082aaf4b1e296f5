/*
 * Builds and shows a centered progress dialog that shows a percentage as three digit images, a
 * text label and one of eleven busy-animation frames. createDialog has to run first: it makes the
 * dialog, inflates the layout, shows it and stores the instance and its views in static fields.
 * setProgress then draws into those static views, so it always updates the views of the most
 * recently created dialog, whichever instance it is called on. setProgress ignores a value equal
 * to the previous one and redraws only for multiples of 3 and for 100.
 */
package com.braleren.s100;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomProgressDialogNew extends Dialog
{
    /**
     * Shared across all instances and replaced on every createDialog call; onWindowFocusChanged,
     * setTitile and setMessage read it.
     */
    private static CustomProgressDialogNew customProgressDialog = null;
    private Context context = null;

    /**
     * Static so the static createDialog can fill them; they hold the views of the latest dialog
     * created.
     */
    static ImageView loadingImageView, imageProgress2, imageProgress1, imageProgress0;
    static TextView textProgress;
    /**
     * Last value passed to setProgress; starting at 0 means a first call with 0 returns at once
     * and leaves the layout's initial images.
     */
    Integer previousProgress = 0;

    public CustomProgressDialogNew( Context context )
    {
        super( context );
        this.context = context;
    }

    public CustomProgressDialogNew( Context context, int theme )
    {
        super( context, theme );
    }

    /**
     * The layout must be set before findViewById can find the digit and frame views. If
     * setProgress runs before this, the static views are null and the resulting exception is
     * caught inside setProgress, so nothing is drawn.
     */
    public static CustomProgressDialogNew createDialog( Context context )
    {
        customProgressDialog = new CustomProgressDialogNew( context, R.style.CustomProgressDialog );
        customProgressDialog.setContentView( R.layout.customprogressdialog_with_progress );
        // Changing the window's attribute object centers the dialog on screen.
        customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // Touching outside does not dismiss the dialog, but the back key is left at the Dialog
        // default.
        customProgressDialog.setCanceledOnTouchOutside( false );
        customProgressDialog.show();

        loadingImageView = customProgressDialog.findViewById( R.id.loadingImageView );
        imageProgress2 = customProgressDialog.findViewById( R.id.imageProgress2 );
        imageProgress1 = customProgressDialog.findViewById( R.id.imageProgress1 );
        imageProgress0 = customProgressDialog.findViewById( R.id.imageProgress0 );
        textProgress = customProgressDialog.findViewById( R.id.textProgress );

        return customProgressDialog;
    }

    /**
     * Splits progress into hundreds, tens and ones digits for three images and maps it to a busy
     * frame. For 45: ones 5, tens 4, hund 0, and 4.5 rounds up to frame 5, giving blank, 4, 5. For
     * 100: ones 0, tens (10 % 10) 0, hund 1, frame 10, giving 1, 0, 0.
     */
    public void setProgress(int progress) {
        Integer ones = 0;
        int    busyFrame = 0; float progressRounded = 0, progressTenths = 0;

        // previousProgress is an Integer, but comparing it with an int unboxes it, so this
        // compares by value.
        if(previousProgress == progress)
            return;

        progressTenths = (float)progress / 10;
        // Rounding up moves any value past a multiple of ten to the next frame: 1 to 10 give frame
        // 1, 11 to 20 give frame 2, and only 0 gives frame 0.
        progressRounded = (float)Math.ceil(progressTenths);
        System.out.println(" progress = " + progress + ", progress rounded = " + progressRounded);
        busyFrame = (int)progressRounded;
        // A negative progress gives a negative remainder here, and no digit case matches it.
        ones = progress % 10;
        Integer tens = (progress / 10) % 10;
        // Only exactly 100 gets a hundreds digit, so the digit images cover 0 to 100.
        Integer hund = progress == 100 ? 1 : 0;
        // Set before the every-third-step filter, so a skipped value still counts as the previous
        // one and a repeat of it stays skipped.
        previousProgress = progress;

        try {
            // only every third step is drawn, but the final value always is
            if (progress % 3 == 0 || progress == 100) {
                // imageProgress0 is the rightmost (ones) digit.
                switch (ones) {
                    case 0:
                        imageProgress0.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_0, getContext().getTheme()));
                        break;
                    case 1:
                        imageProgress0.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_1, getContext().getTheme()));
                        break;
                    case 2:
                        imageProgress0.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_2, getContext().getTheme()));
                        break;
                    case 3:
                        imageProgress0.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_3, getContext().getTheme()));
                        break;
                    case 4:
                        imageProgress0.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_4, getContext().getTheme()));
                        break;
                    case 5:
                        imageProgress0.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_5, getContext().getTheme()));
                        break;
                    case 6:
                        imageProgress0.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_6, getContext().getTheme()));
                        break;
                    case 7:
                        imageProgress0.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_7, getContext().getTheme()));
                        break;
                    case 8:
                        imageProgress0.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_8, getContext().getTheme()));
                        break;
                    case 9:
                        imageProgress0.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_9, getContext().getTheme()));
                        break;
                }

                // imageProgress1 is the middle (tens) digit.
                switch (tens) {
                    case 0:
                        // blank below 10, but 100 shows its 0
                        imageProgress1.setBackground(getContext().getResources().
                                getDrawable(hund == 1 ? R.drawable.number_0 : R.drawable.number_blank, getContext().getTheme()));
                        break;
                    case 1:
                        imageProgress1.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_1, getContext().getTheme()));
                        break;
                    case 2:
                        imageProgress1.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_2, getContext().getTheme()));
                        break;
                    case 3:
                        imageProgress1.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_3, getContext().getTheme()));
                        break;
                    case 4:
                        imageProgress1.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_4, getContext().getTheme()));
                        break;
                    case 5:
                        imageProgress1.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_5, getContext().getTheme()));
                        break;
                    case 6:
                        imageProgress1.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_6, getContext().getTheme()));
                        break;
                    case 7:
                        imageProgress1.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_7, getContext().getTheme()));
                        break;
                    case 8:
                        imageProgress1.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_8, getContext().getTheme()));
                        break;
                    case 9:
                        imageProgress1.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_9, getContext().getTheme()));
                        break;
                }

                // imageProgress2 is the leftmost (hundreds) digit and shows 1 only at 100.
                switch (hund) {
                    case 0:
                        imageProgress2.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_blank, getContext().getTheme()));
                        break;
                    case 1:
                        imageProgress2.setBackground(getContext().getResources().
                                getDrawable(R.drawable.number_1, getContext().getTheme()));
                        break;
                }

                // busyFrame is 0 to 10 for inputs up to 100. Above that no case matches, and the current
                // frame is kept.
                switch (busyFrame) {
                    case 0:
                        loadingImageView.setBackground(getContext().getResources().
                                getDrawable(R.drawable.new_new_busy00, getContext().getTheme()));
                        break;
                    case 1:
                        loadingImageView.setBackground(getContext().getResources().
                                getDrawable(R.drawable.new_new_busy01, getContext().getTheme()));
                        break;
                    case 2:
                        loadingImageView.setBackground(getContext().getResources().
                                getDrawable(R.drawable.new_new_busy02, getContext().getTheme()));
                        break;
                    case 3:
                        loadingImageView.setBackground(getContext().getResources().
                                getDrawable(R.drawable.new_new_busy03, getContext().getTheme()));
                        break;
                    case 4:
                        loadingImageView.setBackground(getContext().getResources().
                                getDrawable(R.drawable.new_new_busy04, getContext().getTheme()));
                        break;
                    case 5:
                        loadingImageView.setBackground(getContext().getResources().
                                getDrawable(R.drawable.new_new_busy05, getContext().getTheme()));
                        break;
                    case 6:
                        loadingImageView.setBackground(getContext().getResources().
                                getDrawable(R.drawable.new_new_busy06, getContext().getTheme()));
                        break;
                    case 7:
                        loadingImageView.setBackground(getContext().getResources().
                                getDrawable(R.drawable.new_new_busy07, getContext().getTheme()));
                        break;
                    case 8:
                        loadingImageView.setBackground(getContext().getResources().
                                getDrawable(R.drawable.new_new_busy08, getContext().getTheme()));
                        break;
                    case 9:
                        loadingImageView.setBackground(getContext().getResources().
                                getDrawable(R.drawable.new_new_busy09, getContext().getTheme()));
                        break;
                    case 10:
                        loadingImageView.setBackground(getContext().getResources().
                                getDrawable(R.drawable.new_new_busy10, getContext().getTheme()));
                        break;
                }
                // The label shows the full number as text, and it changes only on the steps that
                // pass the filter above.
                String strProgress = String.valueOf(progress);
                textProgress.setText(strProgress);
                System.out.println(strProgress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs whenever the window gains or loses focus and returns early when createDialog has not
     * been called yet.
     */
    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        // This checks the static instance, not this object, so any instance sees the latest dialog
        // created.
        if( customProgressDialog == null )
        {
            return;
        }

        // The view is looked up into a local variable that nothing else reads.
        ImageView loadingImageView = customProgressDialog.findViewById( R.id.loadingImageView );
    }

    /**
     * Returns the instance from the latest createDialog call. strTitle is not read.
     */
    public CustomProgressDialogNew setTitile( String strTitle )
    {
        return customProgressDialog;
    }

    /**
     * Returns the instance from the latest createDialog call. strMessage is not read.
     */
    public CustomProgressDialogNew setMessage( String strMessage )
    {
        return customProgressDialog;
    }
}
