/*
 * Copies the files named in an asset manifest out of the app's assets into a folder under the
 * material download path, skipping any whose copy already exists there. copy() first resolves the
 * target folder into mTargetDirectory. It then reads the manifest through getAssetsList(), filters
 * it, and calls copy(String) for each remaining entry. copy(String) writes into mTargetDirectory,
 * so it depends on copy() having set that field first.
 */
package com.jallato.iemaker2.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 从 Assets 复制文件到指定目标
 */
public class AssetCopyHelper {
    private final AssetManager mAssetManager;// assets管理
    private File mTargetDirectory;// 目的文件夹

    private static final String ASSET_LIST_FILENAME = "example_file.lst";// assets列表文件
    /**
     * Appended to the download path with its leading slash, so it names a subfolder of that path,
     * not a single file.
     */
    private static final String TARGET_FOLDER_NAME = "/示例讲义.pdf";

    /**
     * 初始化
     */
    public AssetCopyHelper(Context context) {
        mAssetManager = context.getAssets();
    }

    /**
     * 复制文件
     */
    public boolean copy() throws IOException {
        List<String> files = new ArrayList<String>();
        String path = StorageUtil.getMaterialFileDownloadPath();
        // An empty or null path leaves mTargetDirectory unchanged, and the null check below then
        // stops the copy.
        if (!TextUtils.isEmpty(path)) {
            mTargetDirectory = new File(path + TARGET_FOLDER_NAME);
        }

        if (mTargetDirectory == null) {
            return false;
        }

        List<String> assets = getAssetsList();
        for (String asset : assets) {
            // An asset is queued only when its copy (named by its last path part, as copy(String)
            // writes it) does not exist yet, so repeated calls skip files already there.
            if (!new File(mTargetDirectory, asset.substring(asset.lastIndexOf("/") + 1)).exists()) {
                files.add(asset);
            }
        }

        for (String file : files) {
            copy(file);
        }

        return true;
    }

    /**
     * 获取assets中文件列表
     */
    protected List<String> getAssetsList() throws IOException {
        List<String> assets = new ArrayList<String>();
        // The manifest holds one asset path per line. Every line is kept as read, blank lines
        // included, until the stream ends.
        InputStream is = mAssetManager.open(new File(ASSET_LIST_FILENAME).getPath());
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        while (true) {
            String path = br.readLine();
            if (path == null)
                break;
            assets.add(path);
        }
        br.close();
        return assets;
    }

    /**
     * 复制指定文件
     */
    protected File copy(String filename) throws IOException {
        InputStream source = mAssetManager.open(new File(filename).getPath());
        // Keeps only the text after the last "/", e.g. "docs/a.pdf" gives "a.pdf". A name with no
        // "/" gives lastIndexOf -1, so the whole name is kept.
        String fn = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
        File destinationFile = new File(mTargetDirectory, fn);
        // Creates the target folder on first use. FileOutputStream then creates the file, or
        // truncates it if it exists.
        destinationFile.getParentFile().mkdirs();
        OutputStream destination = new FileOutputStream(destinationFile);
        byte[] buffer = new byte[1024];
        int nRead;

        try {
            while ((nRead = source.read(buffer)) != -1) {
                // A zero-length read is followed by a single-byte read, so the loop still moves
                // forward. That read returns -1 at the end of the stream.
                if (nRead == 0) {
                    nRead = source.read();
                    if (nRead < 0)
                        break;
                    destination.write(nRead);
                    continue;
                }
                destination.write(buffer, 0, nRead);
            }
        } finally {
            // Both streams are closed even when reading or writing throws, and the exception still
            // reaches the caller.
            source.close();
            destination.close();
        }

        return destinationFile;
    }
}
