package com.jalnerio.ngthlo.application;

import android.app.Application;

import com.jalnerio.ngthlo.model.ChannelLink;

import java.util.ArrayList;

public class MyApplication extends Application {
    private static MyApplication instance;
    // Links that the "htv2=" links look up, filled from the channel list
    private ArrayList<ChannelLink> htvLinks = new ArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public ArrayList<ChannelLink> getHtvLinks() {
        return htvLinks;
    }
}
