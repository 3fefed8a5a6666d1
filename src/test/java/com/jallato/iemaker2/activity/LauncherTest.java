/*
 * Starts MainActivity through a launcher intent and waits on real threads until its material grid
 * fills. It then checks that two fixed action cells come first and that the example handout is
 * listed after them as a three-page image list.
 */
package com.jallato.iemaker2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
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

    /**
     * Builds the same MAIN/LAUNCHER intent the home screen sends, naming the activity by class
     * within the app package.
     */
    private static Intent launcher(Class<?> type) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jallato.iemaker2", type.getName());
    }

    @Test
    public void mainActivityShowsTheExampleHandoutBehindTheActionCells() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher(MainActivity.class)).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.rbMaterial)).isChecked());
        final GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.material_grid)).getRefreshableView();
        // The grid fills asynchronously, so this pumps the main looper for up to 5 s until an
        // adapter exists and holds the two action cells plus at least one item.
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() >= 3;
            }
        }, 5000);
        ListAdapter adapter = grid.getAdapter();
        // Positions 0 and 1 are the import and whiteboard cells, so materials start at index 2,
        // where the scan below begins.
        assertEquals(MaterialListItem.ITEM_TYPE_IMPORT_FILE, ((MaterialListItem) adapter.getItem(0)).getItemType());
        assertEquals(MaterialListItem.ITEM_TYPE_WHITEBOARD, ((MaterialListItem) adapter.getItem(1)).getItemType());
        boolean example = false;
        for (int i = 2; i < adapter.getCount(); i++) {
            MaterialListItem item = (MaterialListItem) adapter.getItem(i);
            // The flag is OR-accumulated, so one match anywhere after the action cells is enough;
            // a match needs a file item with the example's name, the list-image kind and exactly 3
            // pages.
            example |= item.isFile() && item.getFile().getName().equals("示例讲义.pdf")
                    && item.getFile().isListImage() && item.getFile().getLocalFileList().size() == 3;
        }
        assertTrue("the example handout is listed with its 3 pages", example);
    }
}
