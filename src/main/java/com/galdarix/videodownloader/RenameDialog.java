/*
 * Renames one file from a dialog. newInstance stores the file's path in the fragment arguments,
 * and onCreateDialog rebuilds the File from them and pre-fills a single-line input with the
 * current name. Pressing the positive button renames the file within its own parent folder. A
 * trimmed empty name or a failed rename only shows a toast. A successful rename calls
 * onDirectoryChanged on the hosting activity, but only when that activity implements
 * DirectoryChangeListener; any other host gets no notice.
 */
package com.galdarix.videodownloader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * Renames a file in its folder to the typed name, then tells the activity that its folder changed.
 */
public class RenameDialog extends DialogFragment {

    /**
     * The path travels in the arguments Bundle, so the framework can recreate the fragment with
     * the same path after a configuration change.
     */
    public static RenameDialog newInstance(String path) {
        RenameDialog dialog = new RenameDialog();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        dialog.setArguments(bundle);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final File file = new File(getArguments().getString("path"));
        final EditText nameInput = new EditText(getActivity());
        nameInput.setSingleLine(true);
        nameInput.setText(file.getName());
        return new AlertDialog.Builder(getActivity())
                .setTitle("Rename")
                .setView(nameInput)
                .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming means a name of only spaces counts as empty.
                        String name = nameInput.getText().toString().trim();
                        // Short-circuit order makes renameTo run only for a non-empty name, and a
                        // false result from renameTo shares the same toast as the empty case.
                        if (name.isEmpty() || !file.renameTo(new File(file.getParentFile(), name))) {
                            Toast.makeText(getActivity(), "Sorry we can't rename file.", Toast.LENGTH_LONG).show();
                        } else if (getActivity() instanceof DirectoryChangeListener) {
                            ((DirectoryChangeListener) getActivity()).onDirectoryChanged();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
