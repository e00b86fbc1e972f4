package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import app.resources.IdResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadsListActivityTest {
    @Test
    public void opensWithTheThreadsListInItsContainer() {
        ThreadsListActivity activity = Robolectric.buildActivity(ThreadsListActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(IdResources.thread_container);
        assertTrue(fragment instanceof ThreadsFragment);
        assertNotNull(fragment.getView().findViewById(IdResources.threads_list));
        assertNotNull(activity.findViewById(IdResources.toolbar));
    }
}
