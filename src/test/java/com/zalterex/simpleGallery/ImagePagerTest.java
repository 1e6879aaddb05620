/*
 * Tests of the full-screen pager opened from a folder tile: the starting page, a title that
 * follows swipes, the page kept across recreation, the menu items hidden for videos, and delete,
 * copy and paste, share, set as and properties, each acting on the page shown.
 */
package com.zalterex.simpleGallery;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImagePagerTest extends AppTestBase {
    /**
     * Set by openSecond; in page order first, second, third, then clip at page 3.
     */
    File first, second, third, clip;

    /** Trip holds three pictures and a video, newest first; its second tile is opened. */
    void openSecond() throws Exception {
        // Times 400 down to 100 put the pages in the order first, second, third, clip.
        first = picture("Trip", "first.png", 10, 400);
        second = picture("Trip", "second.png", 10, 300);
        third = picture("Trip", "third.png", 10, 200);
        clip = video("Trip", "clip.mp4", 100);
        picture("Other", "other.png", 10, 50);
        // Folder times are set after the files are written, so Trip (2000 s) is home tile 0 and
        // Other (1000 s) is tile 1.
        new File(storage, "Trip").setLastModified(2000_000);
        new File(storage, "Other").setLastModified(1000_000);
        start();
        // Opens Trip, then its second tile, second.png, at page 1.
        tap(0);
        tap(1);
    }

    ViewPager pager() {
        return (ViewPager) shown().getView().findViewById(R.id.pager);
    }

    void swipeTo(int page) {
        // settle lets the pager's page change reach the title and the menu.
        pager().setCurrentItem(page);
        settle();
    }

    @Test
    public void pagerOpensOnTheTappedTileAndTitleFollowsSwipes() throws Exception {
        openSecond();
        assertEquals(1, pager().getCurrentItem());
        assertEquals("second.png", title());
        swipeTo(2);
        assertEquals("third.png", title());

        // Open with starts ACTION_VIEW on the current page's file, third.png after the swipe.
        menu(R.id.action_openWith);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("third.png", open.getData().getLastPathSegment());
    }

    @Test
    public void theSwipedToPageStaysWhenTheScreenTurns() throws Exception {
        openSecond();
        swipeTo(3);
        // Recreating the activity, as a turn of the screen does, must keep page 3 and its video
        // menu state.
        controller.recreate();
        activity = controller.get();
        settle();
        assertEquals(3, pager().getCurrentItem());
        assertEquals("clip.mp4", title());
        assertFalse(visible(R.id.action_edit));
    }

    @Test
    public void videoPageHidesEditAndSetAsAndItsIndicatorPlaysIt() throws Exception {
        openSecond();
        assertTrue(visible(R.id.action_edit));
        swipeTo(3);
        assertEquals("clip.mp4", title());
        assertFalse(visible(R.id.action_edit));
        assertFalse(visible(R.id.action_setAs));

        // The pager keeps neighbouring pages loaded, but only the video page shows an indicator,
        // so exactly one click is made.
        for (int i = 0; i < pager().getChildCount(); i++) {
            View indicator = pager().getChildAt(i).findViewById(R.id.videoIndicator);
            if (indicator.getVisibility() == View.VISIBLE) indicator.performClick();
        }
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("clip.mp4", play.getData().getLastPathSegment());
        // The video is played with its own MIME type, not as an image.
        assertEquals("video/mp4", play.getType());

        // Back on a picture, set as shows again.
        swipeTo(0);
        assertTrue(visible(R.id.action_setAs));
    }

    @Test
    public void withOnlyImagesOrOnlyVideosShownEachTileOpensItself() throws Exception {
        picture("Trip", "peak.png", 10, 400);
        video("Trip", "hike.mp4", 300);
        picture("Trip", "lake.png", 10, 200);
        // With images only, Trip lists peak and lake, so tile 1 opens lake as the second of two
        // pages.
        chooseMedia("2");
        start();
        tap(0);
        tap(1);
        assertEquals("lake.png", title());
        assertEquals(2, pager().getAdapter().getCount());

        // The setting changes before going back twice to home, so reopening Trip builds its lists
        // from videos only.
        chooseMedia("3");
        activity.onBackPressed();
        activity.onBackPressed();
        settle();
        tap(0);
        // hike.mp4 is the only video, so it is both tile 0 and the single page.
        tap(0);
        assertEquals("hike.mp4", title());
        assertEquals(1, pager().getAdapter().getCount());
    }

    @Test
    public void deleteRemovesTheShownPageAndItsFile() throws Exception {
        openSecond();
        swipeTo(2);
        menu(R.id.delete);
        // Delete asks first; OK in the DeleteConfirmation dialog carries it out.
        click(dialog("DeleteConfirmation"), R.id.ok);
        assertFalse(third.exists());
        // The row is also removed from MediaStore, not only the file.
        assertFalse(mediaStore().contains(third.getAbsolutePath()));
        // Four pages less the deleted one leave three.
        assertEquals(3, pager().getAdapter().getCount());
        assertTrue(first.exists() && second.exists() && clip.exists());
    }

    @Test
    public void deletingTheLastPageClosesThePager() throws Exception {
        File only = picture("Solo", "only.png", 10, 100);
        start();
        tap(0);
        tap(0);
        menu(R.id.delete);
        click(dialog("DeleteConfirmation"), R.id.ok);
        assertFalse(only.exists());
        // With no page left the pager is closed and a GalleryFragment is shown again.
        assertTrue(shown() instanceof GalleryFragment);
    }

    @Test
    public void copyOnAPageThenPasteInAnotherFolderCopiesThatFile() throws Exception {
        openSecond();
        swipeTo(2);
        // Copy records only the shown page; going back twice returns home, where tile 1 is Other.
        menu(R.id.action_copy);
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        settle();
        tap(1);
        assertEquals("Other", title());
        menu(R.id.paste);
        assertTrue(new File(storage, "Other/third.png").exists());
        assertTrue(third.exists());
        // second.png, opened first but swiped away, is not copied.
        assertFalse(new File(storage, "Other/second.png").exists());
    }

    @Test
    public void shareSetAsAndPropertiesActOnTheShownPicture() throws Exception {
        openSecond();
        menu(R.id.nav_share);
        // The share intent is wrapped in a chooser, so the real ACTION_SEND is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(android.net.Uri.fromFile(second), share.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(R.id.action_setAs);
        Intent setAs = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Set as is also offered through a chooser and carries the picture as its data.
        assertEquals("android.intent.action.ATTACH_DATA", setAs.getAction());
        assertEquals(android.net.Uri.fromFile(second), setAs.getData());

        menu(R.id.action_properties);
        // Properties opens under the Properties tag and shows the current page's name.
        assertEquals("Name: second.png", ((TextView) dialog("Properties").findViewById(R.id.name)).getText().toString());
    }
}
