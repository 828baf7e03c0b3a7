package com.epson.mobilephone.common.license;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button. OK is reported to the hosting activity through
 * {@link DialogCallback} with the id given to {@link #newInstance(String, int)}.
 */
public class SimpleMessageDialogFragment extends DialogFragment {
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_DIALOG_ID = "dialog_id";

    /**
     * Implemented by the activity showing the dialog
     */
    public interface DialogCallback {
        void onButtonClicked(int dialogId);
    }

    public static SimpleMessageDialogFragment newInstance(String message, int dialogId) {
        SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        args.putInt(KEY_DIALOG_ID, dialogId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        return new AlertDialog.Builder(requireActivity())
                .setMessage(args.getString(KEY_MESSAGE))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (getActivity() instanceof DialogCallback) {
                        ((DialogCallback) getActivity()).onButtonClicked(args.getInt(KEY_DIALOG_ID));
                    }
                })
                .create();
    }
}
