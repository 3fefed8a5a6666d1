package com.jallato.iemaker2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.TestServer;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        TestServer.url();
    }

    @Test
    public void mainActivityShowsTheMaterialTab() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        PullToRefreshGridView grid = (PullToRefreshGridView) activity.findViewById(R.id.material_grid);
        GridView g = grid.getRefreshableView();
        assertTrue(g.getAdapter().getCount() >= 3);
    }
}
