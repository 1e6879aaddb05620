/*
 * Base for the app's dialogs: onCreateView measures the screen and records a width before handing
 * over to the subclass's createView, onCreateDialog removes the title, and onStart applies the
 * width and a white background once the dialog window exists.
 */
package com.zalterex.simpleGallery;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog without a title on a white window, sized as the app's other dialogs are: landscape
 * uses two thirds of the width, portrait the width less 50 px.
 */
abstract class PlainDialog extends DialogFragment {
    /**
     * Set in onCreateView and read in onStart, which the fragment lifecycle runs later.
     */
    private int dialogWidth;

    /** Inflates the dialog's layout and sets its views up. */
    abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // For example, a 1080 px wide landscape screen gives 1080 - 360 = 720 px.
            dialogWidth = metrics.widthPixels - metrics.widthPixels / 3;
        } else {
            // For example, a 720 px wide portrait screen gives 670 px.
            dialogWidth = metrics.widthPixels - 50;
        }
        return createView(inflater, container);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before the window's content is set, which is why it is done
        // while the dialog is created and not in onStart.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and then there is no
        // window to size.
        if (dialog != null) {
            dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }
}
