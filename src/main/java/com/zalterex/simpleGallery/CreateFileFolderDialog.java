package com.zalterex.simpleGallery;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for a name for a new item of the type given in the "Type" argument ("Album" or "Pdf"). The
 * result is reported through the static Listener.
 */
public class CreateFileFolderDialog extends DialogFragment {
  /**
   * Static, so it outlives recreation of the dialog. Each newInstance replaces it, so only the
   * latest caller is notified.
   */
  static Listener listener;
  int dialogWidth;
  EditText nameInput;
  String fileType = "";
  String selectedFilePath = "";
  private boolean ready = false;

  public static CreateFileFolderDialog newInstance(Listener listener) {
    CreateFileFolderDialog.listener = listener;
    Bundle args = new Bundle();
    CreateFileFolderDialog fragment = new CreateFileFolderDialog();
    // The arguments start empty. Callers must add "Type" before showing, or fileType is null and
    // initViews throws on equalsIgnoreCase.
    fragment.setArguments(args);

    return fragment;
  }

  private void initViews(View view) {
    TextView title = (TextView) view.findViewById(R.id.title);
    nameInput = (EditText) view.findViewById(R.id.folderOrFileName);
    Button ok = (Button) view.findViewById(R.id.ok);
    Button cancel = (Button) view.findViewById(R.id.cancel);
    // Any other type keeps the layout's default title.
    if (fileType.equalsIgnoreCase("Album")) {
      title.setText(getResources().getString(R.string.new_folder_name));
    } else if (fileType.equalsIgnoreCase("Pdf")) {
      title.setText(getResources().getString(R.string.new_pdf_folder_name));
    }
    cancel.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Cancel reports ok = false with an empty name, but still passes back the type and
            // path.
            if (listener != null) listener.onResult(false, "", fileType, selectedFilePath);
            getDialog().dismiss();
          }
        });
    ok.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Empty or whitespace-only input is rejected; a name is reported trimmed.
            if (nameInput.getText().toString().trim().isEmpty()) {
              nameInput.setError(getString(R.string.rename_empty_msg));
              return;
            }
            // The dialog is dismissed before the listener runs.
            getDialog().dismiss();
            if (listener != null)
              listener.onResult(
                  true, nameInput.getText().toString().trim(), fileType, selectedFilePath);
          }
        });
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(R.layout.dialog_create_file_folder, container, false);
    DisplayMetrics displaymetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    // Landscape uses two-thirds of the width, e.g. 1920 → 1280 px. Portrait subtracts 50 px, e.g.
    // 1080 → 1030.
    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      dialogWidth = displaymetrics.widthPixels - (displaymetrics.widthPixels / 3);
    } else {
      dialogWidth = displaymetrics.widthPixels - 50;
    }
    fileType = getArguments().getString("Type");
    selectedFilePath = getArguments().getString("selFilePath");
    initViews(v);
    return v;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog d = super.onCreateDialog(savedInstanceState);
    // Window features must be requested before content is added. Creation time is the point where
    // that still holds.
    d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return d;
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog d = getDialog();
    if (d != null) {

      d.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

      d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }
  }

  public interface Listener {
    /**
     * @param ok true if Ok pressed.
     * @param newFileName the entered name; empty if cancelled
     * @param type the kind of item being created
     * @param filePath path of the selected file
     */
    void onResult(boolean ok, String newFileName, String type, String filePath);
  }
}
