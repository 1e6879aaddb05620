/*
 * Fills the properties layout from fragment arguments. It sums the sizes of all items, folders
 * through GalleryFragment.getFolderSize and files by length, and keeps the latest modification
 * time. It shows the first item's name, or the item count when there are several. Copy path puts
 * the single item's absolute path on the clipboard.
 */
package com.zalterex.simpleGallery;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
public class PropertiesDialog extends PlainDialog {
    /**
     * Requires a non-empty SelDoc list, since the first item supplies the name, location and
     * copied path.
     */
    private void populateViews(View view) {
        ArrayList<MediaItem> docs = getArguments().getParcelableArrayList("SelDoc");
        boolean folders = "HomePage".equalsIgnoreCase(getArguments().getString("CallFor"));

        long total = 0;
        long newest = 0;
        for (MediaItem doc : docs) {
            // On the home screen each item stands for a folder, so its parent directory is
            // measured rather than its cover picture.
            File each = new File(folders ? doc.getParentPath() : doc.getPath());
            total += each.isDirectory() ? GalleryFragment.getFolderSize(each) : each.length();
            // File.lastModified gives 0 for a missing file, so such files never raise the newest
            // date.
            newest = Math.max(newest, each.lastModified());
        }
        final File file = new File(folders ? docs.get(0).getParentPath() : docs.get(0).getPath());
        // With three items the name reads as 3 followed by the items string.
        String name = docs.size() == 1 ? file.getName() : docs.size() + " " + getString(R.string.items);

        ((TextView) view.findViewById(R.id.name)).setText(Html.fromHtml("<b>" + getString(R.string.name) + "</b> " + name));
        ((TextView) view.findViewById(R.id.location)).setText(file.getParent());
        ((TextView) view.findViewById(R.id.size)).setText(Html.fromHtml("<b>" + getString(R.string.FolderSize) + "</b> " + PropertiesFragment.formatSize(total)));
        // The pipe is a literal separator between the date and the time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy|hh:mm");
        ((TextView) view.findViewById(R.id.date)).setText(Html.fromHtml("<b>" + getString(R.string.date) + "</b> " + sdf.format(newest)));

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        View copyPath = view.findViewById(R.id.copyPath);
        // Copying a path only applies to one file, so the button is hidden when several items are
        // shown.
        copyPath.setVisibility(docs.size() == 1 ? View.VISIBLE : View.GONE);
        copyPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // file is final so this listener can capture it; it is the first and only item's
                // file.
                clipboard.setPrimaryClip(ClipData.newPlainText("File Path", file.getAbsolutePath()));
                Toast.makeText(getActivity(), getString(R.string.copy_msg), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching to the container; the views are filled before the view is
        // returned.
        View view = inflater.inflate(R.layout.dialog_properties_pdf, container, false);
        populateViews(view);
        return view;
    }
}
