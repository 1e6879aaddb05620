/*
 * Robolectric tests of the FAB's create-album flow: naming the album, picking folders and tiles,
 * the files copied, where a clashing album name lands, and how an empty name is refused.
 */
package com.zalterex.simpleGallery;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AlbumTest extends AppTestBase {

    @Test
    public void albumGetsTheChosenMediaAndTheHomeScreenListsIt() throws Exception {
        picture("Holiday", "beach.png", 8, 400);
        picture("Holiday", "sun.png", 8, 300);
        picture("Family", "mom.png", 8, 200);
        picture("Family", "dad.png", 8, 100);
        start();
        // The selection grid lists pictures newest first (400, 300, 200, 100), so tiles 0, 1 and 3
        // are beach, sun and dad.
        createFromFolders(R.id.createAlbum, "Trip", 0, 1, 3);

        File trip = new File(storage, "Pictures/Trip");
        String[] copied = trip.list();
        Arrays.sort(copied);
        assertEquals("[beach.png, dad.png, sun.png]", Arrays.toString(copied));
        // Copying leaves the source pictures in place.
        assertTrue(new File(storage, "Holiday/beach.png").exists());
        assertTrue(shown() instanceof GalleryFragment);
        // Home now shows Holiday, Family and the new Trip album.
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
        createFromFolders(R.id.createAlbum, "Trip", 0, 1, 3);
        // Because Pictures/Trip already exists, the album is created as Trip_copy in the storage
        // root with the three copies.
        assertEquals(3, new File(storage, "Trip_copy").list().length);
    }

    @Test
    public void anEmptyNameIsRefusedAndCancelChangesNothing() throws Exception {
        picture("Holiday", "beach.png", 8, 400);
        start();
        View dialog = askName(R.id.createAlbum, "");
        click(dialog, R.id.ok);
        // An empty name sets an error on the field and keeps the dialog open.
        assertNotNull(((EditText) dialog.findViewById(R.id.folderOrFileName)).getError());
        assertNotNull(dialog("CreateFolderAlbum"));

        click(dialog, R.id.cancel);
        assertNull(dialog("CreateFolderAlbum"));
        assertNull(dialog("AlbumList"));
        assertTrue(grid().isEnabled());
        String[] albums = new File(storage, "Pictures").list();
        // list returns null when Pictures was never created.
        assertTrue(albums == null || albums.length == 0);
    }
}
