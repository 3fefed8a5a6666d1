package com.jallato.iemaker2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallato.iemaker2.Host;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.beans.MaterialListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static Intent launcher(Class<?> type) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jallato.iemaker2", type.getName());
    }

    @Test
    public void mainActivityShowsTheExampleHandoutBehindTheActionCells() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher(MainActivity.class)).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.rbMaterial)).isChecked());
        final GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.material_grid)).getRefreshableView();
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() >= 3;
            }
        }, 5000);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(MaterialListItem.ITEM_TYPE_IMPORT_FILE, ((MaterialListItem) adapter.getItem(0)).getItemType());
        assertEquals(MaterialListItem.ITEM_TYPE_WHITEBOARD, ((MaterialListItem) adapter.getItem(1)).getItemType());
        boolean example = false;
        for (int i = 2; i < adapter.getCount(); i++) {
            MaterialListItem item = (MaterialListItem) adapter.getItem(i);
            example |= item.isFile() && item.getFile().getName().equals("示例讲义.pdf")
                    && item.getFile().isListImage() && item.getFile().getLocalFileList().size() == 3;
        }
        assertTrue("the example handout is listed with its 3 pages", example);
    }

    @Test
    public void mainActivity222LeadsThroughTheGuideOnlyOnTheFirstRun() throws Exception {
        MainActivity222 first = Robolectric.buildActivity(MainActivity222.class, launcher(MainActivity222.class)).setup().get();
        assertTrue(first.isFinishing());
        Intent toGuide = shadowOf(first).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), toGuide.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, toGuide).setup().get();
        guide.findViewById(R.id.guide_start).performClick();
        assertTrue(guide.isFinishing());
        Intent toMain = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity222.class.getName(), toMain.getComponent().getClassName());

        MainActivity222 second = Robolectric.buildActivity(MainActivity222.class, toMain).setup().get();
        assertFalse(second.isFinishing());
        final PullToRefreshListView list = (PullToRefreshListView) second.findViewById(R.id.main_file_list);
        assertNotNull(list);
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getRefreshableView().getAdapter() != null;
            }
        }, 5000);
        // The launcher itself now opens the screen as well.
        assertFalse(Robolectric.buildActivity(MainActivity222.class, launcher(MainActivity222.class)).setup().get().isFinishing());
    }

    @Test
    public void aboutInTheDrawerOpensTheAboutScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher(MainActivity.class)).setup().get();
        assertTrue(activity.findViewById(R.id.tvAbout).performClick());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.tvVersion)).getText().toString().contains("2.0"));
    }
}
