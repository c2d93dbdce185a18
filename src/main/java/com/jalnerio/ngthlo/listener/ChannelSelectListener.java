/*
 * Receives the adapter position of a tapped channel row.
 */
package com.jalnerio.ngthlo.listener;

public interface ChannelSelectListener {
    void onItemSelected(int position);
}
