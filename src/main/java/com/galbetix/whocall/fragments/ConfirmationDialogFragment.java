/*
 * Asks the user to accept or decline. Accepting records the confirmation through PrefUtils and
 * closes the dialog, while declining closes the dialog and also finishes the host activity.
 */
package com.galbetix.whocall.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galbetix.whocall.R;
import com.galbetix.whocall.util.PrefUtils;

public class ConfirmationDialogFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_confirmation, container);

        Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);
        Button acceptButton = (Button) view.findViewById(R.id.buttonAccept);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getDialog().dismiss();
                // Finishing the activity after dismissing means declining leaves the screen that
                // showed this dialog.
                getActivity().finish();

            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The confirmation is saved before the dialog closes, so it is stored even though
                // nothing else runs afterwards.
                PrefUtils.saveConfirmation(ConfirmationDialogFragment.this.getActivity());
                getDialog().dismiss();
            }
        });

        return view;

    }


}
