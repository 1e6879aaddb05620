/*
 * Tests making PDFs from selected pictures and the Generated PDFs list, reading the results from
 * the Simple Gallery/PDF folder under test storage. Creation tests build folders with picture and
 * video, select items and fire the create-PDF item, then open the result with iText's PdfReader to
 * count and measure its pages. List tests use openList to write placeholder PDF files with growing
 * sizes and modification times, open the list from the drawer, and drive each row's popup and the
 * dialogs it opens. listed() reads the names in child order.
 */
package com.zalterex.simpleGallery;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PdfTest extends AppTestBase {

    File pdfDir() {
        return new File(storage, "Simple Gallery/PDF");
    }

    String listed() {
        StringBuilder names = new StringBuilder();
        // Only laid-out children are read. Names are joined with single spaces, so an empty list
        // gives an empty string.
        for (int i = 0; i < grid().getChildCount(); i++) {
            names.append(((TextView) grid().getChildAt(i).findViewById(R.id.fileName)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    /** Starts with the PDFs written into the app's PDF folder and opens Generated PDFs. */
    void openList(String... names) throws Exception {
        pdfDir().mkdirs();
        for (int i = 0; i < names.length; i++) {
            File pdf = new File(pdfDir(), names[i]);
            // File i gets 10 * (i + 1) bytes and a modified time of (i + 1) * 1,000,000 ms. With
            // b, C, a this makes a the newest, and the list first shows a, C, b, newest first.
            Files.write(pdf.toPath(), new byte[10 * (i + 1)]);
            pdf.setLastModified((i + 1) * 1000_000L);
        }
        start();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.generatedPdf, 0);
        settle();
    }

    /** Taps a row's more button, then an entry of its popup. */
    void popup(int row, int entry) {
        click(grid().getChildAt(row), R.id.moreOption);
        // The popup is taken as the latest one the application recorded, so it has to be the one
        // the more button just opened.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        click(popup.getContentView(), entry);
    }

    @Test
    public void selectedPicturesMakeAPdfOfAPageEachPassingOverVideos() throws Exception {
        picture("Trip", "a.png", 20, 300);
        video("Trip", "b.mp4", 200);
        picture("Trip", "c.png", 40, 100);
        picture("Trip", "d.png", 40, 50);
        start();
        tap(0);
        longPress(0);
        tap(1);
        tap(2);
        // The selection covers three items, one of them the video. Only the two pictures become
        // pages, and page 2 is 40 wide, the width given for c.
        menu(R.id.action_createPdf);

        PdfReader reader = new PdfReader(new File(pdfDir(), "Trip.pdf").getAbsolutePath());
        assertEquals(2, reader.getNumberOfPages());
        assertEquals(40f, reader.getPageSize(2).getWidth(), 0.01f);
        assertTrue(shown() instanceof PdfFragment);
        assertEquals("Trip.pdf", listed());
    }

    @Test
    public void aPdfThatCannotBeWrittenIsReportedAndNotListed() throws Exception {
        picture("Trip", "a.png", 20, 300);
        // A directory at Trip.pdf's path makes the write fail.
        new File(pdfDir(), "Trip.pdf").mkdirs();
        start();
        tap(0);
        longPress(0);
        menu(R.id.action_createPdf);
        // On failure a toast appears and the gallery stays on screen instead of switching to the
        // list.
        assertEquals(activity.getString(R.string.pdf_failed_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof GalleryFragment);
    }

    @Test
    public void fabPdfChoiceWritesTheNamedPdfFromChosenFolders() throws Exception {
        picture("Holiday", "beach.png", 20, 400);
        picture("Family", "mom.png", 30, 300);
        video("Clips", "goal.mp4", 200);
        start();
        // Best is the name given, and home tiles 0 and 1 are chosen. Each chosen folder adds one
        // picture page, giving two pages in all.
        createFromFolders(R.id.createPdf, "Best", 0, 1);

        assertEquals(2, new PdfReader(new File(pdfDir(), "Best.pdf").getAbsolutePath()).getNumberOfPages());
        assertTrue(shown() instanceof PdfFragment);
    }

    @Test
    public void withNothingSelectedOrOnlyAVideoNoPdfIsMade() throws Exception {
        picture("Trip", "a.png", 20, 300);
        video("Trip", "v.mp4", 400);
        start();
        tap(0);
        // With nothing selected, the item shows a toast and writes nothing.
        menu(R.id.action_createPdf);
        assertEquals("Please select atleast one image", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(pdfDir(), "Trip.pdf").exists());

        longPress(0);
        // Selecting only the video still switches to the list, but no file is written because
        // there is no page to write.
        menu(R.id.action_createPdf);
        assertTrue(shown() instanceof PdfFragment);
        assertFalse(new File(pdfDir(), "Trip.pdf").exists());
    }

    @Test
    public void listRenamesShowsPropertiesAndDeletes() throws Exception {
        openList("Trip.pdf");
        popup(0, R.id.txtRename);
        View rename = dialog("Rename");
        EditText name = (EditText) rename.findViewById(R.id.folderOrFileName);
        // The rename dialog opens filled with the current name.
        assertEquals("Trip.pdf", name.getText().toString());
        name.setText("album.pdf");
        click(rename, R.id.ok);
        assertTrue(new File(pdfDir(), "album.pdf").exists());
        assertEquals("album.pdf", listed());

        popup(0, R.id.txtProperties);
        View properties = dialog("Properties");
        assertEquals("Name: album.pdf", ((TextView) properties.findViewById(R.id.name)).getText().toString());
        assertEquals(pdfDir().getAbsolutePath(), ((TextView) properties.findViewById(R.id.location)).getText().toString().trim());
        // Ten bytes: openList gives its first and only file 10 * 1 bytes.
        assertEquals("Size: 10 B", ((TextView) properties.findViewById(R.id.size)).getText().toString());
        // The modified time is 1,000 seconds after the epoch. The pattern accepts either of two
        // days because the date is formatted in the host's time zone.
        assertTrue(((TextView) properties.findViewById(R.id.date)).getText().toString().matches("Date: 0[12] Jan 1970.*"));
        click(properties, R.id.cancel);

        popup(0, R.id.txtDelete);
        click(dialog("DeleteConfirmationDialogFragment"), R.id.ok);
        assertFalse(new File(pdfDir(), "album.pdf").exists());
        assertEquals("", listed());
    }

    @Test
    public void deleteFinishingAfterTheScreenTurnsLeavesTheNewList() throws Exception {
        openList("Trip.pdf");
        List<Runnable> held = holdBackgroundWork();
        popup(0, R.id.txtDelete);
        click(dialog("DeleteConfirmationDialogFragment"), R.id.ok);
        controller.recreate();
        // recreate builds a new activity instance, so the field is read again before shown() is
        // used.
        activity = controller.get();
        finish(held);
        assertFalse(new File(pdfDir(), "Trip.pdf").exists());
        ((PdfFragment) shown()).onRefresh();
        settle();
        assertEquals("", listed());
    }

    @Test
    public void withoutItsFolderTheListIsEmpty() throws Exception {
        // A plain file at Simple Gallery means the PDF folder cannot exist, yet the list must
        // still open and show nothing.
        Files.write(new File(storage, "Simple Gallery").toPath(), new byte[1]);
        openList();
        assertTrue(shown() instanceof PdfFragment);
        assertEquals("", listed());
    }

    @Test
    public void renameCancelAndEmptyNameKeepTheFile() throws Exception {
        openList("Trip.pdf");
        popup(0, R.id.txtRename);
        View rename = dialog("Rename");
        ((EditText) rename.findViewById(R.id.folderOrFileName)).setText("");
        click(rename, R.id.ok);
        // An empty name keeps the dialog open instead of renaming the file.
        assertTrue(dialog("Rename") != null);
        click(rename, R.id.cancel);
        assertEquals("Trip.pdf", listed());
    }

    @Test
    public void tapOpensThePdfThroughTheFileProvider() throws Exception {
        openList("Trip.pdf");
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // The URI uses the app's FileProvider authority and carries a read grant, so the viewer
        // can open a file it could not read by path.
        assertEquals("com.zalterex.simpleGallery.fileprovider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void listSortsByNameAndByDateAndRefreshes() throws Exception {
        openList("b.pdf", "C.pdf", "a.pdf");
        assertEquals("a.pdf C.pdf b.pdf", listed());
        menu(R.id.action_sort);
        click(dialog("SortBy"), R.id.sort_name);
        click(dialog("SortBy"), R.id.sort_ascending);
        click(dialog("SortBy"), R.id.ok);
        // The name sort ignores case, so C comes after b.
        assertEquals("a.pdf b.pdf C.pdf", listed());

        Files.write(new File(pdfDir(), "0.pdf").toPath(), new byte[1]);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) shown().getView().findViewById(R.id.swipe_refresh_layout);
        ((PdfFragment) shown()).onRefresh();
        settle();
        assertFalse(refresh.isRefreshing());
        assertEquals("0.pdf a.pdf b.pdf C.pdf", listed());
    }
}
