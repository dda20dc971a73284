package com.ge.mb4watchface;

import com.ge.mb4watchface.model.WatchFace;

/**
 * Implemented by the activities that host the watch face lists; a tapped face is handed to it.
 */
public interface OnListFragmentInteractionListener {
    void onListFragmentInteraction(WatchFace watchFace);
}
