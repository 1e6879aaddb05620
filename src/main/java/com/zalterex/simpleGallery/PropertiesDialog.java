package com.zalterex.simpleGallery;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Name, location, size and date of the MediaItems in "SelDoc": of their folders when "CallFor" is
 * "HomePage", of the files otherwise. Several items show how many they are, their total size and
 * the newest date.
 */
public class PropertiesDialog extends DialogFragment {
    private int dialogWidth;

    private void populateViews(View view) {
        ArrayList<MediaItem> docs = getArguments().getParcelableArrayList("SelDoc");
        boolean folders = "HomePage".equalsIgnoreCase(getArguments().getString("CallFor"));

        long total = 0;
        long newest = 0;
        for (MediaItem doc : docs) {
            File each = new File(folders ? doc.getParentPath() : doc.getPath());
            total += each.isDirectory() ? GalleryFragment.getFolderSize(each) : each.length();
            newest = Math.max(newest, each.lastModified());
        }
        final File file = new File(folders ? docs.get(0).getParentPath() : docs.get(0).getPath());
        String name = docs.size() == 1 ? file.getName() : docs.size() + " " + getString(R.string.items);

        ((TextView) view.findViewById(R.id.name)).setText(Html.fromHtml("<b>" + getString(R.string.name) + "</b> " + name));
        ((TextView) view.findViewById(R.id.location)).setText(file.getParent());
        ((TextView) view.findViewById(R.id.size)).setText(Html.fromHtml("<b>" + getString(R.string.FolderSize) + "</b> " + PropertiesFragment.formatSize(total)));
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy|hh:mm");
        ((TextView) view.findViewById(R.id.date)).setText(Html.fromHtml("<b>" + getString(R.string.date) + "</b> " + sdf.format(newest)));

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        View copyPath = view.findViewById(R.id.copyPath);
        copyPath.setVisibility(docs.size() == 1 ? View.VISIBLE : View.GONE);
        copyPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("File Path", file.getAbsolutePath()));
                Toast.makeText(getActivity(), getString(R.string.copy_msg), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_properties_pdf, container, false);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Landscape uses two thirds of the width; portrait the width less 50 px.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialogWidth = metrics.widthPixels - metrics.widthPixels / 3;
        } else {
            dialogWidth = metrics.widthPixels - 50;
        }
        populateViews(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }
}
