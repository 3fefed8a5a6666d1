/*
 * Lists the local material files in a pull-to-refresh list, with a divider view above and below
 * the items. A load starts on view creation, on a pull-down, or on updateData. Each load runs a
 * background task that reads storage and hands the list to the adapter on the UI thread. The
 * adapter, header and footer are set up once per view on the first non-null result; later results
 * only swap the adapter's list.
 */
package com.jallato.iemaker2.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.adapter.MainFileListAdapter;
import com.jallato.iemaker2.base.BaseFragment;
import com.jallato.iemaker2.beans.MaterialList;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.utils.StorageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MainFileFragment extends BaseFragment {

    /**
     * After the first getInstance call, every call returns this same object, so its fields outlive
     * any one view.
     */
    private static MainFileFragment instance;

    private Activity activity;

    private PullToRefreshListView ptrListView;
    private ListView listView;
    private MainFileListAdapter adapter;
    private List<MaterialListItem> listData;
    /**
     * Inflated once per view and used only as the list header.
     */
    private View listDivider;

    private ProgressDialog progressDialog;

    /**
     * Made again for each view, starting with a single MaterialList(0) entry.
     */
    private Stack<MaterialList> folderStack;

    public static MainFileFragment getInstance() {
        if (instance == null) {
            instance = new MainFileFragment();
        }
        return instance;
    }

    public MainFileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_file, container, false);

        // Shown only before the load at view creation. Pull-downs rely on the list's own
        // indicator.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.loading));

        folderStack = new Stack<>();
        folderStack.push(new MaterialList(0));

        ptrListView = (PullToRefreshListView) rootView.findViewById(R.id.main_file_list);
        initPTR();

        listView = ptrListView.getRefreshableView();
        // Inflated without a parent, as the list header; the footer is inflated on its own.
        listDivider = LayoutInflater.from(activity).inflate(R.layout.item_main_file_list_divider, null);

        listData = new ArrayList<MaterialListItem>();
        // A view made again for this instance (shown again after a detach) needs its own adapter.
        adapter = null;

        progressDialog.show();
        // The task dismisses this dialog when it finishes, whatever the result.
        new GetLocalMaterialListAsyncTask().execute();

        return rootView;
    }

    private void initPTR() {
        // Only a pull from the top refreshes. The pull-up callback is empty.
        ptrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Each pull creates a new task, because an AsyncTask instance can run only once.
                new GetLocalMaterialListAsyncTask().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        ptrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ptrListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
        ptrListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
        ptrListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
    }

    public void updateData() {
        // Does nothing when the fragment is not attached, and callers cannot tell whether a load
        // started.
        if (isAdded()) {
            new GetLocalMaterialListAsyncTask().execute();
        }
    }

    /**
     * Reads the material file list off the UI thread and applies it on the UI thread.
     */
    class GetLocalMaterialListAsyncTask extends AsyncTask<Void, Integer, List<MaterialListItem>> {

        @Override
        protected List<MaterialListItem> doInBackground(Void... params) {
            return StorageUtil.getLocalMaterialFileList();
        }

        @Override
        protected void onPostExecute(List<MaterialListItem> result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Runs on every load, and ends the pull indicator when a pull-down started the task.
            ptrListView.onRefreshComplete();
            // A null result leaves the old rows in place and shows no toast.
            if (result != null) {
                listData = result;
                // The header and footer are added only when the adapter is first created for this
                // view, before setAdapter. Adding them on later loads would duplicate them.
                if (adapter == null) {
                    adapter = new MainFileListAdapter(activity, listData);
                    listView.addHeaderView(listDivider);
                    // Its own instance: one view cannot sit at both ends of a short list.
                    listView.addFooterView(LayoutInflater.from(activity).inflate(R.layout.item_main_file_list_divider, null));
                    listView.setAdapter(adapter);
                } else {
                    // The adapter gets the new list and redraws. The header and footer added on
                    // the first load stay where they are.
                    adapter.setListData(listData);
                    adapter.notifyDataSetChanged();
                }

                // An empty result clears the rows, leaving only the two dividers, and shows the
                // no-data toast.
                if (result.size() == 0) {
                    Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }

    }

}
