/*
 * Tests of the home grid and the folder view: folder tiles with their counts, same-named folders
 * kept apart, media order inside a folder, the images-only setting, and a start without storage
 * permission.
 */
package com.zalterex.simpleGallery;

import android.view.View;

import android.Manifest;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.media.MediaProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTestBase {

    @Test
    public void homeListsEachFolderWithItsCount() throws Exception {
        picture("Holiday", "beach.png", 8, 100);
        picture("Holiday", "sun.png", 8, 200);
        picture("Family", "mom.png", 8, 300);
        video("Family", "party.mp4", 400);
        start();
        assertEquals("Simple Gallery", title());
        assertEquals(2, grid().getChildCount());
        // Family comes first because its newest file is at 400 against Holiday's 200, and its
        // count of 2 covers the picture and the video.
        assertEquals("Family 2", tile(0));
        assertEquals("Holiday 2", tile(1));
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.fab).getVisibility());
        // The navigation drawer's menu is expected to hold seven items.
        assertEquals(7, ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view)).getMenu().size());
    }

    @Test
    public void sameNamedVideoFoldersEachCountTheirOwnVideos() throws Exception {
        video("Home/Clips", "a.mp4", 300);
        video("Work/Clips", "b.mp4", 100);
        video("Work/Clips", "c.mp4", 200);
        start();
        // Folders are kept apart by path, not by name: Home/Clips (time 300) leads and Work/Clips
        // (time 200, set by c.mp4) follows with its two videos.
        assertEquals("Clips 1", tile(0));
        assertEquals("Clips 2", tile(1));
    }

    /** The file names of the shown folder's grid, in order. */
    String media() {
        StringBuilder names = new StringBuilder();
        // Reads the adapter, not the grid's children, so items outside the laid-out rows are
        // included too.
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            names.append(new java.io.File(((MediaItem) grid().getAdapter().getItem(i)).getPath()).getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void folderOpensToItsMediaNewestFirst() throws Exception {
        picture("Family", "mom.png", 8, 300);
        picture("Family", "dad.png", 8, 100);
        video("Family", "party.mp4", 200);
        start();
        tap(0);
        assertEquals("Family", title());
        // Times 300, 200 and 100 give mom, party, dad, so the video sits in the middle.
        assertEquals("mom.png party.mp4 dad.png", media());
        // Only the video's tile shows the video indicator.
        assertEquals(View.VISIBLE, grid().getChildAt(1).findViewById(R.id.videoIndicator).getVisibility());
        assertEquals(View.GONE, grid().getChildAt(0).findViewById(R.id.videoIndicator).getVisibility());
    }

    @Test
    public void imagesSettingHidesVideosAfterRefresh() throws Exception {
        picture("Family", "mom.png", 8, 300);
        video("Family", "party.mp4", 200);
        video("Clips", "goal.mp4", 100);
        start();
        assertEquals(2, grid().getChildCount());

        // Choosing 2 sets the preference summary to Images at once.
        assertEquals("Media to show :Images", chooseMedia("2").getSummary().toString());

        ((GalleryFragment) shown()).onRefresh();
        settle();
        // Clips held only a video, so it disappears, and Family now counts only mom.png.
        assertEquals(1, grid().getChildCount());
        assertEquals("Family 1", tile(0));
        tap(0);
        assertEquals("mom.png", media());
    }

    @Test
    public void withoutStoragePermissionNoFolderIsListed() throws Exception {
        picture("Family", "mom.png", 8, 300);
        MediaProvider.scan(provider.getContext(), storage);
        // No grant this time, so the activity asks for WRITE_EXTERNAL_STORAGE and the grid stays
        // empty.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        settle();
        assertEquals(0, grid().getChildCount());
    }
}
