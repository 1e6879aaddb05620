/*
 * Shows a dialog with a file's or folder's name, parent folder, size and last-modified time, plus
 * buttons to close it or copy its full path. The path arrives as the SelDoc argument: onCreateView
 * reads it and works out the dialog width, populateViews fills the texts, and onStart applies that
 * width once the dialog window exists. populateViews needs file to be set, so SelDoc must be
 * supplied.
 */
package com.zalterex.simpleGallery;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class PropertiesFragment extends android.support.v4.app.DialogFragment {
    File file;
    private int dialogWidth;


    private void populateViews(View view) {
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView location = (TextView) view.findViewById(R.id.location);
        TextView size = (TextView) view.findViewById(R.id.size);
        TextView date = (TextView) view.findViewById(R.id.date);

        Button cancel = (Button) view.findViewById(R.id.cancel);
        Button copyPath = (Button) view.findViewById(R.id.copyPath);


        name.setText(Html.fromHtml("<b>" + getString(R.string.name) + "</b> " + file.getName()));

        location.setText(Html.fromHtml("  " + file.getParentFile().getAbsolutePath()));

        String sSize = "";
        if (file.isDirectory()) {
            // For a folder, the size line shows the number of entries directly inside it; none
            // when it cannot be listed.
            String[] entries = file.list();
            sSize = "<b>" + getString(R.string.FolderSize) + "</b> " + (entries == null ? 0 : entries.length) + " " + getString(R.string.FolderSizeEnd);
            size.setText(Html.fromHtml(sSize));
        } else if (file.isFile()) {
            sSize = "<b>" + getString(R.string.FolderSize) + "</b> " + formatSize(file.length());
            size.setText(Html.fromHtml(sSize));
        }

        // hh is the 12-hour clock hour, and month names follow the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy|hh:mm");
        date.setText(Html.fromHtml("<b>" + getString(R.string.date) + "</b> " + sdf.format(file.lastModified())));


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        copyPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("File Path", file.getAbsolutePath());
                // The clip holds the absolute path as plain text, labelled File Path.
                clipboard.setPrimaryClip(clip);


                Toast.makeText(getActivity(),
                        getString(R.string.copy_msg), Toast.LENGTH_LONG).show();

            }
        });


    }


    /**
     * The size in B, KB, MB or GB.
     */
    static String formatSize(long bytes) {
        // The #.## pattern keeps at most two decimals and drops trailing zeros.
        DecimalFormat correctSize = new DecimalFormat("#.##");
        String sSize = "" + bytes;
        // Each test uses integer division by the next power of 1024: 1536 bytes gives 1 in the KB
        // test and prints 1.5 KB, while 1048575 gives 1023 in that test but 1023.999… rounds to
        // 1024 KB. Sizes of 1024 GB or more match no branch and come back as the bare byte count
        // with no unit, and negative sizes print with B.
        if (bytes < 1024) {
            sSize = bytes + " B";
        } else if ((bytes / 1024) < 1024) {
            sSize = correctSize.format(bytes / 1024.0) + " KB";
        } else if ((bytes / 1048576L) < 1024) {
            sSize = correctSize.format(bytes / 1048576.0) + " MB";
        } else if ((bytes / 1073741824L) < 1024) {
            sSize = correctSize.format(bytes / 1073741824.0) + " GB";
        }
        return sSize;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_properties_pdf, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses two thirds of the screen width and portrait the width minus 50
            // pixels: 1080 in portrait gives 1030, and 1920 in landscape gives 1280.
            screenWidth = screenWidth - screenWidth / 3;
        } else {
            screenWidth = screenWidth - 50;
        }
        dialogWidth = screenWidth;
        if (getArguments() != null) {
            file = new File(getArguments().getString("SelDoc"));
        }

        populateViews(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the dialog's content is set, which is why it is
        // done here when the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Applied in onStart, after onCreateView has set dialogWidth and the window exists;
            // the height follows the content.
            dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.WHITE));
        }
    }
}
