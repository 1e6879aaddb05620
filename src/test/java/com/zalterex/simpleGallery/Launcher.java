/*
 * Runs the whole app once under Robolectric so its first screen can be looked at by hand. An
 * optional folder named by the gallery.dir property is scanned into MediaProvider before
 * MainActivity is built, so the activity's first query already sees those files. After the storage
 * grant, the main looper and the wall clock both advance so background thumbnail loads can finish.
 * The decor view is then laid out at its current size, its title and tiles are printed, and it is
 * drawn twice into the PNG named by gallery.png, which defaults to screen.png.
 */
package com.zalterex.simpleGallery;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.media.MediaProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. It scans the folder given as -Dgallery.dir into the media
 * provider stand-in, launches MainActivity as a launcher does, allows storage as a user would,
 * prints the toolbar's title and the home grid's tiles, and draws the window into -Dgallery.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The provider is registered under the authority media so the activity's content queries
        // reach it, which is why it has to exist before the activity is built.
        MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        String dir = System.getProperty("gallery.dir", "");
        // An empty or absent property skips the scan, and the app starts with no media.
        if (!dir.isEmpty()) MediaProvider.scan(provider.getContext(), new File(dir));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user taps Allow; Android then hands the answer to the activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 101 is passed as is; MainActivityTest uses the same code when it answers
        // the camera grant.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        View window = activity.getWindow().getDecorView();
        for (int i = 0; i < 20; i++) { // lets Glide's thumbnails arrive
            // Both waits are needed: idleFor runs queued main-thread work, while the real sleep
            // gives worker threads wall-clock time. Twenty rounds give about two seconds of each.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Measuring again with EXACTLY specs at the window's own size gives views added or resized
        // during the wait their final positions before the tiles are read and drawn.
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        GridView grid = (GridView) activity.findViewById(R.id.gridFiles);
        // Only tiles the grid has laid out as children are printed, not every adapter item.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup tile = (ViewGroup) grid.getChildAt(i);
            System.out.println("Tile: " + ((TextView) tile.findViewById(R.id.folderName)).getText()
                    + " (" + ((TextView) tile.findViewById(R.id.childCount)).getText() + ")");
        }

        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen)); // starts the thumbnails' cross-fade
        // One second of looper time lets the fade run to its end, so the second draw captures the
        // settled thumbnails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        window.draw(new Canvas(screen));
        String png = System.getProperty("gallery.png", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value has no effect on PNG output, which is lossless.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }
}
