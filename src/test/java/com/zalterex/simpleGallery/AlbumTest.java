package com.zalterex.simpleGallery;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AlbumTest extends AppTestBase {

    /** FAB, Album, and the name typed into the name dialog; returns that dialog. */
    View askName(String name) {
        click(shown().getView(), R.id.fab);
        click(shown().getView(), R.id.createAlbum);
        View dialog = dialog("CreateFolderAlbum");
        ((EditText) dialog.findViewById(R.id.folderOrFileName)).setText(name);
        return dialog;
    }

    void makeAlbum(String name) {
        click(askName(name), R.id.ok);
        ListView folders = (ListView) dialog("AlbumList").findViewById(R.id.lstAlbumList);
        assertEquals(2, folders.getChildCount());
        folders.getChildAt(0).findViewById(R.id.chkAlbumName).performClick();
        folders.getChildAt(1).findViewById(R.id.chkAlbumName).performClick();
        click(dialog("AlbumList"), R.id.ok);
        assertEquals("Select", title());
        tap(0);
        tap(1);
        tap(3);
        menu(R.id.createAlbum);
    }

    @Test
    public void albumGetsTheChosenMediaAndTheHomeScreenListsIt() throws Exception {
        picture("Holiday", "beach.png", 8, 400);
        picture("Holiday", "sun.png", 8, 300);
        picture("Family", "mom.png", 8, 200);
        picture("Family", "dad.png", 8, 100);
        start();
        makeAlbum("Trip");

        File trip = new File(storage, "Pictures/Trip");
        String[] copied = trip.list();
        Arrays.sort(copied);
        assertEquals("[beach.png, dad.png, sun.png]", Arrays.toString(copied));
        assertTrue(new File(storage, "Holiday/beach.png").exists());
        assertTrue(shown() instanceof GalleryFragment);
        assertEquals(3, grid().getChildCount());
        boolean listed = false;
        for (int i = 0; i < grid().getChildCount(); i++) {
            View tile = grid().getChildAt(i);
            listed |= "Trip 3".equals(((TextView) tile.findViewById(R.id.folderName)).getText() + " "
                    + ((TextView) tile.findViewById(R.id.childCount)).getText());
        }
        assertTrue(listed);
    }

    @Test
    public void aSecondAlbumOfTheSameNameLandsBesidePictures() throws Exception {
        picture("Holiday", "beach.png", 8, 400);
        picture("Holiday", "sun.png", 8, 300);
        picture("Family", "mom.png", 8, 200);
        picture("Family", "dad.png", 8, 100);
        new File(storage, "Pictures/Trip").mkdirs();
        start();
        makeAlbum("Trip");
        assertEquals(3, new File(storage, "Trip_copy").list().length);
    }

    @Test
    public void anEmptyNameIsRefusedAndCancelChangesNothing() throws Exception {
        picture("Holiday", "beach.png", 8, 400);
        start();
        View dialog = askName("");
        click(dialog, R.id.ok);
        assertNotNull(((EditText) dialog.findViewById(R.id.folderOrFileName)).getError());
        assertNotNull(dialog("CreateFolderAlbum"));

        click(dialog, R.id.cancel);
        assertNull(dialog("CreateFolderAlbum"));
        assertNull(dialog("AlbumList"));
        assertTrue(grid().isEnabled());
        String[] albums = new File(storage, "Pictures").list();
        assertTrue(albums == null || albums.length == 0);
    }
}
