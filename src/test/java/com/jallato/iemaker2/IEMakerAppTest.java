/*
 * Checks that application start-up copies the bundled example handout into the material download
 * folder as a local image list of three pages that match the app's assets byte for byte. It also
 * checks that a stored flag keeps a later start from copying it again after the user has deleted
 * it.
 */
package com.jallato.iemaker2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.utils.FastData;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class IEMakerAppTest {

    @Test
    public void firstStartCopiesTheExampleHandoutOnce() throws Exception {
        IEMakerApp app = (IEMakerApp) RuntimeEnvironment.getApplication();
        File example = new File(StorageUtil.getMaterialFileDownloadPath(), "示例讲义.pdf");
        // Deleting the folder and clearing the flag recreates a first start, whatever earlier
        // tests in the same run left on disk.
        Utils.deleteDirectory(example.getPath());
        FastData.setExampleFileCopied(false);

        app.onCreate();
        assertTrue(FastData.isExampleFileCopied());
        MaterialListItem item = null;
        for (MaterialListItem i : StorageUtil.getLocalMaterialFileList()) {
            if (example.getName().equals(i.getFile().getName())) {
                item = i;
            }
        }
        List<File> pages = item.getFile().getLocalFileList();
        assertEquals(3, pages.size());
        for (int n = 1; n <= 3; n++) {
            assertEquals("example_page_" + n + ".png", pages.get(n - 1).getName());
            try (InputStream asset = app.getAssets().open("example_page_" + n + ".png")) {
                // Page n on disk must equal asset n, so the list has to be in page order 1 to 3.
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(pages.get(n - 1).toPath()));
            }
        }

        // The user deletes the example; the next start does not bring it back.
        Utils.deleteDirectory(example.getPath());
        // The copied flag is still true from the first start, so this start must skip the copy and
        // leave the deleted folder absent.
        app.onCreate();
        assertFalse(example.exists());
    }

}
