package com.zalterex.simpleGallery;

import java.util.ArrayList;

/**
 * Process-wide selection state: parallel lists of paths, ids and types, plus a mode string.
 * reset() clears all three lists and returns the mode to "BROWSE". The private constructor keeps a
 * single instance.
 */
public class SelectionHolder
{

    public static SelectionHolder instance = new SelectionHolder();
    public ArrayList<String> selectedPaths=new ArrayList<>();
    public ArrayList<Long> selectedIds=new ArrayList<>();
    public ArrayList<String> selectedTypes=new ArrayList<>();
    private String mode = "BROWSE";

    public void reset()
    {
        mode = "BROWSE";
        selectedPaths.clear();
        selectedIds.clear();
        selectedTypes.clear();
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    public String getMode()
    {
        return mode;
    }

    private SelectionHolder()
    {
    }

}
