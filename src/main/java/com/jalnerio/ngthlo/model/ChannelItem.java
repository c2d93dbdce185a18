package com.jalnerio.ngthlo.model;

/*
* A channel in the radio list, with whether its row is selected
* */
public class ChannelItem {
    private ItemChanel channel;
    private boolean selected;

    public ChannelItem(ItemChanel channel, boolean selected) {
        this.channel = channel;
        this.selected = selected;
    }

    public ItemChanel getChannel() {
        return channel;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
