package com.zalterex.simpleGallery;

/**
 * Single no-argument callback. Each implementer decides what a refresh does.
 */
public interface RefreshListener {
    void onRefresh();
}
