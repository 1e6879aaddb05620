/*
 * Lists the PDF files in the app's PDF folder on external storage as a four-column grid, and lets
 * the user open, sort, rename, delete or inspect them. loadFiles fills the shared files list,
 * which the grid adapter reads directly by position, then sortFiles orders it by the choice saved
 * in preferences and tells the adapter to redraw. Each item's more button opens a popup whose
 * entries open the rename, delete and properties dialogs; rename and delete report back through
 * onRename and onConfirm, and a chosen sort through onSort. Deletion runs in a background task
 * that reports start and end through the DialogCallback methods, so a progress dialog can be shown
 * again after the fragment is re-created.
 */
package com.zalterex.simpleGallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PdfFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener, DeleteConfirmDialog.DeleteConfirmListener, RenameDialog.OnRenameListener, SortDialog.OnSortListener, DialogCallback {

    GridView gridView;
    /**
     * Read by position in the grid, the adapter and the dialogs; loadFiles replaces it and
     * sortFiles reorders it, so a position is only valid until the next reload or sort.
     */
    List<File> files;
    SwipeRefreshLayout swipeRefresh;
    PdfListAdapter adapter;
    /**
     * Only set when a running delete is restored from saved state; the delete task shows and
     * dismisses its own separate dialog.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    private Menu menu;
    private android.support.v7.app.ActionBar actionBar;
    private ArrayList<Integer> selected;
    /**
     * Set true by onTaskStarted, which the delete task calls before it starts, and false by
     * onTaskCompleted. When saved state holds true, a progress dialog is shown again.
     */
    private boolean isTaskRunning = false;
    /**
     * Set to this fragment itself in onAttach, and passed to the delete task as the object it
     * reports start and end to.
     */
    private DialogCallback callback;
    String tag = "GeneratedPdfFragment";

    public PdfFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragragment_image_grid, container, false);

        setHasOptionsMenu(true);
        selected = new ArrayList<>();
        // The cast means the host activity must be MainActivity, otherwise a ClassCastException is
        // thrown here.
        actionBar = ((MainActivity) getActivity()).getSupportActionBar();

        setupViews(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Cleared first so items added by other screens do not stay next to this screen's sort
        // item.
        menu.clear();
        this.menu = menu;
        inflater.inflate(R.menu.generated_pdf, menu);
    }

    void showDeleteDialog(File file) {
        DeleteConfirmDialog dialog = DeleteConfirmDialog.newInstance(this);
        Bundle args = new Bundle();

        ArrayList<String> delFiles = new ArrayList<>();
        delFiles.add(file.getAbsolutePath());

        // The dialog receives the single absolute path under selectedDocs and the mode PDFDelete
        // under callFor.
        args.putStringArrayList("selectedDocs", delFiles);
        args.putString("callFor", "PDFDelete");
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "DeleteConfirmationDialogFragment");
    }

    void showProperties(int position) {
        PropertiesFragment fragment = new PropertiesFragment();
        Bundle bundle = new Bundle();
        // The position is the one captured when the popup was built, so it indexes files as they
        // were at that moment.
        bundle.putString("SelDoc", files.get(position).getAbsolutePath());
        fragment.setArguments(bundle);
        fragment.show(getFragmentManager(), "Properties");
    }

    @Override
    public void onSort(String selectedItem, String selectedOrd) {
        sortFiles(selectedItem, selectedOrd);
    }

    @Override
    public void onRename(boolean status, String newName, String oldPath) {
        if (status) {
            File file = new File(oldPath);
            // The new file stays in the same folder as the old one; the list is then reloaded from
            // disk, so the grid shows whatever name the file now has.
            file.renameTo(new File(file.getParent() + File.separator + newName));
            loadFiles();
        }
    }

    @Override
    public void onConfirm(boolean isDeleting, ArrayList<File> delDocs, List<Long> selectedIds, ArrayList<String> selectedTypes, ArrayList<String> selectedFiles, String from) {
        if (isDeleting) {
            try {
                // Only the first file of delDocs is deleted, matching the single path sent by
                // showDeleteDialog; the work runs on a background thread and reports to callback.
                new PdfDeleteTask(getActivity(), callback, delDocs.get(0)).execute();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sort item is handled here; returning true tells the framework the click is
        // consumed.
        switch (item.getItemId()) {

            case R.id.action_sort:
                showSortDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onTaskCompleted() {
        // Dismisses only the dialog shown after re-creation; the task dismisses its own dialog in
        // onResult.
        isTaskRunning = false;
        if (progressDialog != null)
            progressDialog.dismiss();
    }


    void showSortDialog() {
        SortDialog sortDialog = SortDialog.newInstance(this);
        sortDialog.show(getFragmentManager(), "SortBy");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            isTaskRunning = savedInstanceState.getBoolean("isTaskRunning");
            // The dialog cannot be cancelled by the user, so it stays up until onTaskCompleted or
            // onDestroy dismisses it.
            if (isTaskRunning)
                progressDialog = ProgressDialog.show(getActivity(), "", "Please Wait", false, false);
        }
    }

    void showRenameDialog(int selPos) {
        RenameDialog dialog = RenameDialog.newInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("SelDoc", files.get(selPos).getAbsolutePath());
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "Rename");
    }

    void loadFiles() {
        // The path is the external storage root, then a folder named by the app_name string, then
        // PDF; mkdirs also creates the app folder when it is missing, and a folder that still does
        // not exist lists as empty below.
        final File dir = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) + File.separator + "PDF");


        if (!dir.exists()) {
            dir.mkdirs();
        }

        FileFilter filter = new FileFilter() {
            public boolean accept(File file) {
                // The match is case-sensitive: report.pdf is listed but report.PDF is not, and a
                // folder whose name ends in .pdf also passes.
                if (file.getName().endsWith(".pdf")) {
                    return true;
                }
                return false;
            }
        };
        // Arrays.asList gives a fixed-size list. In-place sort and reverse work on it, but add or
        // remove would throw UnsupportedOperationException. A folder that cannot be listed (no
        // storage, or no permission) lists nothing.
        File[] found = dir.listFiles(filter);
        files = found == null ? new ArrayList<File>() : Arrays.asList(found);

        // Redraws the unsorted list first; sortFiles redraws again once the order is set.
        adapter.notifyDataSetChanged();

        // When nothing is saved yet the defaults are last-modified and descending, so the newest
        // files come first.
        sortFiles(prefs.getString("SortType", getString(R.string.sort_lastModify)), prefs.getString("Order", getString(R.string.sort_descending)));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a restored progress dialog so its window is not left on screen after the
        // fragment goes.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onTaskStarted() {
        isTaskRunning = true;
    }

    @Override
    public void onRefresh() {
        // loadFiles runs on the UI thread and returns before the indicator is turned off, so the
        // spinner covers only that one call.
        swipeRefresh.setRefreshing(true);
        loadFiles();
        swipeRefresh.setRefreshing(false);
    }

    void setupViews(View view) {

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        gridView = (GridView) view.findViewById(R.id.gridFiles);
        gridView.setNumColumns(4);


        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        prefs = getActivity().getSharedPreferences(
                getString(R.string.app_name), Context.MODE_PRIVATE);

        // An empty list must exist before the adapter is set, since the grid may call getCount as
        // soon as it has an adapter.
        files = new ArrayList<>();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid's positions mirror the files list, so the tapped cell maps to the same
                // index.
                FileUtils.openFile(files.get(position).getAbsolutePath(), getActivity());

            }
        });


        adapter = new PdfListAdapter();
        gridView.setAdapter(adapter);
        // Runs last because it needs both prefs and adapter, which are set above.
        loadFiles();


    }


    /**
     * Sorts files in place by one of four keys, each matched case-insensitively against a string
     * resource; an unknown key leaves the order unchanged but is still saved. Collections.sort is
     * stable, and each descending case reverses the ascending result, so items that tie also come
     * out in reverse.
     */
    void sortFiles(String selectedItem, String selectedOrd) {
        if (getString(R.string.sort_lastModify).equalsIgnoreCase(selectedItem)) {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    return compareFiles(o1, o2);
                }

                private int compareFiles(File f1, File f2) {
                    // The long timestamps are widened to double for the comparison, which keeps
                    // exact order for any realistic millisecond time.
                    return Double.compare(f1.lastModified(), f2.lastModified());
                }
            });
            if (getString(R.string.sort_descending).equalsIgnoreCase(selectedOrd))
                Collections.reverse(files);

        } else if (getString(R.string.sort_name).equalsIgnoreCase(selectedItem)) {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    return compareFiles(o1, o2);
                }

                private int compareFiles(File f1, File f2) {
                    String name1 = f1.getName();
                    String name2 = f2.getName();
                    // Case-insensitive, so Alpha.pdf and alpha.pdf compare equal and keep their
                    // earlier relative order.
                    return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
                }
            });

            if (getString(R.string.sort_descending).equalsIgnoreCase(selectedOrd))
                Collections.reverse(files);
        } else if (getString(R.string.sort_size).equalsIgnoreCase(selectedItem)) {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    return compareFiles(o1, o2);
                }

                private int compareFiles(File f1, File f2) {
                    return Double.compare(f1.length(), f2.length());
                }
            });
            if (getString(R.string.sort_descending).equalsIgnoreCase(selectedOrd))
                Collections.reverse(files);
        } else if (getString(R.string.sort_type).equalsIgnoreCase(selectedItem)) {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    return compareFiles(o1, o2);
                }

                private int compareFiles(File f1, File f2) {
                    String name1 = "";
                    String name2 = "";
                    String filename = f1.getName();
                    int index = filename.lastIndexOf('.');
                    // The dot must come after any path separator; with none, max gives -1, so any
                    // dot counts. Names without a dot get an empty extension, which sorts first
                    // when ascending. Since loadFiles keeps only names ending in .pdf, every
                    // listed file has the extension pdf, all compare equal, and this choice keeps
                    // the earlier order, reversed when descending.
                    if (index > Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'))) {
                        name1 = filename.substring(index + 1);
                    }

                    filename = f2.getName();
                    index = filename.lastIndexOf('.');
                    if (index > Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'))) {
                        name2 = filename.substring(index + 1);
                    }
                    return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);

                }
            });
            if (getString(R.string.sort_descending).equalsIgnoreCase(selectedOrd))
                Collections.reverse(files);
        }

        // The choice is saved even when the key matched nothing; commit writes synchronously, so
        // the next loadFiles reads the new values.
        adapter.notifyDataSetChanged();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SortType", selectedItem);

        editor.putString("Order", selectedOrd);
        editor.commit();
    }

    /**
     * Deletes one file on a background thread behind a non-cancellable progress dialog, then
     * reloads the list. Being an inner class, it reaches the fragment's loadFiles and isAdded
     * directly.
     */
    class PdfDeleteTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        Context context;
        DialogCallback callback;
        File file;

        PdfDeleteTask(Context context, DialogCallback callback, File file) {
            this.context = context;
            this.callback = callback;
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Called before the dialog is shown, so isTaskRunning is true from the moment the task
            // begins.
            callback.onTaskStarted();
            progressDialog = ProgressDialog.show(context, "", "Please Wait", false, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return deletePdf(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onResult(aVoid);
        }

        protected Void deletePdf(Void[] params) {
            try {
                // Any exception is printed and the task still finishes normally, so the reload and
                // dismissal in onResult still run.
                FileUtils.deleteFile(file, context, 0L, "pdf");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Nothing is returned; the Void result only fills the AsyncTask signature.
            return null;
        }

        protected void onResult(Void aVoid) {
            super.onPostExecute(aVoid);
            // A fragment re-created meanwhile (a rotation) lists the files itself; this one's views
            // and dialog window are gone.
            if (!isAdded()) return;
            loadFiles();
            // This is the task's own dialog from onPreExecute; a dialog restored after re-creation
            // is dismissed by onTaskCompleted.
            progressDialog.dismiss();
            callback.onTaskCompleted();
        }
    }

    /**
     * Reads files directly instead of holding its own copy, so every change to that list must be
     * followed by notifyDataSetChanged.
     */
    class PdfListAdapter extends BaseAdapter {

        PdfListAdapter() {

        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {

            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds, without showing, the popup for one item; position is fixed for all three
         * entries, so they act on that index even if the list changes before a tap.
         */
        public PopupWindow showPopup(final int position) {
            LayoutInflater layoutInflater

                    = (LayoutInflater) getActivity()

                    .getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = layoutInflater.inflate(R.layout.view_popup_item, null);

            final PopupWindow popupWindow = new PopupWindow(getActivity());

            popupWindow.setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));

            final TextView txtRename = (TextView) view.findViewById(R.id.txtRename);

            final TextView txtDelete = (TextView) view.findViewById(R.id.txtDelete);

            final TextView txtProperties = (TextView) view.findViewById(R.id.txtProperties);
            txtRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
                    animation.setDuration(10);
                    v.startAnimation(animation);
                    showRenameDialog(position);

                    popupWindow.dismiss();
                }
            });

            txtDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
                    animation.setDuration(10);
                    v.startAnimation(animation);
                    showDeleteDialog(files.get(position));

                    popupWindow.dismiss();
                }
            });


            txtProperties.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProperties(position);

                    popupWindow.dismiss();
                }
            });


            popupWindow.setFocusable(true);


            // 500 by 500 is only a first size; the posted task below shrinks it once the views
            // have been measured.
            popupWindow.setWidth(500);

            popupWindow.setHeight(500);

            // post runs after the layout pass, when getHeight and getWidth return real sizes. The
            // height is three rows plus 15, then offsetX adds 20 more: with 48-pixel rows, 3 × 48
            // + 15 + 20 = 179. The width matches the properties entry.
            view.post(new Runnable() {
                @Override
                public void run() {

                    int height = txtDelete.getHeight() * 3;

                    height += 15;
                    int width = txtProperties.getWidth();

                    int offsetX = 20;
                    popupWindow.update(width, height + offsetX);
                }
            });

            popupWindow.setContentView(view);

            return popupWindow;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Views are inflated only when there is no cell to recycle; otherwise the holder
                // is read back from the cell's tag.
                convertView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_pdf_list, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name = (TextView) convertView.findViewById(R.id.fileName);
            holder.icon = (ImageView) convertView.findViewById(R.id.fileImage);
            holder.moreButton = (ImageView) convertView.findViewById(R.id.moreOption);

            File file = files.get(position);

            holder.name.setText(file.getName() + "");

            holder.setPosition(position);


            // The position is stored on the button because cells are recycled: the listener reads
            // the tag at click time, so a reused cell opens the popup for its current item.
            holder.moreButton.setTag(position);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupWindow popupWindow = showPopup((Integer) v.getTag());
                    // A y offset of minus the button height lifts the popup so its top lines up
                    // with the button's top instead of its bottom.
                    popupWindow.showAsDropDown(v, 0, -v.getHeight());

                }
            });

            return convertView;
        }

        /**
         * Holds one cell's views and its position, and is stored as that cell's tag.
         */
        class ViewHolder {

            TextView name;
            ImageView icon;
            ImageView moreButton;
            int position;

            public void setPosition(int position) {
                this.position = position;

            }

        }
    }
}
