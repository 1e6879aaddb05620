/*
 * Drives MainActivity through the AppTestBase helpers to check the navigation drawer, the
 * toolbar's up state, Back handling, the launch-count prompts, camera capture and interstitial ad
 * timing. Each test calls start() before it touches activity. Outgoing intents are checked by
 * draining Robolectric's queue of started activities, so every started() call consumes the next
 * intent in order. drawerItem opens the drawer without animation, fires a menu item and asserts
 * that the drawer closed, which depends on drawerOpen stepping the slide to its end.
 */
package com.zalterex.simpleGallery;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    DrawerLayout drawer() {
        // The view is looked up on every call rather than cached, so it always comes from the
        // activity the base class currently holds.
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    /** Opens the drawer and taps one of its items. */
    void drawerItem(int id) {
        drawer().openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle();
        assertFalse(drawerOpen());
    }

    /** Lets the drawer's slide run to its end, as frames would. */
    boolean drawerOpen() {
        // Twenty steps of 50 ms give one second of looper time. Calling computeScroll after each
        // step moves the drawer's settle animation, which has no frames to drive it here.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer().computeScroll();
        }
        return drawer().isDrawerOpen(GravityCompat.START);
    }

    Intent started() {
        // Robolectric returns null once the queue is empty, so a caller that dereferences the
        // result fails with a NullPointerException instead of an assertion.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Installs an app that views the given URI schemes or receives the given type. */
    void installApp(String name, String action, String type, String... schemes) throws Exception {
        // The package and class names are made up; only the intent filter decides whether an
        // intent resolves to this app.
        ComponentName app = new ComponentName(name, name + ".Main");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents carry CATEGORY_DEFAULT, so a filter without it would never
        // match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        packageManager.addIntentFilterForActivity(app, filter);
    }

    boolean upShown() {
        // Only the bit is tested, because other display options stay set alongside it.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void drawerItemsOpenTheirScreensAndCloseTheDrawer() throws Exception {
        start();
        drawerItem(R.id.nav_share);
        // The started intent is a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the text is checked, so the share message can have any wording before
        // the store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.zalterex.simpleGallery"));

        drawerItem(R.id.nav_playstore_apps);
        assertEquals("market://search?q=pub:SamplePublisher", started().getDataString());
        drawerItem(R.id.setting);
        assertEquals(SettingPrefActivity.class.getName(), started().getComponent().getClassName());

        // Opening a screen from the drawer is expected to switch the toolbar to an up arrow; this
        // is checked here for the PDF list.
        drawerItem(R.id.generatedPdf);
        assertTrue(shown() instanceof PdfFragment);
        assertTrue(upShown());
        drawerItem(R.id.nav_help);
        assertTrue(shown() instanceof HelpFragment);
        drawerItem(R.id.nav_about);
        assertTrue(shown() instanceof AboutUsFragment);
    }

    @Test
    public void returningFromSettingsShowsOnlyTheChosenMedia() throws Exception {
        // Mountains holds one picture and one video, and Clips holds one video, so the first tile
        // counts both Mountains items and reads Mountains 2.
        picture("Mountains", "peak.png", 8, 300);
        video("Mountains", "hike.mp4", 200);
        video("Clips", "goal.mp4", 100);
        start();
        assertEquals("Mountains 2", tile(0));
        drawerItem(R.id.setting);
        Intent settings = started();
        // After the value 2 is chosen, only pictures remain: Clips holds only a video and
        // disappears, and Mountains drops to 1.
        chooseMedia("2");
        // RESULT_CANCELED is what a settings screen closed with Back returns, so the activity has
        // to reload whenever it comes back, not only on RESULT_OK.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(1, grid().getChildCount());
        assertEquals("Mountains 1", tile(0));
    }

    @Test
    public void aCaptureRightAfterTheCameraGrantIsRegistered() throws Exception {
        picture("Mountains", "peak.png", 8, 300);
        start();
        menu(R.id.action_camera);
        // The grant arrives after the camera menu has asked for it, and the capture intent is
        // expected to be started from onRequestPermissionsResult itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The activity is expected to create the target file before it starts the capture; writing
        // bytes into it plays the part of the camera filling the file.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles()[0];
        Files.write(photo.toPath(), new byte[8]);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        settle();
        assertTrue(mediaStore().contains(photo.getAbsolutePath()));
        // There are two tiles: Mountains, and the folder that now holds the registered capture.
        assertEquals(2, grid().getChildCount());
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() throws Exception {
        start();
        // With activity checking on, startActivity throws when no installed app resolves the
        // intent, which makes the rate item's fallback path reachable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With only a browser installed, the market intent does not resolve, so the web address is
        // started instead.
        installApp("web.browser", Intent.ACTION_VIEW, null, "http", "https");
        drawerItem(R.id.nav_rate);
        assertEquals("http://play.google.com/store/apps/details?id=com.zalterex.simpleGallery", started().getDataString());

        // Once an app handles the market scheme, the same item starts the market link directly.
        installApp("app.store", Intent.ACTION_VIEW, null, "market");
        drawerItem(R.id.nav_rate);
        assertEquals("market://details?id=com.zalterex.simpleGallery", started().getDataString());
    }

    @Test
    public void helpLinksOpenTheVideoAndWriteTheEmail() throws Exception {
        start();
        // A handler for message/rfc822 is installed so that the email intent can resolve.
        installApp("mail.app", Intent.ACTION_SEND, "message/rfc822");
        drawerItem(R.id.nav_help);
        View help = shown().getView();
        // The text link and its button are both expected to start the same intent.
        for (int id : new int[]{R.id.helpYouTubeUrl, R.id.btnHelpYouTubeUrl}) {
            click(help, id);
            assertEquals("https://www.youtube.com/watch?v=exampleVideo", started().getDataString());
        }
        for (int id : new int[]{R.id.helpEmail, R.id.btnHelpEmail}) {
            click(help, id);
            Intent email = started();
            assertEquals("message/rfc822", email.getType());
            assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals("Simple Gallery feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPolicy() throws Exception {
        start();
        drawerItem(R.id.nav_about);
        assertEquals("Version 1.0", ((TextView) shown().getView().findViewById(R.id.appVer)).getText().toString());
        click(shown().getView(), R.id.privacyPolicy);
        Intent privacy = started();
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());

        // The policy activity is built from the intent that was actually started, so any extras on
        // it reach the activity.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        // Robolectric's WebView records the last URL it was asked to load without loading
        // anything.
        assertEquals("https://example.com/privacy-policy", shadowOf((android.webkit.WebView) policy.findViewById(R.id.privacyPolicy)).getLastLoadedUrl());
        policy.findViewById(R.id.close).performClick();
        assertTrue(policy.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenPopsAndRestoresTheDrawerToggle() throws Exception {
        start();
        drawerItem(R.id.nav_help);
        // Opening without animation makes the drawer open at once. The first Back must then only
        // close the drawer and leave Help on screen.
        drawer().openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertFalse(drawerOpen());
        assertTrue(shown() instanceof HelpFragment);

        drawerItem(R.id.generatedPdf);
        assertTrue(upShown());
        // Back from the PDF list returns to Help. The next Back returns to the gallery root, where
        // the up arrow must be gone again.
        activity.onBackPressed();
        settle();
        assertTrue(shown() instanceof HelpFragment);
        activity.onBackPressed();
        settle();
        assertTrue(shown() instanceof GalleryFragment);
        assertFalse(upShown());
    }

    /** Starts on the given launch and presses Back at the root; returns the prompt shown, if any. */
    AlertDialog promptOnLaunch(int launch, boolean rated) {
        // Seeds the launch counter and the rated flag in the preference file the activity reads.
        // commit writes them before start() runs, so that launch increments the counter to launch
        // + 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("Simple Gallery", Context.MODE_PRIVATE).edit()
                .putInt("noOfLaunch", launch).putBoolean("rateApp", rated).commit();
        // Clears Robolectric's record of dialogs, so getLatestDialog returns only a prompt from
        // this launch, or null if none was shown.
        ShadowDialog.reset();
        start();
        assertEquals(launch + 1, activity.getSharedPreferences("Simple Gallery", 0).getInt("noOfLaunch", 0));
        activity.onBackPressed();
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backAtTheRootPromptsToShareOnTheThirdAndEveryNinthLaunch() {
        // The seeded counts 3 and 18 become 4 and 19 after start, and both are expected to bring
        // up the share prompt.
        for (int launch : new int[]{3, 18}) {
            TextView title = (TextView) promptOnLaunch(launch, false).findViewById(R.id.alertTitle);
            assertEquals("Enjoying the gallery?", title.getText().toString());
        }
    }

    @Test
    public void backAtTheRootPromptsToRateEverySixthLaunchUntilRated() {
        // The seeded 12 becomes 13 with rateApp false, and the rate prompt appears. Its positive
        // button must set rateApp and open the market page.
        AlertDialog rate = promptOnLaunch(12, false);
        assertEquals("Rate the app", ((TextView) rate.findViewById(R.id.alertTitle)).getText().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.getSharedPreferences("Simple Gallery", 0).getBoolean("rateApp", false));
        assertEquals("market://details?id=com.zalterex.simpleGallery", started().getDataString());
    }

    @Test
    public void backAtTheRootWithNoPromptDueLeaves() {
        // The count is again 12, but with the app already rated no dialog appears, and Back
        // finishes the activity.
        promptOnLaunch(12, true);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialShowsOnEveryEighthCallAndTheNextOneLoads() {
        start();
        // The static field holds the live ad. It is wrapped so that calls to show can be counted
        // while loading and showing still go to the original ad.
        final InterstitialAd ad = MainActivity.interstitialAd;
        final int[] shows = {0};
        MainActivity.interstitialAd = new InterstitialAd(activity) {
            @Override
            public boolean isLoaded() {
                return ad.isLoaded();
            }

            @Override
            public void loadAd(AdRequest request) {
                ad.loadAd(request);
            }

            @Override
            public void show() {
                shows[0]++;
                ad.show();
            }
        };
        // The first call is not due and shows nothing. The second call shows, and afterwards the
        // original ad reports loaded, meaning the next ad was requested.
        MainActivity.showAdIfDue();
        assertEquals(0, shows[0]);
        MainActivity.showAdIfDue();
        assertEquals(1, shows[0]);
        assertTrue(ad.isLoaded());
        // Calls three through nine show nothing; the tenth shows again, eight calls after the
        // second.
        for (int i = 0; i < 7; i++) MainActivity.showAdIfDue();
        assertEquals(1, shows[0]);
        MainActivity.showAdIfDue();
        assertEquals(2, shows[0]);
    }
}
