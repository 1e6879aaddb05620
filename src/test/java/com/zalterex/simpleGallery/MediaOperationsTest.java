/*
 * Checks the gallery's selection mode and file operations on real files under the test storage
 * folder. openFolder writes three pictures into two folders, starts the app and taps one home
 * tile. The tests then long-press and tap grid items, choose toolbar menu items and answer dialogs
 * through AppTestBase helpers, and check the file system, the media store's paths, the grid and
 * the toolbar title. SelectionHolder.instance carries the selection and any pending copy or move
 * from one folder to another, so several tests check that its mode returns to BROWSE after an
 * operation.
 */
package com.zalterex.simpleGallery;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaOperationsTest extends AppTestBase {
    /**
     * Set by openFolder and used afterwards to check whether each file still exists and still has
     * a media-store row.
     */
    File a, b, c;

    /** Holiday holds a (its newest) and b, Family (the newest) c; the given tile's folder is opened. */
    void openFolder(int tile) throws Exception {
        // On the home screen Family is tile 0 and Holiday is tile 1. Inside Holiday, a is item 0
        // and b is item 1, and every index below depends on that order.
        a = picture("Holiday", "a.png", 10, 300);
        b = picture("Holiday", "b.png", 20, 200);
        c = picture("Family", "c.png", 30, 400);
        start();
        tap(tile);
    }

    /** The intent inside the chooser that the app started last. */
    Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Fails at once if the app started the inner intent directly instead of wrapping it in a
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void longPressSelectsTapsToggleAndBackLeaves() throws Exception {
        openFolder(1);
        longPress(0);
        assertEquals("1 selected", title());
        // Selected items are dimmed to alpha 0.45 and return to 1 when they are deselected or when
        // selection ends.
        assertEquals(.45f, grid().getChildAt(0).getAlpha(), 0.01f);
        assertTrue(visible(R.id.action_move));
        tap(1);
        assertEquals("2 selected", title());
        tap(1);
        assertEquals("1 selected", title());
        assertEquals(1f, grid().getChildAt(1).getAlpha(), 0.01f);

        // Back is sent as a key-up to the fragment's view rather than through the activity, so
        // leaving selection here depends on a key listener on that view.
        shown().getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(visible(R.id.action_move));
        assertEquals(1f, grid().getChildAt(0).getAlpha(), 0.01f);
        // Once selection mode is over, a tap opens the pager instead of toggling the item.
        tap(0);
        assertTrue(shown() instanceof ImagePagerFragment);
    }

    @Test
    public void copyThenPasteInAnotherFolderKeepsTheSource() throws Exception {
        openFolder(1);
        longPress(0);
        menu(R.id.action_copy);
        assertEquals("Copy(1)", title());
        // Back leaves Holiday for the home screen while the copy stays pending; tile 0 then opens
        // Family, where paste is offered.
        activity.onBackPressed();
        settle();
        tap(0);
        assertTrue(visible(R.id.paste));
        menu(R.id.paste);

        assertTrue(new File(storage, "Family/a.png").exists());
        assertTrue(a.exists());
        assertTrue(mediaStore().contains(new File(storage, "Family/a.png").getAbsolutePath()));
        assertTrue(mediaStore().contains(a.getAbsolutePath()));
        // Family now holds c and the copied a.
        assertEquals(2, grid().getAdapter().getCount());
        assertEquals("BROWSE", SelectionHolder.instance.getMode());
    }

    @Test
    public void moveThenPasteRemovesTheSourceAndItsRow() throws Exception {
        openFolder(1);
        // Item 1 is b.
        longPress(1);
        menu(R.id.action_move);
        assertEquals("Cut(1)", title());
        activity.onBackPressed();
        settle();
        tap(0);
        menu(R.id.paste);

        assertTrue(new File(storage, "Family/b.png").exists());
        assertFalse(b.exists());
        assertFalse(mediaStore().contains(b.getAbsolutePath()));
    }

    @Test
    public void copiesIntoTheSameFolderKeepTheExtensionAndOverwriteNothing() throws Exception {
        openFolder(1);
        longPress(0);
        menu(R.id.action_copy);
        menu(R.id.paste);
        longPress(1);
        menu(R.id.action_copy);
        // The first paste into the same folder names the copy a Copy.png, and that copy becomes
        // item 1. Copying it again gives a Copy Copy.png, because " Copy" is inserted before the
        // extension each time and no existing file is replaced.
        menu(R.id.paste);
        String[] names = new File(storage, "Holiday").list();
        java.util.Arrays.sort(names);
        assertEquals("[a Copy Copy.png, a Copy.png, a.png, b.png]", java.util.Arrays.toString(names));
        assertEquals(4, grid().getAdapter().getCount());
    }

    @Test
    public void moveFinishingAfterTheAppClosedStillMovesTheFile() throws Exception {
        openFolder(1);
        longPress(1);
        menu(R.id.action_move);
        activity.onBackPressed();
        settle();
        tap(0);
        // The held work keeps the paste's background task from running until finish(held), so the
        // activity is destroyed in between. The move must still complete and the mode must still
        // reset.
        List<Runnable> held = holdBackgroundWork();
        menu(R.id.paste);
        controller.pause().stop().destroy();
        finish(held);
        assertTrue(new File(storage, "Family/b.png").exists());
        assertFalse(b.exists());
        assertEquals("BROWSE", SelectionHolder.instance.getMode());
    }

    @Test
    public void cancelDropsThePendingOperation() throws Exception {
        openFolder(1);
        longPress(0);
        menu(R.id.action_copy);
        menu(R.id.cancel);
        assertEquals("BROWSE", SelectionHolder.instance.getMode());
        assertTrue(SelectionHolder.instance.selectedPaths.isEmpty());
        assertEquals("Holiday", title());
        assertFalse(visible(R.id.paste));
    }

    @Test
    public void deleteInAFolderAsksThenRemovesFilesAndRows() throws Exception {
        openFolder(1);
        longPress(0);
        menu(R.id.delete);
        // Cancelling keeps a. The copy that follows shows a count of 1, proving the cancelled
        // delete left no selection behind.
        click(dialog("DeleteConfirmationDialogFragment"), R.id.cancel);
        assertTrue(a.exists());
        longPress(1);
        menu(R.id.action_copy);
        assertEquals("Copy(1)", title());
        menu(R.id.cancel);

        longPress(0);
        menu(R.id.delete);
        click(dialog("DeleteConfirmationDialogFragment"), R.id.ok);
        assertFalse(a.exists());
        assertFalse(mediaStore().contains(a.getAbsolutePath()));
        assertEquals(1, grid().getAdapter().getCount());
    }

    @Test
    public void deleteOnTheHomeScreenRemovesTheWholeFolder() throws Exception {
        openFolder(0);
        activity.onBackPressed();
        settle();
        longPress(1);
        menu(R.id.delete);
        click(dialog("DeleteConfirmationDialogFragment"), R.id.ok);
        // On the home screen a delete removes the folder itself, so the media store keeps only c's
        // row and one tile remains.
        assertFalse(new File(storage, "Holiday").exists());
        assertEquals(1, mediaStore().size());
        assertEquals(1, grid().getChildCount());
        assertEquals("Family", ((TextView) grid().getChildAt(0).findViewById(R.id.folderName)).getText().toString());
    }

    @Test
    public void shareSendsTheSelectedFilesOrAHomeFoldersFiles() throws Exception {
        openFolder(1);
        longPress(1);
        tap(0);
        // longPress(1) selects b and tap(0) adds a, and the stream list follows that order: b,
        // then a.
        menu(R.id.nav_share);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("[" + Uri.fromFile(b) + ", " + Uri.fromFile(a) + "]", files.toString());

        activity.onBackPressed();
        settle();
        longPress(1);
        menu(R.id.nav_share);
        // On the home screen a long-pressed folder shares all of its files, so Holiday gives two.
        assertEquals(2, chosen().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void editOffersTheFirstSelectedPicture() throws Exception {
        openFolder(1);
        longPress(1);
        assertTrue(visible(R.id.action_edit));
        menu(R.id.action_edit);
        Intent edit = chosen();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // b was selected first, so it is the picture offered for editing.
        assertEquals(Uri.fromFile(b), edit.getData());
    }

    @Test
    public void propertiesShowTheFileOrTheFolderAndTotals() throws Exception {
        openFolder(1);
        longPress(0);
        tap(1);
        menu(R.id.action_properties);
        View properties = dialog("Properties");
        assertEquals("Name: 2 items", ((TextView) properties.findViewById(R.id.name)).getText().toString());
        // With two files selected, the name shows the item count, the size shows their total, and
        // the copy-path button is hidden.
        assertEquals("Size: " + PropertiesFragment.formatSize(a.length() + b.length()),
                ((TextView) properties.findViewById(R.id.size)).getText().toString());
        assertEquals(View.GONE, properties.findViewById(R.id.copyPath).getVisibility());
        click(properties, R.id.cancel);

        activity.onBackPressed();
        settle();
        // On the home screen item 0 is Family, whose location is the storage root.
        longPress(0);
        menu(R.id.action_properties);
        properties = dialog("Properties");
        assertEquals("Name: Family", ((TextView) properties.findViewById(R.id.name)).getText().toString());
        assertEquals(storage.getAbsolutePath(), ((TextView) properties.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void cameraAsksPermissionThenRegistersTheCapture() throws Exception {
        openFolder(0);
        activity.onBackPressed();
        settle();
        menu(R.id.action_camera);
        // Without the grant, the camera item only asks for permission, and nothing it starts may
        // be a capture.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(shadowOf(activity).getNextStartedActivity().getAction()));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu(R.id.action_camera);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app is expected to create an empty file in DCIM/Camera named IMG_ with an
        // eight-digit and a six-digit stamp before starting the capture.
        File[] taken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, taken.length);
        File photo = taken[0];
        assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // The grid still has two tiles because the empty file is not yet in the media store; once
        // the result registers it, a third tile appears.
        assertEquals(2, grid().getChildCount());

        java.nio.file.Files.write(photo.toPath(), new byte[8]);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        settle();
        assertTrue(mediaStore().contains(photo.getAbsolutePath()));
        assertEquals(3, grid().getChildCount());
    }
}
