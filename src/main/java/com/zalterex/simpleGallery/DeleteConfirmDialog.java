/*
 * Asks the user to confirm deleting one or more files and reports the answer through a listener. A
 * caller gets the dialog from newInstance, which stores the listener in a static field, and then
 * replaces the arguments Bundle with its selection. onCreateView reads that Bundle into parallel
 * lists and wires the two buttons; each button passes the same lists back through onConfirm, with
 * true or false, and then dismisses the dialog. onCreateDialog removes the title bar, and onStart
 * sizes the window to the width worked out in onCreateView.
 */
package com.zalterex.simpleGallery;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteConfirmDialog extends DialogFragment {

    /**
     * Filled in onCreateView from the "selectedDocs" paths; index i here lines up with index i in
     * imageIds, imageTypes and albumNames.
     */
    ArrayList<File> files = new ArrayList<>();
    List<Long> imageIds = new ArrayList<>();
    ArrayList<String> imageTypes = new ArrayList<>();
    ArrayList<String> albumNames = new ArrayList<>();
    /**
     * Mode string from the arguments: "PDFDelete" reads only paths, and any other value also reads
     * ids, types and albums. It is handed back to the listener unchanged.
     */
    String callFor;
    /**
     * Static, so every instance shares it and the most recent newInstance call decides who
     * receives onConfirm; it also outlives the fragment when the fragment is recreated.
     */
    static DeleteConfirmListener listener;
    /**
     * Set in onCreateView and applied in onStart, which runs later, so the window has its width
     * before it appears.
     */
    int dialogWidth;


    /**
     * Callers in this document replace the empty Bundle with setArguments before show, as
     * ImagePagerFragment.confirmDelete does.
     */
    public static DeleteConfirmDialog newInstance(DeleteConfirmListener listener) {
        DeleteConfirmDialog.listener = listener;
        Bundle args = new Bundle();

        DeleteConfirmDialog fragment = new DeleteConfirmDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_delete_confirmation, container, false);


        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Landscape uses two thirds of the screen width, e.g. 1920 px gives 1920 - 640 = 1280 px;
        // portrait leaves a 50 px margin, e.g. 1080 px gives 1030 px.
        if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            // landscape
            dialogWidth = metrics.widthPixels - metrics.widthPixels/3;
        else
            // portrait
            dialogWidth = metrics.widthPixels -50;

        // Without arguments the lists stay empty and callFor stays null, but the buttons still
        // report to the listener.
        if(getArguments()  != null) {

            callFor = getArguments().getString("callFor");
            if(callFor.equalsIgnoreCase("PDFDelete")){
                ArrayList<String> selectedPdfs = getArguments().getStringArrayList("selectedDocs");
                for (int i = 0; i < selectedPdfs.size(); i++) {

                    files.add(new File(selectedPdfs.get(i)));
                }
            }
            else {
                ArrayList<String> selectedImagePath = getArguments().getStringArrayList("selectedDocs");
                for (int i = 0; i < selectedImagePath.size(); i++) {

                    files.add(new File(selectedImagePath.get(i)));
                }

                // Ids arrive as strings because the Bundle list holds Strings; each one is parsed
                // to a long, and a non-numeric entry throws NumberFormatException.
                ArrayList<String> selImageIdstrings = getArguments().getStringArrayList("selectedImgId");
                for (int i = 0; i < selectedImagePath.size(); i++) {

                    imageIds.add(Long.parseLong(selImageIdstrings.get(i)));
                }

                // These replace the empty lists created at the field declarations with the lists
                // taken from the Bundle.
                imageTypes = getArguments().getStringArrayList("selectedImgType");
                albumNames = getArguments().getStringArrayList("selAlbum");
            }
        }


        setupButtons(view);

        return view;
    }

    private void setupButtons(View view) {

        Button btnDelete = (Button) view.findViewById(R.id.ok);
        Button btnCancel = (Button) view.findViewById(R.id.cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel still reports through the listener, with false, so the listener can tell
                // a refusal from a confirmation.
                if(listener != null)
                    listener.onConfirm(false, files, imageIds, imageTypes, albumNames, callFor);
                DeleteConfirmDialog.this.getDialog().dismiss();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onConfirm(true, files, imageIds, imageTypes, albumNames, callFor);
                DeleteConfirmDialog.this.getDialog().dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The feature has to be requested before the window gets its content view, which
        // DialogFragment sets later, so it is done here and not in onStart.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // # remove dialog title bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if(dialog != null) {
            // Only the width is fixed; WRAP_CONTENT lets the height follow the layout, and the
            // white drawable replaces the default window background.
            dialog.getWindow().setLayout(
                dialogWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    /**
     * Implemented by ImagePagerFragment; yes is true for the delete button and false for cancel,
     * and the lists passed are the dialog's own fields.
     */
    public interface DeleteConfirmListener {

        void onConfirm(boolean yes, ArrayList<File> files, List<Long> imageIds,  ArrayList<String> imageTypes , ArrayList<String> albumNames, String callFor);
    }

}
