package com.dorvarel.sholawat_anak_terbaru.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    @Test
    public void firstRunExpandsThePlaylistFromTheResources() {
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = controller.get();
        Intent load = shadowOf(activity).getNextStartedService();
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class, load).create().get();
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        Intent expand = shadowOf(activity).getNextStartedService();
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.content).getRootView().findViewById(android.R.id.content);
        System.out.println("tracks " + PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
