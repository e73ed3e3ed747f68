/*
 * Shows a non-cancelable progress dialog whose message can be set before or after the dialog
 * exists. setMessage stores the text and, if the dialog's view is already inflated, writes it into
 * the message view. The dialog's onCreate reapplies any stored text once its layout is set.
 */
package com.valsaro.simlock;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

public class ProcessingDialogFragment extends DialogFragment
{
    protected static final String TAG = ProcessingDialogFragment.class.getSimpleName();

    private String message = null;

    private ProcessingDialog dialog = null;


    public ProcessingDialogFragment() {}


    public void setMessage(String message)
    {
        // Before onCreateDialog runs, or before the layout is inflated, the dialog or the view is
        // null, so only the field is updated and onCreate applies it later.
        if(dialog != null)
        {
            TextView msgView = dialog.findViewById(R.id.process_msg);
            if(msgView != null)
            {
                msgView.setText(message);
            }
        }
        this.message = message;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        this.dialog = new ProcessingDialog(getActivity());
        return this.dialog;
    }


    private class ProcessingDialog extends Dialog
    {
        public ProcessingDialog(Context context)
        {
            super(context, R.style.ProcessingDialog);
        }


        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.processing_dialog);
            this.setCancelable(false);

            // Reapplies text that was set earlier, now that the process_msg view exists.
            if(message != null)
            {
                ProcessingDialogFragment.this.setMessage(message);
            }
        }
    }
}
