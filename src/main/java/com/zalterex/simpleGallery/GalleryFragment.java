/*
 * Shows device media from MediaStore in a grid, in one of four modes chosen by the "callFor"
 * argument: one cell per bucket folder, the files of one bucket, or a picker for building a new
 * album or a PDF. bindViews reads the arguments and fills the shared items list through
 * loadFolders or loadBucketMedia. sortItems then orders that list and notifies whichever adapter
 * matches the mode. Long-press starts selection mode, where taps toggle entries of
 * selectedPositions and menu actions hand paths to SelectionHolder, the delete dialog, share or
 * edit intents, or background copy, delete and PDF tasks that report back through onTaskStarted
 * and onTaskCompleted. Mode, selection, edit state and the running-task flag are saved in
 * onSaveInstanceState and read back in onCreateView and onActivityCreated.
 */
package com.zalterex.simpleGallery;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GalleryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RefreshListener, CreateFileFolderDialog.Listener, DeleteConfirmDialog.DeleteConfirmListener, SortDialog.OnSortListener, DialogCallback {

    /**
     * Request code for the capture started from the camera menu item; onActivityResult compares
     * against it to know that the photo at capturedImagePath was taken.
     */
    public static int REQUEST_CAMERA = 1;
    /**
     * Bucket ids as strings for the image-list mode, holding only the bucket from the arguments or
     * saved state. Refresh, cancel and the delete completion reload from it, and showAlbumList
     * passes it on as "id". Other modes leave it unset.
     */
    ArrayList<String> bucketIds;
    SwipeRefreshLayout refreshLayout;
    private ActionBar actionBar;
    /**
     * Backing list for both adapters and for every selection lookup. In home mode its entries are
     * folders (bucket id in getId, a sample file in getPath); otherwise they are single files.
     * Each load clears and refills it, so positions held in selectedPositions refer to whatever
     * order the last sortItems produced.
     */
    private List<MediaItem> items;
    /**
     * Directory the screen works in: the external storage root for the home and picker modes, the
     * bucket folder from "homeDir" for the image list. It is the paste target in pasteFiles and
     * gives the PDF name in the image-list PDF action. onSaveInstanceState reads its path, so it
     * must be set before state is saved.
     */
    private File currentDir = null;
    /**
     * Stays 0 outside the image-list mode; there it is the MediaStore bucket id being shown,
     * handed to the pager and saved as "bucket_id".
     */
    private long bucketId = 0;
    /**
     * True while the user is picking entries: taps toggle selection instead of navigating, the
     * back key leaves the mode first, and both adapters dim selected cells. showSelectionMenu sets
     * it; exitEditMode and showFileOperationMenu clear it.
     */
    private boolean editMode;
    /**
     * Adapter positions of the chosen entries, in the order they were tapped. Removal goes through
     * Integer.valueOf so that List.remove drops the value rather than the element at that index.
     * onSaveInstanceState stores it as an integer list.
     */
    private ArrayList<Integer> selectedPositions;
    FloatingActionButton fab;
    /**
     * Mode tag from the arguments, compared case-insensitively everywhere. It is empty until
     * bindViews reads it, and the album picker rewrites it to createPdfTag when its "type"
     * argument is pdf.
     */
    String callFor = "";
    /**
     * Mode tags are the values the "callFor" argument can take; the Video and Image strings are
     * matched against MediaItem.getType. AlbumListDialog writes the album-picker tag as a literal,
     * so the two must stay equal.
     */
    private final String homePageTag = "HomePage";
    private final String imageListTag = "ImageList";
    private final String createAlbumTag = "ImageListToCreateAlbum";
    private final String createPdfTag = "ImageListToCreatePdf";
    private final String videoType = "Video";
    private final String imageType = "Image";

    /**
     * Name typed for the new album or PDF, read from the picker's "albumName" argument and used as
     * the directory or file name when the create action runs.
     */
    String albumName = "";

    private MediaAdapter mediaAdapter;

    GridView gridView;
    RelativeLayout fabLayout;
    TextView createAlbumText, createPdfText;
    private Menu menu;
    SharedPreferences prefs;
    FolderAdapter folderAdapter;
    String gridFragmentTag = "ImageGridFragment";
    /**
     * Path of the file the camera is told to write. The camera result carries no path, so
     * onActivityResult inserts this one into MediaStore.
     */
    String capturedImagePath;
    private final String[] supportedExtensions = new String[]{".jpg", ".png", ".gif", ".jpeg", ".mp4", ".3gp"};
    ProgressDialog progressDialog;
    DialogCallback callback;
    /**
     * Saved as "isTaskRunning", so a recreated screen shows the progress dialog again in
     * onActivityCreated until onTaskCompleted clears the flag.
     */
    boolean taskRunning = false;
    /**
     * Created on the first resume and reused afterwards, so onPause unregisters the same object
     * that onResume registered.
     */
    MediaContentObserver contentObserver;
    String selFilePath = null;
    long pendingId = 0;

    /**
     * Runs each time the layout is inflated, from onCreateView and again from
     * onConfigurationChanged. It starts a fresh items list and an empty selection, then picks the
     * mode from the arguments and loads data. With no arguments nothing is loaded and the grid
     * stays empty. The listeners set at the end handle taps, long-presses, the back key and the
     * overlay labels.
     */
    void bindViews(View v) {
        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        gridView = (GridView) v.findViewById(R.id.gridFiles);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // Preferences file named after the app name string; it holds the media filter
        // "selectMedia" and the last sort choice. It must be set before any load, because both
        // loaders and sortItems read it.
        prefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

        fabLayout = (RelativeLayout) v.findViewById(R.id.rlFab);
        createAlbumText = (TextView) v.findViewById(R.id.createAlbum);
        createPdfText = (TextView) v.findViewById(R.id.createPdf);

        // Lets onCreateOptionsMenu run, which is where menu gets assigned; handlers that call the
        // menu helpers assume that has already happened.
        setHasOptionsMenu(true);

        // A new empty list is created at each binding, so re-inflating drops the current
        // selection; onCreateView restores it from saved state after this runs.
        selectedPositions = new ArrayList<>();
        actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        items = new ArrayList<>();
        if (getArguments() != null) {
            callFor = getArguments().getString("callFor");
            // Set Number of columns to 2
            if (callFor.equalsIgnoreCase(homePageTag)) {
                // Home mode shows folders in two columns, listed from the storage root, with the
                // floating button shown for creating albums and PDFs.
                gridView.setNumColumns(2);
                folderAdapter = new FolderAdapter();
                gridView.setAdapter(folderAdapter);
                currentDir = Environment.getExternalStorageDirectory();
                loadFolders();
                fab.setVisibility(View.VISIBLE);
            } else if (callFor.equalsIgnoreCase(imageListTag)) {

                gridView.setNumColumns(3);

                mediaAdapter = new MediaAdapter();
                gridView.setAdapter(mediaAdapter);

                // Image-list mode shows the files of one bucket in three columns. "homeDir" is the
                // folder of the tapped home entry and "id" is its bucket id; the item-click
                // handler below puts both there.
                String strHomeDir = getArguments().getString("homeDir");
                currentDir = new File(strHomeDir);
                bucketId = getArguments().getLong("id");
                bucketIds = new ArrayList<>();
                bucketIds.add(String.valueOf(bucketId));
                loadBucketMedia(bucketIds);
                actionBar.setTitle(currentDir.getName());
                fab.setVisibility(View.GONE);
            } else if (callFor.equalsIgnoreCase(createAlbumTag)) {

                gridView.setNumColumns(3);
                // Album or PDF picker, opened by AlbumListDialog with the new name and the ticked
                // bucket ids.
                albumName = getArguments().getString("albumName");

                currentDir = Environment.getExternalStorageDirectory();
                String type = getArguments().getString("type");
                // The tag must be switched before loadBucketMedia runs. That load skips videos
                // only when callFor already equals createPdfTag, which is how a PDF picker comes
                // to list images alone.
                if (type.equalsIgnoreCase("pdf")) {
                    callFor = createPdfTag;
                }
                mediaAdapter = new MediaAdapter();
                gridView.setAdapter(mediaAdapter);
                // Loads every ticked bucket together into one list; bucketIds is left unset here.
                loadBucketMedia(getArguments().getStringArrayList("id"));
                actionBar.setTitle(getString(R.string.select));
                fab.setVisibility(View.GONE);
            }
        }

        // Shows the create-album and create-PDF overlay and disables the grid so taps behind it do
        // nothing. The back key hides the overlay and re-enables the grid; onResult re-enables the
        // grid after the create dialog closes.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gridView.setEnabled(false);
                fabLayout.setVisibility(View.VISIBLE);
                MainActivity.showAdIfDue();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap toggles the entry. An added entry is dimmed to 0.45
                // alpha and a removed one is restored to full alpha, and the new count becomes the
                // title.
                if (editMode) {
                    if (selectedPositions.contains(position)) {
                        view.setAlpha(1f);
                        selectedPositions.remove(Integer.valueOf(position));
                    } else {
                        view.setAlpha(.45f);
                        selectedPositions.add(position);
                    }
                    actionBar.setTitle(String.valueOf(selectedPositions.size()) + " " + getString(R.string.selected));
                    // The single-item menu group needs exactly one selected entry. Example:
                    // tapping a photo with nothing else selected shows the group in the image
                    // list; tapping a second entry makes the size 2 and hides it. Dropping back to
                    // 0 leaves the group as it was.
                    if (selectedPositions.size() <= 1) {
                        if (selectedPositions.size() == 1) {

                            // Outside the album picker, a video entry hides the group, and an
                            // image entry shows it only in the image list. The album picker hides
                            // it whatever is picked.
                            if (!callFor.equalsIgnoreCase(createAlbumTag)) {
                                if (videoType.equalsIgnoreCase(items.get(selectedPositions.get(0)).getType())) {
                                    menu.setGroupVisible(R.id.imgSelItem, false);
                                } else if (callFor.equalsIgnoreCase(imageListTag)) {
                                    menu.setGroupVisible(R.id.imgSelItem, true);
                                }
                            } else {
                                menu.setGroupVisible(R.id.imgSelItem, false);
                            }
                        }
                    } else {
                        menu.setGroupVisible(R.id.imgSelItem, false);
                    }
                } else {
                    MainActivity.showAdIfDue();
                    // Outside selection mode a tap navigates. A folder opens a new image-list
                    // screen for that bucket, and a file opens the pager at the tapped position.
                    // The picker modes have no tap action here.
                    if (callFor.equalsIgnoreCase(homePageTag)) {
                        Fragment fragment = new GalleryFragment();
                        Bundle args = new Bundle();
                        args.putString("callFor", GalleryFragment.this.imageListTag);
                        args.putString("homeDir", items.get(position).getParentPath());
                        args.putLong("id", items.get(position).getId());

                        fragment.setArguments(args);

                        ((MainActivity) getActivity()).showFragment(fragment, true);
                    } else if (callFor.equalsIgnoreCase(GalleryFragment.this.imageListTag)) {
                        Bundle args = new Bundle();
                        // The pager gets the tapped file path, the bucket id and the grid
                        // position; that position counts in this screen's sorted order.
                        args.putString("docDir", items.get(position).getPath());
                        args.putLong("id", bucketId);
                        args.putInt("selPageNo", position);
                        ImagePagerFragment fragment = new ImagePagerFragment();
                        fragment.setArguments(args);
                        ((MainActivity) getActivity()).showFragment(fragment, true);
                    }
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long-press starts a selection only while SelectionHolder is in browse mode;
                // during a pending cut or copy it returns false, so the press is not consumed. The
                // pressed entry becomes the first selection, and showSelectionMenu switches the
                // menu.
                if ("BROWSE".equalsIgnoreCase(SelectionHolder.instance.getMode())) {
                    view.setAlpha(.45f);
                    selectedPositions.add(position);
                    actionBar.setTitle(String.valueOf(selectedPositions.size()) + " " + getString(R.string.selected));
                    if (callFor.equalsIgnoreCase(imageListTag)) {
                        menu.setGroupVisible(R.id.imgSelItem, true);
                    }
                    showSelectionMenu();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The root view takes focus so that its key listener receives the back key.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back is handled on key-up in two steps: first it leaves selection mode, then it
                // closes the floating-button overlay. When neither applies it returns false and
                // the activity handles back.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (editMode) {
                        exitEditMode();
                        return true;
                    }
                    if (!gridView.isEnabled()) {
                        fabLayout.setVisibility(View.GONE);
                        gridView.setEnabled(true);
                        return true;
                    }
                } else {
                    return false;
                }
                return false;
            }
        });
        createAlbumText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateFolderDialog("Album");
            }
        });
        createPdfText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateFolderDialog("Pdf");
            }
        });
    }

    /**
     * The dialog reports through onResult, which opens the album list when the user creates. The
     * "Type" argument is "Album" or "Pdf", depending on which overlay label was tapped.
     */
    void showCreateFolderDialog(String type) {
        CreateFileFolderDialog createFolderFragment = CreateFileFolderDialog.newInstance(this);

        Bundle argument = new Bundle();
        argument.putString("Type", type);
        argument.putString("selFilePath", selFilePath);
        createFolderFragment.setArguments(argument);
        createFolderFragment.show(getFragmentManager(), "CreateFolderAlbum");
    }

    /**
     * Paths and ids go over as string lists that are index-parallel with the type list, so entry i
     * of selectedDocs, selectedImgId and selectedImgType all describe one file. callFor travels
     * along so that onConfirm can tell whether to reload folders or a bucket after the delete.
     */
    void showDeleteConfirmation(ArrayList<File> selDocs, List<Long> selImgIds, ArrayList<String> selImgType, ArrayList<String> selAlbum) {
        DeleteConfirmDialog deleteFragment = DeleteConfirmDialog.newInstance(this);
        Bundle argument = new Bundle();
        ArrayList<String> arrSelDoc = new ArrayList<>();
        ArrayList<String> arrSelImgId = new ArrayList<>();
        for (int i1 = 0; i1 < selDocs.size(); i1++) {
            arrSelDoc.add(selDocs.get(i1).getAbsolutePath());
        }
        for (int i2 = 0; i2 < selImgIds.size(); i2++) {
            arrSelImgId.add(String.valueOf(selImgIds.get(i2)));
        }
        argument.putStringArrayList("selectedDocs", arrSelDoc);
        argument.putStringArrayList("selectedImgId", arrSelImgId);
        argument.putStringArrayList("selectedImgType", selImgType);
        argument.putStringArrayList("selAlbum", selAlbum);
        argument.putString("callFor", callFor);
        deleteFragment.setArguments(argument);
        deleteFragment.show(getFragmentManager(), "DeleteConfirmationDialogFragment");
    }

    /**
     * Hands the current entries to AlbumListDialog as "dirDocs" so it can list folders to tick;
     * "Type" and "type" carry the same value. When this is reached from onResult in home mode, the
     * entries are one per bucket.
     */
    void showAlbumList(String albumName, String Type, String homeDir) {
        AlbumListDialog newDialog = new AlbumListDialog();

        Bundle argument = new Bundle();
        argument.putString("Type", Type);
        argument.putString("homeDir", homeDir);
        argument.putString("albumName", albumName);
        argument.putStringArrayList("id", bucketIds);
        argument.putString("type", Type);
        argument.putParcelableArrayList("dirDocs", (ArrayList) items);
        newDialog.setArguments(argument);

        newDialog.show(getFragmentManager(), "AlbumList");
    }

    /**
     * The chosen type and order come back through onSort.
     */
    void showSortDialog() {
        SortDialog newDialog = SortDialog.newInstance(this);
        newDialog.show(getFragmentManager(), "SortBy");
    }

    /**
     * Collects the selected entries in tap order and passes them to the dialog together with
     * callFor as "CallFor".
     */
    void showProperties() {
        ArrayList<MediaItem> selDoc = new ArrayList<>();
        for (int i1 = 0; i1 < selectedPositions.size(); i1++) {
            selDoc.add(items.get(selectedPositions.get(i1)));
        }

        PropertiesDialog newDialog = new PropertiesDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("SelDoc", selDoc);
        arguments.putString("CallFor", callFor);
        newDialog.setArguments(arguments);

        newDialog.show(getFragmentManager(), "Properties");
    }

    /**
     * Called when the create dialog closes. The grid is re-enabled either way, because the
     * floating button disabled it; only a create goes on to the album list.
     */
    @Override
    public void onResult(boolean isCreate, String albumName, String Type, String homeDir) {
        if (isCreate) {
            showAlbumList(albumName, Type, homeDir);
        }
        gridView.setEnabled(true);
    }

    /**
     * Returns a FrameLayout wrapper rather than the inflated layout, so onConfigurationChanged can
     * clear getView and re-inflate into it. Saved state is applied after bindViews and so
     * overrides what the arguments set. The image list reloads from the saved folder and bucket,
     * and every mode gets back its selection and edit flag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout content = new FrameLayout(getActivity());
        inflateGrid(inflater, content);

        if (savedInstanceState != null) {
            callFor = savedInstanceState.getString("callFor");
            if (callFor.equalsIgnoreCase(imageListTag)) {

                gridView.setNumColumns(3);
                mediaAdapter = new MediaAdapter();
                gridView.setAdapter(mediaAdapter);
                String strHomeDir = savedInstanceState.getString("strHomeDir");
                currentDir = new File(strHomeDir);
                bucketId = savedInstanceState.getLong("bucket_id");
                bucketIds = new ArrayList<>();
                bucketIds.add(String.valueOf(bucketId));
                loadBucketMedia(bucketIds);
                actionBar.setTitle(currentDir.getName());
                fab.setVisibility(View.GONE);

                editMode = savedInstanceState.getBoolean("editMode");
                selectedPositions = savedInstanceState.getIntegerArrayList("arrayListSelect");
                // The title shows the restored count; for example, three saved positions give "3 "
                // followed by the selected string.
                if (editMode) actionBar.setTitle((selectedPositions.size()) + " " + getString(R.string.selected));
            } else if (callFor.equalsIgnoreCase(homePageTag)) {
                editMode = savedInstanceState.getBoolean("editMode");
                selectedPositions = savedInstanceState.getIntegerArrayList("arrayListSelect");
                if (editMode) actionBar.setTitle((selectedPositions.size()) + " " + getString(R.string.selected));

            } else if (callFor.equalsIgnoreCase(createPdfTag)
                    || callFor.equalsIgnoreCase(createAlbumTag)) {
                editMode = savedInstanceState.getBoolean("editMode");
                selectedPositions = savedInstanceState.getIntegerArrayList("arrayListSelect");
                if (editMode) actionBar.setTitle((selectedPositions.size()) + " " + getString(R.string.selected));

            }
        }
        return content;
    }

    /**
     * removeAllViewsInLayout drops the previous grid so that a second inflation does not stack
     * layouts. Inflating with a root attaches the new layout to content and returns that root,
     * which bindViews then searches.
     */
    private void inflateGrid(LayoutInflater inflater, ViewGroup content) {
        content.removeAllViewsInLayout();
        View rootView = inflater.inflate(R.layout.fragragment_image_grid, content);
        bindViews(rootView);
    }

    /**
     * Fills items with the files of the given buckets. The "selectMedia" preference picks the
     * kinds: 1 loads images and videos, 2 images only, 3 videos only, and the PDF picker also
     * skips videos. Images of all buckets come first and then videos, each newest-taken first,
     * before sortItems applies the saved sort choice. An exception stops the load and is logged,
     * but the list gathered so far is still sorted and shown.
     */
    private void loadBucketMedia(List<String> bucketIds) {
        try {
            items.clear();
            // The preference is stored as a string; a non-numeric value throws here, and the catch
            // leaves the list empty.
            int selMedia = Integer.parseInt(prefs.getString("selectMedia", "1"));
            if (selMedia == 1 || selMedia == 2) {
                for (int j = 0; j < bucketIds.size(); j++) {
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // Each id is parsed as a long before it is placed in the quoted selection. A
                    // non-numeric id throws, and the catch ends the whole load.
                    String whereClause = "bucket_id" + " = \"" + Long.parseLong(bucketIds.get(j)) + "\"";
                    String sortOrder = "datetaken" + " DESC";

                    String[] prjection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
                    Cursor cur = getActivity().getContentResolver().query(uri, prjection, whereClause, null, sortOrder);

                    if (cur.moveToFirst()) {
                        int colData = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                        int colId = cur.getColumnIndex(MediaStore.Images.Media._ID);
                        do {
                            // Each file becomes an entry with count 1 and its media _ID as id; the
                            // path serves both as the path and as the name field.
                            items.add(new MediaItem(new File(cur.getString(colData)).getParent(), cur.getString(colData), 1, cur.getLong(colId), cur.getString(colData), imageType));
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            }
            if ((selMedia == 1 || selMedia == 3) && !callFor.equalsIgnoreCase(createPdfTag)) {
                for (int j = 0; j < bucketIds.size(); j++) {
                    Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    String whereClause = "bucket_id" + " = \"" + Long.parseLong(bucketIds.get(j)) + "\"";
                    String sortOrder = "datetaken" + " DESC";
                    String[] prjection = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
                    Cursor cur = getActivity().getContentResolver().query(uri, prjection, whereClause, null, sortOrder);

                    if (cur.moveToFirst()) {
                        // The Images column constants name the same _data and _id columns, so they
                        // find the columns of the video projection.
                        int colData = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                        int colId = cur.getColumnIndex(MediaStore.Images.Media._ID);
                        do {
                            items.add(new MediaItem(new File(cur.getString(colData)).getParent(), cur.getString(colData), 1, cur.getLong(colId), cur.getString(colData), videoType));
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a saved choice, last-modified descending is used.
        String sortType = prefs.getString("SortType", getString(R.string.sort_lastModify));
        String order = prefs.getString("Order", getString(R.string.sort_descending));
        sortItems(sortType, order);

    }

    /**
     * Builds one entry per MediaStore bucket for the home grid. Image buckets are read first,
     * grouped by the raw selection below, and when both kinds are shown each count includes the
     * bucket's videos. Video buckets follow, adding only ids not already present. Without storage
     * permission it returns at once, leaving the previous list and adapter untouched.
     */
    private void loadFolders() {
        if (!MainActivity.checkStoragePermission(getActivity(), false)) return;

        String bucketId = MediaStore.Images.Media.BUCKET_ID;
        String bucketName = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        String dateTaken = MediaStore.Images.Media.DATE_TAKEN;
        String path = MediaStore.Images.Media.DATA;

        String[] prjection = new String[]{bucketId, bucketName, dateTaken, path};

        items.clear();
        int selMedia = Integer.parseInt(prefs.getString("selectMedia", "1"));
        if (selMedia == 1 || selMedia == 2) {

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // If the fragment has lost its activity or is being removed, it returns with items
            // already cleared and without notifying the adapter.
            if (getActivity() == null) return;
            if (isRemoving()) return;
            // The selection closes the implicit WHERE bracket to group rows by bucket.
            Cursor cur = getActivity().getContentResolver().query(
                    uri,
                    prjection,
                    "1) GROUP BY 1,(2",
                    null, "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC");

            if (cur.moveToFirst()) {
                int colBktName = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                @SuppressWarnings("deprecation") int colData = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                @SuppressWarnings("deprecation") int colBktId = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);

                do {
                    String bktName = cur.getString(colBktName);
                    String Data = cur.getString(colData);
                    long lBktId = cur.getInt(colBktId);

                    // Buckets with no display name are skipped.
                    if (bktName != null && bktName.length() > 0) {
                        File f = new File(Data);

                        String whereClause = "bucket_id" + " = \"" + lBktId + "\"";

                        // This query and the video one below only count the rows in this bucket.
                        // The null projection fetches all columns, but only getCount is used.
                        Cursor cur2 = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, whereClause, null, "datetaken" + " DESC");
                        int countTotal = 0;
                        // Example: a bucket with 7 images and 3 videos shows 10 when selectMedia
                        // is 1, and 7 when it is 2.
                        if (selMedia == 1) {
                            whereClause = "bucket_id" + " = \"" + lBktId + "\"";
                            Cursor cur3 = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, whereClause, null, "datetaken" + " DESC");
                            countTotal = cur3.getCount();
                            cur3.close();
                        }
                        // The grouped row's file supplies the thumbnail path and, through its
                        // parent, the folder that is shown and opened; the bucket id becomes the
                        // entry id.
                        items.add(new MediaItem(f.getParent(), f.getAbsolutePath(), cur2.getCount() + countTotal, lBktId, bktName, imageType));
                        cur2.close();
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }
        // When images were loaded too, containsBucket skips ids already added, because those
        // counts already include the videos. With selectMedia 3 the list is empty at this point,
        // so every named video bucket is added with its video count only.
        if (selMedia == 1 || selMedia == 3) {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            prjection = new String[]{MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA};
            Cursor cur = getActivity().getContentResolver().query(
                    uri,
                    prjection,
                    "1) GROUP BY 1,(2",
                    null, "MAX(" + MediaStore.Video.Media.DATE_TAKEN + ") DESC");

            if (cur.moveToFirst()) {
                int colBktName = cur.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
                int colData = cur.getColumnIndex(MediaStore.Video.Media.DATA);
                int colBktId = cur.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID);

                do {
                    String bktName = cur.getString(colBktName);
                    String Data = cur.getString(colData);
                    long lBktId = cur.getInt(colBktId);

                    if (!containsBucket(items, lBktId) && bktName != null && bktName.length() > 0) {
                        File f = new File(Data);

                        // The bucket id goes in as a selection argument instead of being quoted
                        // into the string.
                        String whereClause = "bucket_id" + " = ?";

                        Cursor cur2 = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, whereClause, new String[]{String.valueOf(lBktId)}, "datetaken" + " DESC");
                        items.add(new MediaItem(f.getParent(), f.getAbsolutePath(), cur2.getCount(), lBktId, bktName, videoType));
                        cur2.close();
                    }
                } while (cur.moveToNext());
            }

            cur.close();
        }
        String sort = prefs.getString("SortType", getString(R.string.sort_lastModify));
        String order = prefs.getString("Order", getString(R.string.sort_descending));
        sortItems(sort, order);

    }

    /**
     * Linear scan matching getId against a bucket id; this is meaningful only for folder entries,
     * whose id is the bucket id.
     */
    boolean containsBucket(List<MediaItem> items, long bucketId) {
        for (MediaItem item : items) {
            if (item.getId() == bucketId) return true;
        }
        return false;
    }

    /**
     * Orders items by the chosen type: last-modified time, name ignoring case, or size. In home
     * mode each comparator looks at the folder (parentPath), otherwise at the file (getPath); it
     * sorts ascending and reverses afterwards when the order is descending. An unrecognised type
     * leaves the order alone, but the choice is still saved and the adapter still notified, so the
     * next load uses it.
     */
    void sortItems(String sortType, String order) {
        if (getString(R.string.sort_lastModify).equalsIgnoreCase(sortType)) {
            Collections.sort(items, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem documentItem, MediaItem documentItem2) {
                    File file1;
                    if (callFor.equalsIgnoreCase(homePageTag)) {
                        file1 = new File(documentItem.getParentPath());
                    } else {
                        file1 = new File(documentItem.getPath());
                    }
                    long firstDate = file1.lastModified();
                    File file2;
                    if (callFor.equalsIgnoreCase(homePageTag)) {
                        file2 = new File(documentItem2.getParentPath());
                    } else {
                        file2 = new File(documentItem2.getPath());
                    }
                    long secondDate = file2.lastModified();
                    // lastModified is 0 for a missing file, so vanished files sort as oldest.
                    // Example: times 100 and 200 compare as -1, which puts 100 first before any
                    // reversal.
                    return Double.compare(firstDate, secondDate);
                }
            });
            if (getString(R.string.sort_descending).equalsIgnoreCase(order)) {
                Collections.reverse(items);
            }
        } else if (getString(R.string.sort_name).equalsIgnoreCase(sortType)) {
            Collections.sort(items, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem documentItem, MediaItem documentItem2) {
                    File file1;
                    if (callFor.equalsIgnoreCase(homePageTag)) {
                        file1 = new File(documentItem.getParentPath());
                    } else {
                        file1 = new File(documentItem.getPath());
                    }
                    String firstName = file1.getName();
                    File file2;
                    if (callFor.equalsIgnoreCase(homePageTag)) {
                        file2 = new File(documentItem2.getParentPath());
                    } else {
                        file2 = new File(documentItem2.getPath());
                    }
                    String secondName = file2.getName();
                    // Example: "apple", "Banana", "cherry" stay in that order when ascending;
                    // descending reverses them to "cherry", "Banana", "apple".
                    return String.CASE_INSENSITIVE_ORDER.compare(firstName, secondName);
                }
            });
            if (getString(R.string.sort_descending).equalsIgnoreCase(order)) {
                Collections.reverse(items);
            }
        } else if (getString(R.string.sort_size).equalsIgnoreCase(sortType)) {
            Collections.sort(items, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem documentItem, MediaItem documentItem2) {

                    long firstSize;
                    long secondSize;
                    if (callFor.equalsIgnoreCase(homePageTag)) {
                        // Folder sizes are computed inside the comparator, so every comparison
                        // walks both folder trees on disk again.
                        firstSize = getFolderSize(new File(documentItem.getParentPath()));
                    } else {
                        firstSize = new File(documentItem.getPath()).length();
                    }

                    if (callFor.equalsIgnoreCase(homePageTag)) {
                        secondSize = getFolderSize(new File(documentItem2.getParentPath()));
                    } else {
                        secondSize = new File(documentItem2.getPath()).length();
                    }

                    return Double.compare(firstSize, secondSize);
                }
            });
            if (getString(R.string.sort_descending).equalsIgnoreCase(order)) {
                Collections.reverse(items);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SortType", sortType);
        editor.putString("Order", order);
        // commit writes synchronously, so the saved choice is in place before any later load reads
        // it.
        editor.commit();
        // The picker modes use mediaAdapter too, so only home mode notifies folderAdapter.
        if (callFor.equalsIgnoreCase(homePageTag)) {
            folderAdapter.notifyDataSetChanged();
        } else {
            mediaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sums file lengths under dir, following subfolders recursively. Example: a.jpg of 100 bytes
     * plus sub/b.jpg of 50 bytes gives 150.
     */
    static long getFolderSize(File dir) {
        long size = 0;
        // A folder that is gone or cannot be listed counts as empty.
        File[] files = dir.listFiles();
        if (files == null) return size;
        for (File file : files) {
            if (file.isFile()) {
                size += file.length();
            } else
                size += getFolderSize(file);
        }
        return size;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Tasks report back through this fragment's own onTaskStarted and onTaskCompleted.
        callback = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives activity recreation, so items, selection, mode and the task flag
        // stay in their fields; onConfigurationChanged rebuilds only the views.
        setRetainInstance(true);
    }

    /**
     * Puts the menu into selection state and sets editMode; it needs menu, which only
     * onCreateOptionsMenu assigns. Folders offer no edit, copy or move. The image list offers edit
     * and, when one image is selected, the single-item group. The pickers hide both selection
     * groups and edit, leaving the create group set by onCreateOptionsMenu.
     */
    private void showSelectionMenu() {
        editMode = true;
        menu.setGroupVisible(R.id.folderItem, false);
        menu.setGroupVisible(R.id.imgMultiSelItem, true);
        menu.setGroupVisible(R.id.imgFileOprtn, false);
        if (callFor.equalsIgnoreCase(homePageTag)) {
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_copy).setVisible(false);
            menu.findItem(R.id.action_move).setVisible(false);
        } else if (callFor.equalsIgnoreCase(imageListTag)) {
            menu.findItem(R.id.action_edit).setVisible(true);
            if (selectedPositions.size() == 1) {
                if (videoType.equalsIgnoreCase(items.get(selectedPositions.get(0)).getType())) {
                    menu.setGroupVisible(R.id.imgSelItem, false);
                } else {
                    menu.setGroupVisible(R.id.imgSelItem, true);
                }
            }
        } else if (callFor.equalsIgnoreCase(createAlbumTag) || callFor.equalsIgnoreCase(createPdfTag)) {
            menu.setGroupVisible(R.id.imgMultiSelItem, false);
            menu.setGroupVisible(R.id.imgSelItem, false);
            menu.findItem(R.id.action_edit).setVisible(false);
        }
    }

    /**
     * Clears the selection and restores the browse menu, with the app name as title. In the
     * pickers, leaving selection also pops the back stack, so backing out of an album or PDF
     * picker returns to the screen below.
     */
    private void exitEditMode() {
        editMode = false;
        selectedPositions.clear();
        menu.setGroupVisible(R.id.imgSelItem, false);
        menu.setGroupVisible(R.id.imgMultiSelItem, false);
        menu.setGroupVisible(R.id.imgFileOprtn, false);
        menu.setGroupVisible(R.id.folderItem, true);
        actionBar.setTitle(getString(R.string.app_name));

        if (callFor.equalsIgnoreCase(homePageTag)) {
            folderAdapter.notifyDataSetChanged();
        } else if (callFor.equalsIgnoreCase(GalleryFragment.this.imageListTag)) {
            menu.findItem(R.id.action_camera).setVisible(false);
            mediaAdapter.notifyDataSetChanged();
        } else if (callFor.equalsIgnoreCase(createAlbumTag)
                || callFor.equalsIgnoreCase(createPdfTag)) {
            menu.setGroupVisible(R.id.createAlbumItem, false);
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * After a cut or copy, shows the paste and cancel group and clears the local selection, while
     * SelectionHolder keeps the paths. With editMode false the user can open another folder, whose
     * onCreateOptionsMenu sees the holder's mode and shows this menu again for pasting there.
     */
    private void showFileOperationMenu() {
        editMode = false;
        menu.setGroupVisible(R.id.folderItem, false);
        menu.setGroupVisible(R.id.imgSelItem, false);
        menu.setGroupVisible(R.id.imgMultiSelItem, false);
        menu.setGroupVisible(R.id.imgFileOprtn, true);
        menu.findItem(R.id.action_createPdf).setVisible(false);
        selectedPositions.clear();
        if (callFor.equalsIgnoreCase(homePageTag)) {
            folderAdapter.notifyDataSetChanged();
        } else if (callFor.equalsIgnoreCase(imageListTag)) {
            mediaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Every id returns true, unknown ones included through default, so no menu click is passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        ArrayList<File> selDocs = new ArrayList<>();
        ArrayList<Long> selId = new ArrayList<>();
        ArrayList<String> selAlbum = new ArrayList<>();

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_move:

                // Folders contribute only their directory path; files in the image list add path,
                // id and type as parallel entries. The picker modes add nothing here.
                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (callFor.equalsIgnoreCase(homePageTag)) {
                        SelectionHolder.instance.selectedPaths.add(items.get(selectedPositions.get(i)).getParentPath());
                    } else if (callFor.equalsIgnoreCase(imageListTag)) {
                        SelectionHolder.instance.selectedPaths.add(items.get(selectedPositions.get(i)).getPath());
                        SelectionHolder.instance.selectedIds.add(items.get(selectedPositions.get(i)).getId());
                        SelectionHolder.instance.selectedTypes.add(items.get(selectedPositions.get(i)).getType());
                    }
                }
                // Any mode other than browse disables long-press selection until the operation is
                // pasted or cancelled.
                SelectionHolder.instance.setMode("Cut");
                actionBar.setTitle(SelectionHolder.instance.getMode() + "(" + SelectionHolder.instance.selectedPaths.size() + ")");

                showFileOperationMenu();
                return true;
            case R.id.action_copy:

                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (callFor.equalsIgnoreCase(homePageTag)) {
                        SelectionHolder.instance.selectedPaths.add(items.get(selectedPositions.get(i)).getParentPath());
                    } else if (callFor.equalsIgnoreCase(imageListTag)) {
                        SelectionHolder.instance.selectedPaths.add(items.get(selectedPositions.get(i)).getPath());
                        SelectionHolder.instance.selectedIds.add(items.get(selectedPositions.get(i)).getId());
                        SelectionHolder.instance.selectedTypes.add(items.get(selectedPositions.get(i)).getType());
                    }
                }
                SelectionHolder.instance.setMode("Copy");
                actionBar.setTitle(SelectionHolder.instance.getMode() + "(" + SelectionHolder.instance.selectedPaths.size() + ")");

                showFileOperationMenu();
                return true;
            case R.id.action_createPdf:
                // In the image list the PDF is named after the folder; an empty selection only
                // shows a toast.
                if (selectedPositions.size() > 0) {
                    createPdf(currentDir.getName());
                } else {
                    Toast.makeText(getContext(), "Please select atleast one image", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.paste:
                pasteFiles();
                return true;
            case R.id.delete:

                // Home mode gathers bucket ids and folder paths, while the image list gathers
                // files, ids and types directly.
                ArrayList<Long> selImgIds = new ArrayList<>();
                ArrayList<String> selImgType = new ArrayList<>();
                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (callFor.equalsIgnoreCase(homePageTag)) {
                        SelectionHolder.instance.selectedPaths.add(items.get(selectedPositions.get(i)).getParentPath());
                        selId.add(items.get(selectedPositions.get(i)).getId());
                        selAlbum.add(items.get(selectedPositions.get(i)).getParentPath());
                    } else {
                        SelectionHolder.instance.selectedPaths.add(items.get(selectedPositions.get(i)).getPath());
                        selDocs.add(new File(items.get(selectedPositions.get(i)).getPath()));
                        selImgIds.add(items.get(selectedPositions.get(i)).getId());
                        selImgType.add(items.get(selectedPositions.get(i)).getType());
                    }
                }

                actionBar.setTitle(SelectionHolder.instance.getMode() + "(" + SelectionHolder.instance.selectedPaths.size() + ")");
                // The delete takes the lists above; the holder is emptied so a cancelled delete
                // leaves nothing for a later cut or copy.
                SelectionHolder.instance.reset();
                // Folder deletes are expanded to every image and video file in the chosen buckets,
                // replacing the empty file lists with three index-parallel lists.
                if (callFor.equalsIgnoreCase(homePageTag)) {
                    HashMap<String, Object> result = getMediaFilesByBucket(selId);
                    selDocs = (ArrayList<File>) result.get("Files");
                    selImgIds = (ArrayList<Long>) result.get("ImgDetail");
                    selImgType = (ArrayList<String>) result.get("FileType");
                }
                showDeleteConfirmation(selDocs, selImgIds, selImgType, selAlbum);
                // Selection ends as soon as the dialog is shown; the dialog carries the lists
                // built here in its arguments.
                exitEditMode();
                return true;
            case R.id.action_edit:
                // Edits the first selected file through a chooser, granting read and write access
                // to its file URI.
                Uri uri = Uri.fromFile(new File(items.get(selectedPositions.get(0)).getPath()));
                Intent i = new Intent(Intent.ACTION_EDIT);
                i.setDataAndType(uri, "image/*");
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(Intent.createChooser(i, null));
                exitEditMode();
                return true;
            case R.id.action_sortFolder:
                showSortDialog();
                return true;
            case R.id.action_camera:
                // Without camera permission nothing is started here.
                if (!MainActivity.checkCameraPermission(getActivity())) return true;
                startActivityForResult(cameraIntent(), REQUEST_CAMERA);
                return true;
            case R.id.action_properties:
                showProperties();
                return true;
            case R.id.nav_share:
                // Sends every selected file in one ACTION_SEND_MULTIPLE intent. Folders are
                // expanded to all their files through getMediaFilesByBucket, and files in the
                // image list are added directly.
                Intent shareImagesIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareImagesIntent.setType("image/*");
                ArrayList<Uri> imageList = new ArrayList<>();
                ArrayList<Long> selBucketIds = new ArrayList<>();
                for (int j = 0; j < selectedPositions.size(); j++) {
                    if (callFor.equalsIgnoreCase(homePageTag)) {
                        selBucketIds.add(items.get(selectedPositions.get(j)).getId());
                    } else if (callFor.equalsIgnoreCase(imageListTag)) {
                        File fileName = new File(items.get(selectedPositions.get(j)).getPath());
                        Uri imageURI = Uri.fromFile(fileName);
                        imageList.add(imageURI);
                    }

                }
                if (callFor.equalsIgnoreCase(homePageTag)) {
                    HashMap<String, Object> result = getMediaFilesByBucket(selBucketIds);
                    ArrayList<File> files = (ArrayList<File>) result.get("Files");
                    for (int k = 0; k < files.size(); k++) {
                        Uri imageURI = Uri.fromFile(files.get(k));
                        imageList.add(imageURI);
                    }

                }

                shareImagesIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageList);
                getActivity().startActivity(Intent.createChooser(shareImagesIntent, getActivity().getResources().getString(R.string.share_result)));
                exitEditMode();
                return true;
            case R.id.cancel:
                cancelFileOperation();
                return true;
            case R.id.createAlbum:
                // Creates Pictures/<albumName> under external storage; if that exists,
                // <albumName>_copy in currentDir (the storage root in this mode) is used instead.
                // Example: with Pictures/Trips present, the copies go to Trips_copy at the storage
                // root. The files are copied, not moved, using the same flag that pasteFiles uses
                // for Copy.
                if (callFor.equalsIgnoreCase(createAlbumTag)) {
                    File newDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES, albumName);
                    if (newDir.exists()) {
                        newDir = new File(currentDir, albumName + "_copy");
                    }
                    newDir.mkdirs();
                    for (int j = 0; j < selectedPositions.size(); j++) {
                        SelectionHolder.instance.selectedPaths.add(items.get(selectedPositions.get(j)).getPath());
                        SelectionHolder.instance.selectedIds.add(items.get(selectedPositions.get(j)).getId());
                        SelectionHolder.instance.selectedTypes.add(items.get(selectedPositions.get(j)).getType());
                    }
                    // The task flag and the dialog are set before the task starts, so a recreation
                    // during the copy shows the dialog again.
                    callback.onTaskStarted();
                    progressDialog = ProgressDialog.show(getActivity(), "", "Please Wait", false, false);
                    new CopyFilesTask(getActivity(), newDir.getAbsolutePath(), SelectionHolder.instance.selectedPaths, false, callback, new Runnable() {
                        @Override
                        public void run() {
                            // When the copy is done, the holder is reset, the folders are reloaded
                            // and the picker is popped off the back stack.
                            SelectionHolder.instance.reset();
                            if (getActivity() != null) {
                                if (isRemoving()) return;
                                loadFolders();
                                getActivity().getSupportFragmentManager().popBackStack();
                                progressDialog.dismiss();
                                callback.onTaskCompleted();
                            }
                        }
                    }, getActivity(), SelectionHolder.instance.selectedIds, SelectionHolder.instance.selectedTypes).execute();
                } else if (callFor.equalsIgnoreCase(createPdfTag)) {
                    // The PDF picker hands the selection to createPdf under the typed name.
                    createPdf(albumName);
                }
                return true;

            default:
                return true;
        }
    }

    /**
     * Writes the selected files, in tap order, into <storage>/<app name>/PDF/<fileName>.pdf on a
     * background task; the directory is created when missing.
     */
    private void createPdf(String fileName) {
        File pdfDir = new File(Environment.getExternalStorageDirectory() + File.separator
                + getString(R.string.app_name) + File.separator + "PDF");
        if (!pdfDir.exists()) {
            pdfDir.mkdirs();
        }
        File targetFile = new File(pdfDir, fileName + ".pdf");
        ArrayList<File> files = new ArrayList<>();
        for (int i1 = 0; i1 < selectedPositions.size(); i1++) {
            files.add(new File(items.get(selectedPositions.get(i1)).getPath()));
        }
        new PdfCreatorTask(files, targetFile).execute();
    }

    /**
     * Receives the choice from SortDialog and re-sorts the current list without reloading it.
     */
    @Override
    public void onSort(String sortType, String order) {
        sortItems(sortType, order);
    }

    /**
     * Ends a pending cut or copy, and also runs after a paste finishes. It empties
     * SelectionHolder, restores the browse menu and reloads the list from MediaStore so that moved
     * or copied files show. The pickers get neither a reload nor a title change.
     */
    private void cancelFileOperation() {
        SelectionHolder.instance.reset();
        selectedPositions.clear();
        menu.setGroupVisible(R.id.imgSelItem, false);
        menu.setGroupVisible(R.id.imgMultiSelItem, false);
        menu.setGroupVisible(R.id.imgFileOprtn, false);
        menu.setGroupVisible(R.id.folderItem, true);
        menu.findItem(R.id.action_createPdf).setVisible(true);
        if (callFor.equalsIgnoreCase(homePageTag)) {
            loadFolders();
        } else if (callFor.equalsIgnoreCase(imageListTag)) {
            loadBucketMedia(bucketIds);
        }
        if (callFor.equalsIgnoreCase(homePageTag)) {
            actionBar.setTitle(getString(R.string.app_name));
            folderAdapter.notifyDataSetChanged();
        } else if (callFor.equalsIgnoreCase(GalleryFragment.this.imageListTag)) {
            menu.findItem(R.id.action_camera).setVisible(false);
            actionBar.setTitle(currentDir.getName());
            mediaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the menu on every call and keeps the reference that all menu helpers use. Without a
     * selection, a pending cut or copy takes precedence; otherwise the browse groups depend on the
     * mode, and the pickers start straight in selection. With editMode set, as after recreation,
     * the selection menus are rebuilt.
     */
    @Override
    public void onCreateOptionsMenu(Menu aMenu, MenuInflater inflater) {
        super.onCreateOptionsMenu(aMenu, inflater);
        // Clearing first removes any items already in the menu before the inflate adds this
        // layout's items.
        aMenu.clear();
        menu = aMenu;
        inflater.inflate(R.menu.image_grid, aMenu);
        if (!editMode) {
            if (!"BROWSE".equalsIgnoreCase(SelectionHolder.instance.getMode())) {
                if (callFor.equalsIgnoreCase(homePageTag)) {
                    editMode = false;
                    menu.setGroupVisible(R.id.folderItem, false);
                    menu.setGroupVisible(R.id.imgFileOprtn, true);
                    // In home mode the paste item is hidden, leaving the rest of the operation
                    // group.
                    menu.findItem(R.id.paste).setVisible(false);
                    menu.findItem(R.id.action_createPdf).setVisible(false);
                    return;
                }
                showFileOperationMenu();
                return;
            } else if (callFor.equalsIgnoreCase(homePageTag)) {
                menu.setGroupVisible(R.id.folderItem, true);
                menu.findItem(R.id.action_createPdf).setVisible(false);

            } else if (callFor.equalsIgnoreCase(imageListTag)) {
                menu.setGroupVisible(R.id.folderItem, true);
                menu.findItem(R.id.action_camera).setVisible(false);
                menu.findItem(R.id.action_createPdf).setVisible(true);
            } else if (callFor.equalsIgnoreCase(createAlbumTag)
                    || callFor.equalsIgnoreCase(createPdfTag)) {
                menu.setGroupVisible(R.id.folderItem, false);
                menu.setGroupVisible(R.id.imgFileOprtn, false);
                menu.findItem(R.id.action_createPdf).setVisible(false);
                menu.setGroupVisible(R.id.createAlbumItem, true);
                // Picker screens start in selection mode at once, so every tap toggles an entry.
                showSelectionMenu();
            }

        } else {
            if (callFor.equalsIgnoreCase(imageListTag)) {
                showSelectionMenu();
                // Reapplies the tap handler's single-item rule to the restored selection.
                if (selectedPositions != null && selectedPositions.size() > 0) {
                    if (selectedPositions.size() <= 1) {
                        if (selectedPositions.size() == 1) {

                            if (videoType.equalsIgnoreCase(items.get(selectedPositions.get(0)).getType())) {
                                menu.setGroupVisible(R.id.imgSelItem, false);
                            } else {
                                menu.setGroupVisible(R.id.imgSelItem, true);
                            }
                        }
                    } else {
                        menu.setGroupVisible(R.id.imgSelItem, false);
                    }
                }
            } else if (callFor.equalsIgnoreCase(homePageTag)) {
                menu.setGroupVisible(R.id.folderItem, false);
                menu.setGroupVisible(R.id.imgFileOprtn, true);
                menu.findItem(R.id.paste).setVisible(false);
                menu.findItem(R.id.action_createPdf).setVisible(false);
                showSelectionMenu();
            } else if (callFor.equalsIgnoreCase(createAlbumTag)
                    || callFor.equalsIgnoreCase(createPdfTag)) {
                menu.setGroupVisible(R.id.folderItem, false);
                menu.setGroupVisible(R.id.imgFileOprtn, false);
                menu.findItem(R.id.action_createPdf).setVisible(false);
                menu.setGroupVisible(R.id.createAlbumItem, true);
                showSelectionMenu();
            }
        }
    }

    /**
     * Runs when the delete dialog closes. On delete, DeleteFilesTask receives the dialog's lists;
     * when it finishes, the holder is reset and the list named by caller is reloaded. On cancel,
     * selection mode is left.
     */
    @Override
    public void onConfirm(boolean isDelete, ArrayList<File> selDocs, List<Long> selImgIds, ArrayList<String> selImgTypes, ArrayList<String> selAlbum, final String caller) {
        if (isDelete) {
            try {
                callback.onTaskStarted();
                progressDialog = ProgressDialog.show(getActivity(), "", "Please Wait", false, false);
                new DeleteFilesTask(selDocs, getActivity(), selImgIds, selImgTypes, selAlbum, callback, new Runnable() {

                    @Override
                    public void run() {
                        SelectionHolder.instance.reset();
                        // The caller saved with the request decides which list to reload after
                        // deleting, while the fragment is still in its activity.
                        if (getActivity() != null || isAdded()) {
                            if (caller.equalsIgnoreCase(homePageTag))
                                loadFolders();
                            else
                                loadBucketMedia(bucketIds);
                        }
                        callback.onTaskCompleted();
                    }
                }).execute();
            } catch (Exception e) {

            }

        } else {
            exitEditMode();
        }
    }

    /**
     * Public reload of the folder grid; it notifies folderAdapter, which exists only in home mode.
     */
    public void reloadFolders() {
        loadFolders();
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * The capture into a new file under DCIM/Camera. MainActivity starts it too, after the camera
     * permission is granted.
     */
    Intent cameraIntent() {
        // The path is kept because the camera writes to the given URI and returns no path;
        // onActivityResult registers this file.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = createCameraImageFile();
        capturedImagePath = f.getAbsolutePath();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return cameraIntent;
    }

    /**
     * Builds a new file name, IMG_yyyyMMdd_HHmmss.jpg, in DCIM/Camera, creating the folder if
     * needed; returns null when the folder cannot be created. Two captures within the same second
     * get the same name.
     */
    private static File createCameraImageFile() {
        File file = null;
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        boolean result = true;
        if (!path.exists()) {
            result = path.mkdirs();
        }
        if (result) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            file = new File(path.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }
        return file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful capture is inserted into MediaStore with its file path so that queries list
        // it, and then the folders reload.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {

                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Images.Media.DATA, capturedImagePath);
                values.put(MediaStore.Images.Media.MIME_TYPE, "Image/*");
                getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                reloadFolders();
                return;
            }
        }
        // Otherwise, in home mode, a result for request code 1 (the value REQUEST_CAMERA starts
        // with) still reloads the folders.
        if (requestCode == 1 && callFor.equalsIgnoreCase(homePageTag)) {
            loadFolders();
        }
    }

    /**
     * Lists every image and then every video in each given bucket, newest-taken first. It returns
     * three index-parallel lists under "Files", "ImgDetail" (media ids) and "FileType", and each
     * query has its own try, so a failure skips only that query. Example: a bucket with two images
     * and one video gives three entries, typed Image, Image, Video. Callers cast the values to
     * ArrayList, which is what is stored.
     */
    private HashMap<String, Object> getMediaFilesByBucket(List<Long> bucketId) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        List<File> files = new ArrayList<>();
        List<Long> imgDetail = new ArrayList<>();
        List<String> fileType = new ArrayList<>();

        for (int j = 0; j < bucketId.size(); j++) {
            try {
                String whereClause = "bucket_id" + " = \"" + String.valueOf(bucketId.get(j)) + "\"";
                String sortOrder = "datetaken" + " DESC";
                String[] prjection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
                Cursor cur = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, prjection, whereClause, null, sortOrder);

                if (cur.moveToFirst()) {
                    int colData = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                    int colId = cur.getColumnIndex(MediaStore.Images.Media._ID);
                    do {
                        File s = new File(cur.getString(colData));
                        files.add(s);
                        imgDetail.add(cur.getLong(colId));
                        fileType.add(imageType);
                    } while (cur.moveToNext());
                }
                cur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String whereClause = "bucket_id" + " = \"" + String.valueOf(bucketId.get(j)) + "\"";
                String sortOrder = "datetaken" + " DESC";
                String[] prjection = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME};
                Cursor cur = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, prjection, whereClause, null, sortOrder);

                if (cur.moveToFirst()) {
                    int colData = cur.getColumnIndex(MediaStore.Video.Media.DATA);
                    int colId = cur.getColumnIndex(MediaStore.Video.Media._ID);
                    do {
                        File s = new File(cur.getString(colData));
                        files.add(s);
                        imgDetail.add(cur.getLong(colId));
                        fileType.add(videoType);
                    } while (cur.moveToNext());
                }
                cur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        result.put("Files", files);
        result.put("ImgDetail", imgDetail);
        result.put("FileType", fileType);
        return result;
    }

    /**
     * Pastes SelectionHolder's paths into currentDir: Cut runs CopyFilesTask with the move flag
     * true, Copy with false. The task flag and the progress dialog are set first. On completion
     * the holder is reset and cancelFileOperation reloads the list and restores the menu.
     */
    private void pasteFiles() {
        callback.onTaskStarted();
        progressDialog = ProgressDialog.show(getActivity(), "", "Please Wait", false, false);
        CopyFilesTask copyFilesTask = null;
        if ("Cut".equalsIgnoreCase(SelectionHolder.instance.getMode())) {
            copyFilesTask = new CopyFilesTask(getActivity(), currentDir.getAbsolutePath(), SelectionHolder.instance.selectedPaths, true, callback, new Runnable() {
                @Override
                public void run() {
                    SelectionHolder.instance.reset();
                    // The move may end after the fragment has left its activity.
                    if (getActivity() != null || isAdded()) cancelFileOperation();
                    callback.onTaskCompleted();
                }
            }, getActivity(), SelectionHolder.instance.selectedIds, SelectionHolder.instance.selectedTypes);
        } else if ("Copy".equalsIgnoreCase(SelectionHolder.instance.getMode())) {
            copyFilesTask = new CopyFilesTask(getActivity(), currentDir.getAbsolutePath(), SelectionHolder.instance.selectedPaths, false, callback, new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null || isAdded()) {
                        SelectionHolder.instance.reset();
                        cancelFileOperation();
                    }
                    callback.onTaskCompleted();
                }
            }, getActivity(), SelectionHolder.instance.selectedIds, SelectionHolder.instance.selectedTypes);
        } else {
            return;
        }
        copyFilesTask.execute();
    }

    @Override
    public void onTaskStarted() {
        // Marks a task as running; the flag is saved with the state and cleared in onTaskCompleted.
        taskRunning = true;
    }

    /**
     * Grid adapter for file entries in the image list and the pickers; it reads items and the
     * selection from the fragment.
     */
    class MediaAdapter extends BaseAdapter {

        /**
         * 60 dp in pixels, for example 120 at a density of 2; image and video entries replace this
         * width with MATCH_PARENT.
         */
        int thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

        public MediaAdapter() {
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; the click handlers work by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.view_doc_grid_item, parent, false);
                holder = new MediaViewHolder();
                convertView.setTag(holder);
            } else {
                // Recycled cells keep their holder in the tag, but the views are looked up again
                // each time.
                holder = (MediaViewHolder) convertView.getTag();
            }
            holder.image = (ImageView) convertView.findViewById(R.id.folderImage);
            holder.videoIndicator = (ImageView) convertView.findViewById(R.id.videoIndicator);
            holder.setPosition(position);
            String imageUri = "";
            ViewGroup.LayoutParams ll = holder.image.getLayoutParams();
            ll.width = thumbSize;
            File f = new File(items.get(position).getPath());
            if (imageType.equalsIgnoreCase(items.get(position).getType())) {
                ll.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The old bitmap is cleared so that a recycled cell does not show the previous
                // image while the new one loads.
                holder.image.setImageBitmap(null);
                imageUri = "file:///" + f.getPath();
                holder.videoIndicator.setVisibility(View.GONE);
            } else if (videoType.equalsIgnoreCase(items.get(position).getType())) {
                ll.width = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.image.setImageBitmap(null);
                imageUri = "file:///" + f.getPath();
                holder.videoIndicator.setVisibility(View.VISIBLE);
            }
            // Glide loads thumbnails for images and videos alike from the file URI,
            // centre-cropped, with a transparent placeholder; an unknown type leaves the URI
            // empty.
            Glide.with(convertView.getContext())
                    .load(imageUri)
                    .centerCrop()
                    .placeholder(R.drawable.bgtransparent)
                    .crossFade()
                    .into(holder.image);
            // Alpha is set both ways because a recycled cell may carry the dimming of another
            // position.
            if (editMode && selectedPositions.contains(position)) {
                convertView.setAlpha(.45f);
            } else {
                convertView.setAlpha(1f);
            }
            return convertView;
        }

        class MediaViewHolder {
            ImageView image, videoIndicator;
            int position;

            public void setPosition(int pos) {
                position = pos;
            }
        }
    }

    /**
     * Static dialog that lists folders from "dirDocs" with checkboxes; OK sends the ids of the
     * ticked ones to a new picker screen. Being static, it gets everything through its arguments.
     */
    public static class AlbumListDialog extends DialogFragment {
        int dialogWidth;
        private String homeDir, type, albumName;
        /**
         * Whatever comes in through the arguments, the AlbumListAdapter constructor replaces this
         * with an empty list, so only boxes ticked in this dialog reach the picker.
         */
        private ArrayList<String> selectedIds = new ArrayList<>();
        private ArrayList<MediaItem> dirDocs;
        private final String imageType = "Image";

        public AlbumListDialog() {
            dirDocs = new ArrayList<>();
        }

        private void setupList(View v) {
            Button btnOk = (Button) v.findViewById(R.id.ok);
            btnOk.setVisibility(View.VISIBLE);
            ListView lstAlbum = (ListView) v.findViewById(R.id.lstAlbumList);
            AlbumListAdapter adapter = new AlbumListAdapter(type);
            lstAlbum.setAdapter(adapter);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new GalleryFragment();
                    Bundle args = new Bundle();
                    // Must equal GalleryFragment's createAlbumTag, which this static class cannot
                    // read; the picker switches itself to PDF when type is "Pdf".
                    args.putString("callFor", "ImageListToCreateAlbum");
                    args.putString("homeDir", homeDir);
                    args.putString("albumName", albumName);
                    args.putStringArrayList("id", selectedIds);
                    args.putString("type", type);

                    fragment.setArguments(args);

                    ((MainActivity) getActivity()).showFragment(fragment, true);
                    // The dialog closes once the picker screen has been requested.
                    getDialog().dismiss();
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View view = inflater.inflate(R.layout.dialog_album_list, container, false);

            // Landscape uses two thirds of the screen width, portrait the width less 50 px.
            // Example: a 1920 px landscape width gives 1280, and a 1080 px portrait width gives
            // 1030.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dialogWidth = metrics.widthPixels - (metrics.widthPixels / 3);
            } else {
                dialogWidth = metrics.widthPixels - 50;
            }
            if (getArguments() != null) {
                homeDir = getArguments().getString("homeDir");
                albumName = getArguments().getString("albumName");
                type = getArguments().getString("type");
                selectedIds = getArguments().getStringArrayList("id");
                dirDocs = getArguments().getParcelableArrayList("dirDocs");

            }
            setupList(view);
            return view;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog newDialog = super.onCreateDialog(savedInstanceState);
            // The title feature must be requested before the dialog's content is set, so it is
            // done here rather than in onCreateView.
            newDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return newDialog;
        }

        @Override
        public void onStart() {
            super.onStart();

            Dialog dialog = getDialog();
            if (dialog != null) {
                // Size and white background are applied once the dialog has started; getDialog is
                // null when the fragment is not shown as a dialog.
                dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        }

        class AlbumItemHolder {
            CheckBox checkBox;
        }

        /**
         * For a PDF only image entries are listed; for an album the list is dirDocs itself.
         * arrCheck is sized by dirDocs, which is never smaller than the filtered list, and is
         * indexed by list position.
         */
        class AlbumListAdapter extends BaseAdapter {
            List<MediaItem> items;
            boolean[] arrCheck;
            String Type;

            AlbumListAdapter(String type) {
                Type = type;
                selectedIds = new ArrayList<>();
                arrCheck = new boolean[dirDocs.size()];
                items = new ArrayList<>();
                if (type.equalsIgnoreCase("Pdf")) {
                    for (int i = 0; i < dirDocs.size(); i++) {
                        if (dirDocs.get(i).getType().equalsIgnoreCase(imageType)) {
                            items.add(dirDocs.get(i));
                        }
                    }
                } else {
                    items = dirDocs;
                }
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                AlbumItemHolder holder;

                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.view_album_list_item, parent, false);
                    holder = new AlbumItemHolder();
                    convertView.setTag(holder);

                } else {
                    holder = (AlbumItemHolder) convertView.getTag();
                }
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.chkAlbumName);
                // The row position travels on the checkbox tag, so the listener finds the right
                // entry even after the view is recycled.
                holder.checkBox.setTag(position);

                File fileName = new File(items.get(position).getParentPath());
                holder.checkBox.setText(fileName.getName());
                // setChecked runs while a recycled box still has its previous listener. That
                // listener reads the new tag and this row's own stored state, so it only
                // re-applies that state, and the contains check avoids a duplicate id.
                holder.checkBox.setChecked(arrCheck[position]);

                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Integer pos = (Integer) buttonView.getTag();
                        if (isChecked) {
                            // Ids are stored as strings to match the string list put into the
                            // picker's arguments.
                            if (!selectedIds.contains(String.valueOf(items.get(pos).getId()))) {
                                selectedIds.add(String.valueOf(items.get(pos).getId()));
                                arrCheck[pos] = true;
                            }
                        } else {
                            selectedIds.remove(String.valueOf(items.get(pos).getId()));
                            arrCheck[pos] = false;
                        }

                    }
                });
                return convertView;
            }
        }
    }

    /**
     * Shows a progress dialog and marks the task running before writing. Afterwards it leaves
     * selection mode and opens the generated PDFs, or tells that the PDF could not be written.
     */
    class PdfCreatorTask extends AsyncTask<Void, Void, Void> {
        ArrayList<File> files;
        File targetFile;
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask makes the write
         * visible there.
         */
        boolean failed = false;

        PdfCreatorTask(ArrayList<File> files, File targetFile) {
            this.files = files;
            this.targetFile = targetFile;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                PdfUtil pdfUtil = new PdfUtil();
                try {
                    // An exception from writing marks the task failed; a failure in constructing
                    // PdfUtil reaches only the outer catch and is logged without setting failed.
                    pdfUtil.writePdf(files, getActivity(), targetFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // callback is this fragment, so onTaskCompleted also clears the flag and dismisses the
            // dialog.
            taskRunning = false;
            if (callback != null) callback.onTaskCompleted();
            progressDialog.dismiss();
            // The writing may end after the fragment has left its activity.
            if (getActivity() == null) return;
            exitEditMode();
            // A failed PDF is reported, and the list of generated PDFs is not opened for it.
            if (failed) {
                Toast.makeText(getActivity(), R.string.pdf_failed_msg, Toast.LENGTH_LONG).show();
                return;
            }
            PdfFragment fragment = new PdfFragment();
            ((MainActivity) getActivity()).showFragment(fragment, true);
        }

        /**
         * Runs on the UI thread before writing starts; the new dialog replaces the one held in the
         * field.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) callback.onTaskStarted();
            taskRunning = true;
            progressDialog = ProgressDialog.show(getActivity(), "", "Please Wait", false, false);
        }
    }

    @Override
    public void onMediaChanged() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Neither view reloads on this notification.
                if (callFor.equalsIgnoreCase(homePageTag)) {
                } else if (callFor.equalsIgnoreCase(GalleryFragment.this.imageListTag)) {
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Loading is synchronous on the UI thread, so the spinner is turned on and off within the
        // same call.
        refreshLayout.setRefreshing(true);
        if (callFor.equalsIgnoreCase(homePageTag)) {
            loadFolders();
        } else if (callFor.equalsIgnoreCase(imageListTag)) {
            loadBucketMedia(bucketIds);
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that is still open when the fragment is destroyed.
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onTaskCompleted() {
        // Reached from the task callbacks on completion; it clears the flag that is saved with the
        // state and dismisses the dialog if one is open.
        taskRunning = false;
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // A task marked running at save time gets a fresh progress dialog; the retained
            // instance still receives that task's onTaskCompleted, which dismisses it.
            taskRunning = savedInstanceState.getBoolean("isTaskRunning");
            if (taskRunning) {
                progressDialog = ProgressDialog.show(getActivity(), "", "Please Wait", false, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView and in onActivityCreated.
        outState.putString("strHomeDir", currentDir.getAbsolutePath());
        outState.putLong("bucket_id", bucketId);
        outState.putString("callFor", callFor);
        outState.putIntegerArrayList("arrayListSelect", selectedPositions);
        outState.putBoolean("editMode", editMode);
        outState.putBoolean("isTaskRunning", taskRunning);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the grid into the FrameLayout from onCreateView so that layout resources for
        // the new configuration are used; bindViews reloads from the arguments and resets the
        // selection.
        inflateGrid(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Home mode resets the title, which a selection or a file operation may have replaced.
        if (callFor.equalsIgnoreCase(homePageTag))
            actionBar.setTitle(getString(R.string.app_name));
        if (contentObserver == null) {
            contentObserver = new MediaContentObserver(this);
        }

        // Both URIs are watched with descendants included; the same observer instance is used so
        // the single unregister call in onPause removes both.
        getActivity().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        getActivity().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes are observed only while the fragment
        // is resumed.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * Grid adapter for home mode: each cell shows the folder name taken from parentPath, a
     * thumbnail from the entry's sample file and the item count computed by loadFolders.
     */
    class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.view_gallerygrid_item, parent, false);
                holder = new FolderViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (FolderViewHolder) convertView.getTag();
            }
            holder.childCount = (TextView) convertView.findViewById(R.id.childCount);
            holder.folderName = (TextView) convertView.findViewById(R.id.folderName);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.image);

            File f = new File(items.get(position).getParentPath());

            holder.folderName.setText("" + f.getName());
            int count;
            String imageUri = "file:///" + items.get(position).getPath();
            Glide.with(convertView.getContext())
                    .load(imageUri)
                    .centerCrop()
                    .placeholder(R.drawable.bgtransparent)
                    .crossFade()
                    .into(holder.thumbnail);

            count = items.get(position).getCount();
            holder.childCount.setText("" + count);

            // Same dimming rule as the file grid, set both ways for recycled cells.
            if (editMode && selectedPositions.contains(position)) {
                convertView.setAlpha(.45f);
            } else {
                convertView.setAlpha(1f);
            }
            return convertView;
        }

        class FolderViewHolder {
            TextView folderName;
            TextView childCount;
            ImageView thumbnail;
        }
    }
}
