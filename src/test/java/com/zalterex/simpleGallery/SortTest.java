/*
 * Drives the sort-by dialog through the app's UI and checks the order the grid shows afterwards.
 * Each test makes pictures, starts the app and, when needed, taps into a folder. It then calls
 * sort, which opens the dialog from a menu item and clicks a type, a direction and then OK. names
 * turns the grid adapter's items into one space-separated string, so a single assertEquals checks
 * a whole order.
 */
package com.zalterex.simpleGallery;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SortTest extends AppTestBase {

    String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            MediaItem item = (MediaItem) grid().getAdapter().getItem(i);
            // At the top level, a GalleryFragment titled "Simple Gallery", each item is read by
            // its parent folder's name; everywhere else it is read by its own file name.
            names.append(new File(shown() instanceof GalleryFragment && "Simple Gallery".equals(title()) ? item.getParentPath() : item.getPath()).getName()).append(' ');
        }
        return names.toString().trim();
    }

    void sort(int menuId, int type, int order) {
        menu(menuId);
        View dialog = dialog("SortBy");
        click(dialog, type);
        click(dialog, order);
        click(dialog, R.id.ok);
    }

    @Test
    public void folderSortsByNameThenSizeAndThePagerFollows() throws Exception {
        picture("Trip", "b.png", 30, 100);
        picture("Trip", "C.png", 10, 300);
        picture("Trip", "a.png", 20, 200);
        start();
        tap(0);
        assertEquals("C.png a.png b.png", names());

        sort(R.id.action_sortFolder, R.id.sort_name, R.id.sort_ascending);
        // Name order ignores case, giving a, b, C.
        assertEquals("a.png b.png C.png", names());
        sort(R.id.action_sortFolder, R.id.sort_size, R.id.sort_descending);
        // The third picture argument is the size, so sizes 30, 20 and 10 give b, a, C.
        assertEquals("b.png a.png C.png", names());

        // The viewer opened on the second item shows a.png, and its pages 0 and 2 follow the
        // sorted grid.
        tap(1);
        assertEquals("a.png", title());
        ViewPager pager = (ViewPager) shown().getView().findViewById(R.id.pager);
        pager.setCurrentItem(0);
        settle();
        assertEquals("b.png", title());
        pager.setCurrentItem(2);
        settle();
        assertEquals("C.png", title());
    }

    @Test
    public void homeSortsFoldersByName() throws Exception {
        picture("beta", "x.png", 8, 300);
        picture("Alpha", "y.png", 8, 100);
        picture("gamma", "z.png", 8, 200);
        start();
        sort(R.id.action_sortFolder, R.id.sort_name, R.id.sort_ascending);
        assertEquals("Alpha beta gamma", names());
        sort(R.id.action_sortFolder, R.id.sort_name, R.id.sort_descending);
        assertEquals("gamma beta Alpha", names());
    }

    @Test
    public void homeSortsBySizeWhenAFolderIsGoneFromStorage() throws Exception {
        picture("Small", "x.png", 8, 300);
        picture("Big", "y.png", 200, 100);
        File gone = picture("Gone", "z.png", 8, 200);
        start();
        gone.delete();
        // A folder can only be deleted once it is empty, so the file is deleted first.
        gone.getParentFile().delete();
        sort(R.id.action_sortFolder, R.id.sort_size, R.id.sort_descending);
        assertEquals("Big Small Gone", names());
    }

    @Test
    public void dialogStartsFromTheSavedChoiceAndCancelKeepsIt() throws Exception {
        picture("Trip", "b.png", 8, 100);
        picture("Trip", "a.png", 8, 200);
        start();
        tap(0);
        sort(R.id.action_sortFolder, R.id.sort_name, R.id.sort_ascending);

        menu(R.id.action_sortFolder);
        View dialog = dialog("SortBy");
        assertTrue(((RadioButton) dialog.findViewById(R.id.sort_name)).isChecked());
        assertTrue(((RadioButton) dialog.findViewById(R.id.sort_ascending)).isChecked());
        // After picking a different type and then cancelling, the dialog closes and neither the
        // order nor the saved SortType changes.
        click(dialog, R.id.sort_size);
        click(dialog, R.id.cancel);
        assertNull(dialog("SortBy"));
        assertEquals("a.png b.png", names());
        assertEquals("Name", activity.getSharedPreferences("Simple Gallery", 0).getString("SortType", ""));
    }
}
