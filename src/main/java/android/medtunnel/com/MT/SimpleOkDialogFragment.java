/*
 * Shows an alert dialog with a title, a message and one OK button, all taken from string resource
 * ids. newInstance puts the two ids into the fragment's arguments, and onCreateDialog reads them
 * back, so the fragment needs those arguments set before it is shown.
 */
package android.medtunnel.com.MT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class SimpleOkDialogFragment extends DialogFragment {

    //constants
    private static final String TITLE_ID = "titleID";
    private static final String SUBTEXT_ID = "subtextId";

    //empty constructor required
    public SimpleOkDialogFragment() {}

    /**
     * The ids go into the arguments bundle rather than fields so they survive when the framework
     * recreates the fragment through the empty constructor.
     */
    public static SimpleOkDialogFragment newInstance(int titleId, int subTextId) {
        SimpleOkDialogFragment frag = new SimpleOkDialogFragment();
        Bundle args = new Bundle();
        args.putInt( TITLE_ID, titleId );
        args.putInt( SUBTEXT_ID, subTextId );
        frag.setArguments( args );
        return frag;
    } //end of newInstance()

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        // Back presses and outside touches won't dismiss it; only the OK button closes it, since
        // its null listener still dismisses.
        setCancelable( false ); //user can NOT cancel dialog this way

        //unpack arguments
        Bundle args = getArguments();
        int titleId = args.getInt( TITLE_ID );
        int subtextId = args.getInt( SUBTEXT_ID );

        return new AlertDialog.Builder( getActivity() )
            .setTitle( titleId )
            .setMessage( subtextId )
            .setPositiveButton( R.string.global_OK, null )
            .create();

    } //end of onCreateDialog()

} //end of SimpleOkDialog class
