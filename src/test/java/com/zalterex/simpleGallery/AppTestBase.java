/*
 * Shared Robolectric harness: each test writes real PNG or dummy video files into external
 * storage, scans them into a stub MediaProvider, launches MainActivity with storage permission
 * granted, and then drives the UI through helpers that run the main looper and lay the window out
 * again after every action. AsyncTask work runs inline by default, so results are ready after
 * settle; holdBackgroundWork lets a test hold that work back instead. Static state in Glide,
 * FileProvider and SelectionHolder is reset around each test.
 */
package com.zalterex.simpleGallery;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.media.MediaProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the Launcher does, over pictures written to external storage, and drives it
 * as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Registered under the media authority so the app's MediaStore queries reach the stub.
     */
    MediaProvider provider;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void setUpHost() {
        provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Background work runs on the calling thread as soon as a task executes, so only the
        // results posted to the main thread wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The selection is held in a singleton and would otherwise carry over between tests.
        SelectionHolder.instance.reset();
    }

    /**
     * Glide and FileProvider keep static state that would carry one test's storage into the next.
     * Glide's loader threads are stopped first: a load finishing after the test would post into
     * the next test's main looper before its package is installed.
     */
    @After
    public void tearDownStatics() throws Exception {
        // Null when no image was loaded, in which case there are no loader threads to stop.
        Object glide = field(Glide.class, null, "glide");
        if (glide != null) {
            // Reaches the two executor services through private fields, so these field names must
            // match the Glide library in use.
            Object jobs = field(Engine.class, field(Glide.class, glide, "engine"), "engineJobFactory");
            for (String name : new String[]{"diskCacheService", "sourceService"}) {
                ExecutorService loader = (ExecutorService) field(jobs.getClass(), jobs, name);
                loader.shutdownNow();
                // Waits up to ten seconds for running loads to end before the singleton is torn
                // down.
                loader.awaitTermination(10, TimeUnit.SECONDS);
            }
        }
        // tearDown is not public, hence reflection; it drops the Glide singleton so the next test
        // builds a fresh one.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        ((Map<?, ?>) field(FileProvider.class, null, "sCache")).clear();
    }

    /**
     * Reads a declared field, a static one when owner is null; only fields declared on type itself
     * are found, not inherited ones.
     */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A picture of width x height pixels, last modified at the given second; its folder takes the
     * time of the file written last, since folders created within one clock tick would tie.
     */
    File picture(String folder, String name, int width, long second) throws Exception {
        File file = new File(storage, folder + "/" + name);
        file.getParentFile().mkdirs();
        // A square image, width pixels on each side, written as a real PNG so image decoders can
        // read it.
        ImageIO.write(new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB), "png", file);
        file.setLastModified(second * 1000);
        file.getParentFile().setLastModified(second * 1000);
        return file;
    }

    /**
     * Unlike picture, this writes 64 zero bytes under a video name rather than a decodable video;
     * the file and its folder get the given time the same way.
     */
    File video(String folder, String name, long second) throws Exception {
        File file = new File(storage, folder + "/" + name);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[64]);
        file.setLastModified(second * 1000);
        file.getParentFile().setLastModified(second * 1000);
        return file;
    }

    /** Chooses Settings' "Media to show" (1 both, 2 images, 3 videos) as a tap on its entry does. */
    ListPreference chooseMedia(String value) {
        // A separate SettingPrefActivity is built so the preference's own change listener handles
        // the value, as the real settings screen would.
        SettingPrefActivity settings = Robolectric.buildActivity(SettingPrefActivity.class).setup().get();
        ListPreference selectMedia = (ListPreference) settings.findPreference("selectMedia");
        // Calls the change listener directly, so the choice takes effect only through what that
        // listener does; the returned preference exposes the summary it set.
        selectMedia.getOnPreferenceChangeListener().onPreferenceChange(selectMedia, value);
        return selectMedia;
    }

    /** Scans storage, launches MainActivity and allows storage access as the start does. */
    void start() {
        // The scan must come before the launch so the first MediaStore query already sees the
        // files.
        MediaProvider.scan(provider.getContext(), storage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The grant is recorded first and then reported to the activity, as the system does after
        // the user allows the prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Lets the load started by the grant finish and lays the grid out.
        settle();
    }

    /** Background work of the tasks started from now on waits in the list until the test runs it. */
    List<Runnable> holdBackgroundWork() {
        List<Runnable> held = new ArrayList<>();
        // Each task's background work is added to held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Does the held work and delivers its results to the main thread. */
    void finish(List<Runnable> held) {
        // Runs the work in the order it was queued, then idles the main looper so the results
        // posted back are delivered.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is posted and lays the window out again, as a frame would. */
    void settle() {
        // Advances the clock 50 ms so short delayed posts also run, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View window = activity.getWindow().getDecorView();
        // GridView creates its child tiles during layout, so getChildAt works only after this
        // measure and layout pass over the window's current size.
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
    }

    Fragment shown() {
        // The fragment currently in the activity's container: home, a folder, or the pager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    GridView grid() {
        // Only valid while the shown fragment has a gridFiles view.
        return (GridView) shown().getView().findViewById(R.id.gridFiles);
    }

    /** A home tile's folder name and count. */
    String tile(int position) {
        View tile = grid().getChildAt(position);
        // For example, a Family folder with two files reads as Family 2.
        return ((TextView) tile.findViewById(R.id.folderName)).getText() + " " + ((TextView) tile.findViewById(R.id.childCount)).getText();
    }

    Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    String title() {
        return String.valueOf(toolbar().getTitle());
    }

    void tap(int position) {
        // Goes through the grid's item click listener as a tap would, with id 0.
        grid().performItemClick(grid().getChildAt(position), position, 0);
        settle();
    }

    void longPress(int position) {
        // Invokes the grid's long-click listener directly with id 0.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getChildAt(position), position, 0);
        settle();
    }

    /** Taps a toolbar menu item. */
    void menu(int id) {
        // Runs the item's action as a tap on the menu would.
        toolbar().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    boolean visible(int id) {
        return toolbar().getMenu().findItem(id).isVisible();
    }

    /** The dialog shown under tag, with its view. */
    View dialog(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when the tag is unknown, the fragment has no dialog, or the dialog is no longer
        // showing; tests assert null to prove a dialog closed.
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) return null;
        View window = dialog.getDialog().getWindow().getDecorView();
        // Dialog windows are not laid out by settle, so they are measured here within 480 x 800
        // before their views are used.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        // The fragment's own content view, where the dialog's controls are found by id.
        return dialog.getView();
    }

    void click(View view, int id) {
        // Clicks the view with that id and then lets the app react.
        view.findViewById(id).performClick();
        settle();
    }

    /** FAB, one of its choices, and the name typed into the name dialog; returns that dialog. */
    View askName(int choice, String name) {
        // The FAB opens its choices, and the second click picks one of them.
        click(shown().getView(), R.id.fab);
        click(shown().getView(), choice);
        // The name dialog is expected to be shown under the CreateFolderAlbum tag.
        View dialog = dialog("CreateFolderAlbum");
        ((EditText) dialog.findViewById(R.id.folderOrFileName)).setText(name);
        return dialog;
    }

    /** The FAB's album or PDF flow: named, from both home folders, with the given tiles. */
    void createFromFolders(int choice, String name, int... tiles) {
        // Confirms the typed name, which leads to the folder list shown as AlbumList.
        click(askName(choice, name), R.id.ok);
        ListView folders = (ListView) dialog("AlbumList").findViewById(R.id.lstAlbumList);
        // Expects exactly two home folders; both are ticked so every picture can be selected.
        assertEquals(2, folders.getChildCount());
        folders.getChildAt(0).findViewById(R.id.chkAlbumName).performClick();
        folders.getChildAt(1).findViewById(R.id.chkAlbumName).performClick();
        click(dialog("AlbumList"), R.id.ok);
        // The selection screen titles itself Select.
        assertEquals("Select", title());
        for (int tile : tiles) tap(tile);
        // The same toolbar item confirms the selection whichever choice started the flow.
        menu(R.id.createAlbum);
    }

    /** The file paths of MediaStore's rows, images then videos. */
    List<String> mediaStore() {
        List<String> paths = new ArrayList<>();
        for (android.net.Uri uri : new android.net.Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            // Sorted by _data, so paths come out alphabetically within each URI.
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_data"}, null, null, "_data")) {
                while (cursor.moveToNext()) paths.add(cursor.getString(0));
            }
        }
        return paths;
    }
}
