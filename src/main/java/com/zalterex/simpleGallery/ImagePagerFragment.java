/*
 * Shows the media of one album as swipeable full-screen pages and acts on the page in view.
 * onCreateView reads the album id, start page and folder from its arguments. loadImages fills
 * items from the MediaStore image and video tables, sortImages reorders them by the saved
 * preferences, and the inner adapter builds one page per item from that same list. Menu actions
 * work on the current page: open, share, set as, properties, hand-off to SelectionHolder, and
 * delete, which goes through DeleteConfirmDialog and comes back in onConfirm. pageIndex follows
 * the selected page so that rotation and menu setup resume on it.
 */
package com.zalterex.simpleGallery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImagePagerFragment extends Fragment implements DeleteConfirmDialog.DeleteConfirmListener {

    /**
     * Type tags stored in each MediaItem and compared with equalsIgnoreCase; they match the
     * "Image" and "Video" strings that FileUtils checks.
     */
    private final String videoType = "Video";
    private final String imageType = "Image";

    /**
     * Shared by the adapter and every menu action; pager positions are indexes into this list, so
     * any removal or reorder has to be followed by notifyDataSetChanged.
     */
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private ImagePagerAdapter pagerAdapter;

    private File docDir;
    ViewPager pager;
    SharedPreferences preferences;
    /**
     * Page to show; set from the arguments or saved state in onCreateView and kept current by
     * onPageSelected.
     */
    int pageIndex = 0;

    /**
     * Null until onCreateOptionsMenu runs; onPageSelected checks it before toggling menu items.
     */
    Menu optionsMenu;

    /**
     * Rebuilds items from the MediaStore: the bucket's images first, then its videos, each newest
     * DATE_TAKEN first, and sortImages may reorder them afterwards. Any exception, such as an
     * unparsable selectMedia value, is printed and leaves whatever was added so far.
     */
    private void loadImages(long id) {

        try {

            // The bucket id is put in double quotes inside the selection text, e.g. id 123 gives
            // bucket_id = "123".
            String where = MediaStore.Images.Media.BUCKET_ID + " = \"" + id + "\"";

            items.clear();

            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

            // selectMedia as GalleryFragment.loadBucketMedia reads it, so the pages are the grid's tiles.
            int selMedia = Integer.parseInt(preferences.getString("selectMedia", "1"));
            // A selectMedia of 1 queries both tables, 2 only images and 3 only videos; any other
            // number leaves both cursors null and the list empty.
            final Cursor imageCursor = selMedia != 1 && selMedia != 2 ? null : getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    where, null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");

            if (imageCursor != null && imageCursor.moveToFirst()) {
                do {
                    int nameColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int idColumn = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);

                    // Each item keeps the parent folder, the full path, the MediaStore _ID used
                    // later for deletes, and its type tag.
                    items.add(new MediaItem(
                            new File(imageCursor.getString(nameColumn)).getParent(),
                            imageCursor.getString(nameColumn),
                            1,
                            imageCursor.getLong(idColumn),
                            imageCursor.getString(nameColumn),
                            imageType
                    ));


                } while (imageCursor.moveToNext());
            }
            // Closed after iterating; a query that matches no rows still returns a cursor that
            // needs closing.
            if (imageCursor != null) imageCursor.close();

            // # Query for video...
            final Cursor vidCursor = selMedia != 1 && selMedia != 3 ? null : getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.BUCKET_ID + " = \"" + id + "\"", null,
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");


            if (vidCursor != null && vidCursor.moveToFirst()) {
                do {
                    int nameColumn = vidCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    int idColumn = vidCursor.getColumnIndex(MediaStore.Video.Media._ID);

                    items.add(new MediaItem(
                            new File(vidCursor.getString(nameColumn)).getParent(),
                            vidCursor.getString(nameColumn),
                            1,
                            vidCursor.getLong(idColumn),
                            vidCursor.getString(nameColumn),
                            videoType
                    ));


                } while (vidCursor.moveToNext());
            }
            if (vidCursor != null) vidCursor.close();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_edit_image_pager, container, false);
        pager = (ViewPager) view.findViewById(R.id.pager);

        setHasOptionsMenu(true);

        // The same preferences file, named after the app, holds selectMedia, SortType and Order.
        preferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

        // The adapter reads items through the enclosing fragment, so it sees the reassignment
        // below.
        pagerAdapter = new ImagePagerAdapter(this);
        items = new ArrayList<MediaItem>();

        if (getArguments() != null) {

            docDir = new File(getArguments().getString("docDir"));

            if (docDir != null) {
                // Loads and sorts before the adapter is attached, so the first pages are built in
                // their final order.
                loadImages(getArguments().getLong("id"));

                String sortType = preferences.getString("SortType", getString(R.string.sort_lastModify));
                String sortValue = preferences.getString("Order", getString(R.string.sort_descending));
                sortImages(sortType, sortValue);
            }

            // selPageNo is used as an index into the list as it stands after sorting.
            pageIndex = getArguments().getInt("selPageNo");
        }

        // Saved state wins over the arguments, so after recreation the pager resumes on the page
        // last selected rather than the one first opened.
        if(savedInstanceState != null){
            docDir = new File(savedInstanceState.getString("docDir"));
            pageIndex = savedInstanceState.getInt("pageNo");
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {   }

            @Override
            public void onPageSelected(int position) {
                // Called on every page change, before the page index and title are updated.
                MainActivity.showAdIfDue();
                // pageIndex has to follow the pager so that onSaveInstanceState and
                // onCreateOptionsMenu work on the page in view.
                pageIndex = position;

                ((MainActivity) getActivity()).getSupportActionBar().setTitle(new File(items.get(position).filePath).getName());


                // # Enable/Disable menu option with respect to view item(image/video)
                if (imageType.equalsIgnoreCase(items.get(position).getType())) {

                    // The title is already set by this point, so returning early only skips the
                    // menu toggles.
                    if(optionsMenu ==null)
                        return;

                    // Edit and Set as are shown for images and hidden for videos, matching
                    // onCreateOptionsMenu for pages reached by swiping.
                    MenuItem editItem = optionsMenu.findItem(R.id.action_edit);
                    // Set options visible
                    editItem.setVisible(true);

                    MenuItem setAsItem = optionsMenu.findItem(R.id.action_setAs);
                    // Set options visible
                    setAsItem.setVisible(true);
                }
                else if (videoType.equalsIgnoreCase(items.get(position).getType())) {

                    if(optionsMenu ==null)
                        return;

                    MenuItem editItem = optionsMenu.findItem(R.id.action_edit);
                    // Set options Invisible
                    editItem.setVisible(false);

                    MenuItem setAsItem = optionsMenu.findItem(R.id.action_setAs);
                    // Set options Invisible
                    setAsItem.setVisible(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {    }
        });
        pager.setAdapter(pagerAdapter);
        // This call and the title line below need pageIndex to fall inside items; get throws
        // IndexOutOfBoundsException otherwise.
        pager.setCurrentItem(pageIndex);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(new File(items.get(pageIndex).filePath).getName());
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance keeps this object, with its items and pageIndex, across configuration
        // changes; onCreateView still runs again and reloads the list from the arguments.
        super.onCreate(savedInstanceState);

        // # to inform to add option menu
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops entries added by the activity or by earlier inflations, so only
        // this fragment's menu shows.
        menu.clear();

        inflater.inflate(R.menu.image_pager, menu);

        optionsMenu = menu;

        // Visibility follows the item at pageIndex, the same rule onPageSelected applies.
        if(imageType.equalsIgnoreCase(items.get(pageIndex).getType())){

           MenuItem editItem =  menu.findItem(R.id.action_edit);
           // Set options visible
            editItem.setVisible(true);

            MenuItem setAsItem = menu.findItem(R.id.action_setAs);
            // Set options visible
            setAsItem.setVisible(true);
        }
        else if (videoType.equalsIgnoreCase(items.get(pageIndex).getType())) {

            MenuItem editItem = menu.findItem(R.id.action_edit);
            // Set options Disable
            editItem.setVisible(false);

            MenuItem setAsItem = menu.findItem(R.id.action_setAs);
            // Set options Disable
            setAsItem.setVisible(false);
        }
    }

    /**
     * Builds one page view for each entry of the fragment's items; the pages are plain Views,
     * which is why isViewFromObject compares identity.
     */
    class ImagePagerAdapter extends PagerAdapter {

        /**
         * Kept from the constructor; page data is read straight from the enclosing fragment's
         * fields.
         */
        ImagePagerFragment fragment;

        ImagePagerAdapter(Fragment frag) {
            fragment = (ImagePagerFragment) frag;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            View view = (View) object;
            // The page root passed in has no tag under this key, because instantiateItem sets it
            // on the inner ImageView, so indexOf searches for null. items only ever holds new
            // MediaItem objects, so the result is -1, and POSITION_NONE makes the pager rebuild
            // every page after notifyDataSetChanged.
            int index = items.indexOf(view.getTag(R.id.pageImage));
            return index == -1 ? POSITION_NONE : index;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // # Inflating the view
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.frag_edit_image, null);
            ImageView img = (ImageView) v.findViewById(R.id.pageImage);
            ImageView indicator = (ImageView) v.findViewById(R.id.videoIndicator);

            // The tag goes on the inner ImageView, not on the page root v that the pager keeps as
            // its object.
            img.setTag(R.id.pageImage, "pos" + position);
            // # Data
            String imgPath = "";
            File f = new File(items.get(position).getPath());

            // Images and videos both load their own file through Glide; videos also show an
            // indicator that opens the file in another app when tapped.
            if(imageType.equalsIgnoreCase(items.get(position).getType())) {
                imgPath = "file:///" + f.getPath();
                indicator.setVisibility(View.GONE);
            }
            else if (videoType.equalsIgnoreCase(items.get(position).getType())) {
                imgPath = "file:///" + f.getPath();
                indicator.setVisibility(View.VISIBLE);
            }

            // The listener looks up items at tap time using the captured position.
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileUtils.openFile(items.get(position).getPath(), getActivity());
                }
            });

            // load the media into the page
            Glide.with(container.getContext()).load(imgPath).placeholder(R.drawable.bgtransparent).crossFade().into(img);

            // The same View is added to the container and returned as the page key, and
            // destroyItem removes it.
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every action works on pager.getCurrentItem(), and the method returns true for any id,
        // whether it is handled or not.
        int id = item.getItemId();

        switch (id) {

            case R.id.action_openWith:

                // Open with and Edit both pass the file to FileUtils.openFile, which lets the
                // system pick an app for its MIME type.
                FileUtils.openFile(items.get(pager.getCurrentItem()).getPath(), getActivity());
                break;

            case R.id.action_edit:
                FileUtils.openFile(items.get(pager.getCurrentItem()).getPath(), getActivity());
                break;

            // Move and copy hand the shown item to SelectionHolder; a folder's Paste acts on it.
            case R.id.action_move:
                holdCurrentItem();
                SelectionHolder.instance.setMode("Cut");
                break;
            case R.id.action_copy:
                holdCurrentItem();
                SelectionHolder.instance.setMode("Copy");
                break;
            // Deletion waits for the dialog; the actual removal happens in onConfirm.
            case R.id.delete: {
                int i = pager.getCurrentItem();
                confirmDelete(new File(items.get(i).getPath()), items.get(i).getId(), items.get(i).getType());
                break;
            }
            case R.id.action_properties:
                showProperties();
                break;

            case R.id.nav_share: {

                // The MIME type follows the item's type tag; EXTRA_STREAM carries a file uri of
                // the shown item, together with a subject and text taken from resources.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                int i = pager.getCurrentItem();
                String packageName = getActivity().getPackageName();

                if (items.get(i).getType().equalsIgnoreCase("Image")){
                    shareIntent.setType("image/*");
                }
                else if (items.get(i).getType().equalsIgnoreCase("Video"))
                    shareIntent.setType("video/*");

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.share_app_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.share_app_text)+" \nhttps://play.google.com/store/apps/details?id=" + packageName);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(items.get(i).getPath())));
                getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getResources().getString(R.string.share_result)));
                break;
            }

            case R.id.action_setAs:
                Uri mediaUri = Uri.fromFile(new File(items.get(pager.getCurrentItem()).getPath()));

                Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(mediaUri, "image/*");
                intent.putExtra("mimeType", "image/jpeg");
                startActivity(Intent.createChooser(intent, getString(R.string.setAs)));
        }
        return true;
    }

    /**
     * Appends to all three SelectionHolder lists together, so index i in each describes the same
     * item; repeated taps keep adding entries.
     */
    void holdCurrentItem() {
        MediaItem item = items.get(pager.getCurrentItem());
        SelectionHolder.instance.selectedPaths.add(item.getPath());
        SelectionHolder.instance.selectedIds.add(item.getId());
        SelectionHolder.instance.selectedTypes.add(item.getType());
    }

    void showProperties() {
        MediaItem selItem = items.get(pager.getCurrentItem());
        ArrayList<MediaItem> selectedDocs = new ArrayList<>();
        selectedDocs.add(selItem);

        // PropertiesDialog receives a one-item list under "SelDoc", with "ImageList" passed as
        // CallFor.
        PropertiesDialog dialog = new PropertiesDialog();
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("SelDoc", selectedDocs);
        extras.putString("CallFor", "ImageList");
        dialog.setArguments(extras);
        dialog.show(getFragmentManager(), "Properties");
    }

    /**
     * Packs the single file into the four parallel string lists that DeleteConfirmDialog reads.
     * The album list stays empty, and callFor "ImageList" makes the dialog read ids and types as
     * well.
     */
    void confirmDelete(File selectedFile, long id, String type) {

        DeleteConfirmDialog dialog = DeleteConfirmDialog.newInstance(this);
        Bundle args = new Bundle();
        final ArrayList<String> imgSelectedFile = new ArrayList<>();
        final ArrayList<String> imgSelId = new ArrayList<>();
        final ArrayList<String> imgSelAlbum = new ArrayList<>();
        final ArrayList<String> imgSelType = new ArrayList<>();
        
        imgSelectedFile.add(selectedFile.getAbsolutePath());
        imgSelId.add(String.valueOf(id));
        imgSelType.add(type);

        args.putStringArrayList("selectedDocs", imgSelectedFile);
        args.putStringArrayList("selectedImgId", imgSelId);
        args.putStringArrayList("selectedImgType", imgSelType);
        args.putStringArrayList("selAlbum", imgSelAlbum);
        args.putString("callFor", "ImageList");
        dialog.setArguments(args);

        dialog.show(getFragmentManager(), "DeleteConfirmation");
    }

    /**
     * Each branch sorts ascending by its key and reverses the list for descending order; an
     * unrecognised type keeps the loaded order. Example: sizes 30, 10, 20 sort to 10, 20, 30, and
     * descending gives 30, 20, 10.
     */
    void sortImages(String type, String order) {

        if (getString(R.string.sort_lastModify).equalsIgnoreCase(type)) {
            Collections.sort(items, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem obj1, MediaItem obj2) {
                    return compareByDate(obj1, obj2);
                }

                public int compareByDate(MediaItem first, MediaItem second) {
                    File f1 = new File(first.getPath());
                    File f2 = new File(second.getPath());

                    // lastModified returns 0 for a file that no longer exists, so such items sort
                    // as oldest.
                    double lastModifiedTime1 = f1.lastModified();
                    double lastModifiedTime2 = f2.lastModified();

                    return Double.compare(lastModifiedTime1, lastModifiedTime2);
                }
            });

            // # Check sort-order
            if (getString(R.string.sort_descending).equalsIgnoreCase(order))
                Collections.reverse(items);
        }
        // # Sort by name
        else if (getString(R.string.sort_name).equalsIgnoreCase(type)) {
            Collections.sort(items, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem obj1, MediaItem obj2) {
                    return compareByName(obj1, obj2);
                }

                public int compareByName(MediaItem first, MediaItem second) {
                    String f1 = new File(first.getPath()).getName();
                    String f2 = new File(second.getPath()).getName();

                    // Case-insensitive, so "b.jpg" and "B.jpg" compare equal and "a.png" comes
                    // before "B.jpg".
                    return String.CASE_INSENSITIVE_ORDER.compare(f1, f2);
                }
            });
            // # Check sort-order
            if (getString(R.string.sort_descending).equalsIgnoreCase(order))
                Collections.reverse(items);
        }
        // # sort by size
        else if (getString(R.string.sort_size).equalsIgnoreCase(type)) {
            Collections.sort(items, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem obj1, MediaItem obj2) {
                    return compareBySize(obj1, obj2);
                }

                public int compareBySize(MediaItem first, MediaItem second) {
                    File f1 = new File(first.getPath());
                    File f2 = new File(second.getPath());
                    return Double.compare(f1.length(), f2.length());
                }
            });

            // # Check sort-order
            if (getString(R.string.sort_descending).equalsIgnoreCase(order))
                Collections.reverse(items);
        }


        // Without this call the pager would keep showing pages built for the old order.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // docDir and pageIndex are the two values read back in onCreateView when
        // savedInstanceState is present.
        outState.putString("docDir", docDir.getAbsolutePath());
        outState.putInt("pageNo", pageIndex);
    }

    @Override
    public void onConfirm(boolean yes, ArrayList<File> selectedFile, List<Long> imageIds, ArrayList<String> types, ArrayList<String> albums, String callFor) {

        // Cancel arrives with yes set to false and changes nothing.
        if (yes) {

            // The dialog carries one file, so index 0 is the item chosen in confirmDelete. The
            // item is then removed at the pager's current page, which is the page the dialog was
            // opened from.
            FileUtils.deleteFile(selectedFile.get(0), getActivity(), imageIds.get(0), types.get(0));

            // Remove the current file from the list.
            items.remove(pager.getCurrentItem());

            // # nothing left to show
            if (items.size() == 0) {
                // With no items left the pager has nothing to show, so the fragment pops itself
                // off the back stack.
                getFragmentManager().popBackStack();
            } else
                pagerAdapter.notifyDataSetChanged();

            pagerAdapter.notifyDataSetChanged();
        }
    }
}
