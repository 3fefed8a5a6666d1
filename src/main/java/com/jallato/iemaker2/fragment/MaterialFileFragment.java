/*
 * Lists the locally stored material files in a pull-to-refresh grid. Creating the view shows a
 * progress dialog and starts GetLocalMaterialListAsyncTask. That task reads the file list from
 * StorageUtil on a background thread and sorts it newest first. On the UI thread it then dismisses
 * the dialog, ends the refresh animation, puts two fixed header entries in front and sets a new
 * adapter on the grid. A pull-down gesture and updateData() run the same task again, and
 * getInstance hands out one shared fragment object.
 */
package com.jallato.iemaker2.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.adapter.MaterialFileGridAdapter;
import com.jallato.iemaker2.base.BaseFragment;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.utils.StorageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本地文档
 */
public class MaterialFileFragment extends BaseFragment {

    /**
     * Shared instance for getInstance, created on its first call and returned by every later call.
     */
    private static MaterialFileFragment instance;
    private PullToRefreshGridView ptrGridView;
    private GridView gridView;
    private List<MaterialListItem> listData;
    private MaterialFileGridAdapter adapter;
    private Activity activity;
    private ProgressDialog progressDialog;

    public static MaterialFileFragment getInstance() {
        if (instance == null) {
            instance = new MaterialFileFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for later use: onCreateView builds the ProgressDialog with it, and onPostExecute
        // uses it for the adapter and the toast.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_material_file, container, false);
        // The dialog must exist before the task starts, because onPostExecute dismisses it.
        // Turning off cancel-on-touch-outside keeps a stray tap from hiding it during loading.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.loading));
        ptrGridView = (PullToRefreshGridView) rootView.findViewById(R.id.material_grid);
        initPTR();

        // Assigned before the task is started, because onPostExecute sets the adapter on this
        // grid.
        gridView = ptrGridView.getRefreshableView();
        // Stays an empty placeholder until onPostExecute replaces it with the loaded list.
        listData = new ArrayList<>();
        progressDialog.show();
        new GetLocalMaterialListAsyncTask().execute();

        return rootView;
    }

    private void initPTR() {

        // OnRefreshListener2 gives pull-down and pull-up separate callbacks, and only pull-down
        // reloads the list.
        ptrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                new GetLocalMaterialListAsyncTask().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

            }
        });
        // Only the pull-down gesture is enabled, so the empty pull-up callback is not triggered by
        // the user.
        ptrGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // getLoadingLayoutProxy(false, true) returns only the end (bottom) loading layout, so
        // these labels affect only that one.
        ptrGridView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
        ptrGridView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
        ptrGridView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
    }

    /**
     * Reloads only while the fragment is attached to an activity; at any other time the call does
     * nothing.
     */
    public void updateData() {
        if (isAdded()) {//当前Fragment已被添加到当前Activity中
            new GetLocalMaterialListAsyncTask().execute();
        }
    }

    /**
     * Inserts the import-file and whiteboard entries at indexes 0 and 1, ahead of the sorted
     * files. For example, 3 files become a list of 5 entries, so a size of 2 means no files were
     * found.
     */
    private void addHeaderItem(List<MaterialListItem> listData) {
        listData.add(0, new MaterialListItem(MaterialListItem.ITEM_TYPE_IMPORT_FILE));
        listData.add(1, new MaterialListItem(MaterialListItem.ITEM_TYPE_WHITEBOARD));
    }

    /**
     * Scans and sorts on a background thread, and hands the sorted list to onPostExecute on the UI
     * thread.
     */
    class GetLocalMaterialListAsyncTask extends AsyncTask<Void, Integer, List<MaterialListItem>> {

        @Override
        protected List<MaterialListItem> doInBackground(Void... params) {
            // The returned list is sorted in place and then becomes listData in onPostExecute.
            List<MaterialListItem> materialList = StorageUtil.getLocalMaterialFileList();
            // 给materialList排序,最近修改的在前
            Collections.sort(materialList, new Comparator<MaterialListItem>() {
                @Override
                public int compare(MaterialListItem lhs, MaterialListItem rhs) {
                    // Stays 0 unless both items are local files, so any pair that includes a
                    // non-local item compares as equal.
                    int order = 0;

                    if (lhs.isFile() && lhs.getFile().isLocal()
                            && rhs.isFile() && rhs.getFile().isLocal()) {
                        // Both start at 0, so an item that is neither a single image nor an image
                        // list sorts after any item with a real timestamp.
                        long lm = 0L;
                        long rm = 0L;
                        if (lhs.getFile().isSingleImage()) {//单张图片
                            lm = lhs.getFile().getLocalFile().lastModified();
                        } else if (lhs.getFile().isListImage()) {//多张图片
                            // For an image list, the time used is the last-modified time of the
                            // folder holding the first image, so the list needs at least one
                            // entry.
                            lm = lhs.getFile().getLocalFileList().get(0).getParentFile().lastModified();
                        }
                        if (rhs.getFile().isSingleImage()) {//单张图片
                            rm = rhs.getFile().getLocalFile().lastModified();
                        } else if (rhs.getFile().isListImage()) {//多张图片
                            rm = rhs.getFile().getLocalFileList().get(0).getParentFile().lastModified();
                        }
                        // Reduces the difference to its sign, which avoids casting a long to int.
                        // For example, lm=2000 and rm=1000 give temp=1000 and order -1, so the
                        // newer lhs comes first.
                        long temp = lm - rm;
                        if (temp > 0) {
                            order = -1;
                        } else if (temp == 0) {
                            order = 0;
                        } else {
                            order = 1;
                        }
                    }

                    return order;
                }
            });
            return materialList;
        }

        @Override
        protected void onPostExecute(List<MaterialListItem> result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Ends the refresh animation even when the result is null, so the pull state never
            // stays stuck.
            ptrGridView.onRefreshComplete();
            if (result != null) {
                // Each load replaces the list and creates a new adapter instead of updating the
                // old one.
                listData = result;
                addHeaderItem(listData);
                adapter = new MaterialFileGridAdapter(activity, listData);
                gridView.setAdapter(adapter);
                // Only the two header items: no material is stored.
                if (result.size() == 2) {
                    Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }
    }
}
