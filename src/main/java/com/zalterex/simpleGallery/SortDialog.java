/*
 * Reads the saved labels from the SharedPreferences named after app_name, checks the matching
 * radio buttons, and on OK dismisses and then passes the checked buttons' label texts to the
 * listener. The dialog itself never writes the preferences.
 */
package com.zalterex.simpleGallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Asks how to sort: by date, name, size or type, ascending or descending. It starts from the
 * choice saved as "SortType" and "Order" and reports a new one through the static listener on OK.
 */
public class SortDialog extends PlainDialog {
    /**
     * Static, so it outlives recreation of the dialog; each newInstance replaces it.
     */
    static OnSortListener listener;

    public static SortDialog newInstance(OnSortListener listener) {
        SortDialog.listener = listener;
        SortDialog fragment = new SortDialog();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private void initViews(View view) {
        final RadioGroup types = (RadioGroup) view.findViewById(R.id.sortTypes);
        final RadioGroup orders = (RadioGroup) view.findViewById(R.id.sortOrders);
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // With nothing saved, the dialog opens on last modified, descending.
        check(types, prefs.getString("SortType", getString(R.string.sort_lastModify)));
        check(orders, prefs.getString("Order", getString(R.string.sort_descending)));

        ((Button) view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        ((Button) view.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the displayed label text, not a view id, so label strings
                // must match what the listener compares against.
                String sortType = ((RadioButton) types.findViewById(types.getCheckedRadioButtonId())).getText().toString();
                String order = ((RadioButton) orders.findViewById(orders.getCheckedRadioButtonId())).getText().toString();
                // Dismissed before reporting, so the listener runs with the dialog already
                // closing.
                getDialog().dismiss();
                // Guarded because the static may never have been set.
                if (listener != null) listener.onSort(sortType, order);
            }
        });
    }

    /** Checks the button whose label is the saved value, or the group's first one. */
    private void check(RadioGroup group, String label) {
        // Starts from the first child so that an unknown saved label still leaves one choice
        // checked; if two labels match, the last one wins.
        RadioButton button = (RadioButton) group.getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child of the group is assumed to be a RadioButton.
            RadioButton child = (RadioButton) group.getChildAt(i);
            // The comparison ignores case, so a saved name checks a Name button.
            if (child.getText().toString().equalsIgnoreCase(label)) button = child;
        }
        button.setChecked(true);
    }

    @Override
    View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching; the buttons are set up before the view is returned.
        View view = inflater.inflate(R.layout.dialog_sort, container, false);
        initViews(view);
        return view;
    }

    public interface OnSortListener {
        /**
         * @param sortType one of the sort_lastModify, sort_name, sort_size and sort_type labels
         * @param order the sort_ascending or sort_descending label
         */
        void onSort(String sortType, String order);
    }
}
