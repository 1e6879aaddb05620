/*
 * Reuses CreateFileFolderDialog by filling its arguments before its view is built: Type set to
 * Rename and selFilePath copied from SelDoc. newInstance replaces the parent's static listener
 * with an adapter that forwards ok, the name and the path, and drops the type.
 */
package com.zalterex.simpleGallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * Asks a new name for the file in the "SelDoc" argument, starting from its current name. It is
 * CreateFileFolderDialog's name dialog, so an empty name is refused the same way; Cancel reports
 * status false.
 */
public class RenameDialog extends CreateFileFolderDialog {

    /**
     * Replaces the static listener shared with CreateFileFolderDialog, so the next result from
     * that dialog goes to the latest rename listener.
     */
    public static RenameDialog newInstance(final OnRenameListener onRenameListener) {
        CreateFileFolderDialog.listener = new Listener() {
            @Override
            public void onResult(boolean ok, String newFileName, String type, String filePath) {
                onRenameListener.onRename(ok, newFileName, filePath);
            }
        };
        RenameDialog fragment = new RenameDialog();
        // The caller must put the SelDoc path into this Bundle before the dialog is shown, and
        // onCreateView also writes into it.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String path = getArguments().getString("SelDoc");
        // Written before super.onCreateView runs.
        getArguments().putString("Type", "Rename");
        getArguments().putString("selFilePath", path);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.rename);
        // Filled in only on first creation, so after recreation the field keeps what the user had
        // typed.
        if (savedInstanceState == null) nameInput.setText(new File(path).getName());
        return view;
    }

    public interface OnRenameListener {
        /**
         * @param status true if Ok pressed
         * @param newName the entered name; empty if cancelled
         * @param oldPath the path of the file to rename
         */
        void onRename(boolean status, String newName, String oldPath);
    }
}
