/*
 * Shows the locally recorded courses in a pull-to-refresh grid, newest file first. Every load runs
 * the same background task, which reads storage, sorts the list and applies it to the grid on the
 * UI thread. A load starts on view creation, on a pull-down, on updateData, or on a resume that
 * follows a record event. onEvent routes events by type: a record success only sets needRefresh, a
 * token error stops the loading indicators and opens login, and login info triggers a reload.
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
import com.jallato.iemaker2.activity.LoginActivity;
import com.jallato.iemaker2.adapter.CourseGridAdapter;
import com.jallato.iemaker2.base.BaseFragment;
import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.event.EventLoginInfo;
import com.jallato.iemaker2.event.EventRecordSuccess;
import com.jallato.iemaker2.event.EventTokenError;
import com.jallato.iemaker2.event.IEventBus;
import com.jallato.iemaker2.utils.StorageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 课程主页
 */
public class CourseFragment extends BaseFragment implements IEventBus {

    /**
     * One shared instance, so needRefresh persists across every getInstance caller; the list and
     * the adapter are made again with each view.
     */
    private static CourseFragment instance;

    /**
     * Cached in onCreate. The dialog, adapter, toasts and login launch all use it, so it stays
     * null until the fragment is created.
     */
    private Activity activity;

    private PullToRefreshGridView ptrGridView;
    private GridView gridView;
    private CourseGridAdapter adapter;
    private List<CourseItem> listData;

    /**
     * Made again in each onCreateView. It is shown before view-creation and resume loads, but not
     * before a pull-down, where the grid's own indicator shows instead.
     */
    private ProgressDialog progressDialog;

    /**
     * Set by a record-success event and cleared by onResume, so several events before one resume
     * cause a single reload.
     */
    private boolean needRefresh = false;

    /**
     * After the first call, every call returns the same object, so fields such as needRefresh
     * outlive any one view.
     */
    public static CourseFragment getInstance() {
        if (instance == null) {
            instance = new CourseFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_material_file, container, false);

        progressDialog = new ProgressDialog(activity);
        // Touches outside the dialog do not close it. A finished load or a token error dismisses
        // it in code.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.loading));

        ptrGridView = (PullToRefreshGridView) rootView.findViewById(R.id.material_grid);
        initPTR();

        gridView = ptrGridView.getRefreshableView();

        listData = new ArrayList<CourseItem>();
        // A view made again for this instance (shown again after a detach) needs its own adapter.
        adapter = null;

        progressDialog.show();

        // The task's onPostExecute dismisses the dialog shown just above, whatever the result.
        new GetLocalCourseListAsyncTask().execute();

        return rootView;
    }

    @Override
    public void onResume() {
        // The flag is read before super.onResume. A record event that arrives while the fragment
        // is already resumed waits for the next resume.
        if (needRefresh) {
            needRefresh = false;
            progressDialog.show();
            new GetLocalCourseListAsyncTask().execute();
        }
        super.onResume();
    }

    private void initPTR() {
        // Only a pull from the top refreshes. The pull-up callback is empty.
        ptrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Each pull creates a new task, because an AsyncTask instance can run only once.
                new GetLocalCourseListAsyncTask().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            }
        });
        ptrGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ptrGridView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
        ptrGridView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
        ptrGridView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
    }

    public void updateData() {
        // Does nothing when the fragment is not attached, because the task writes to views made in
        // onCreateView.
        if (isAdded()) {
            new GetLocalCourseListAsyncTask().execute();
        }
    }

    @Override
    public void onEvent(Object event) {
        // Null events and any other event types fall through every branch and do nothing.
        if (event != null) {
            if (event instanceof EventRecordSuccess) {
                needRefresh = true;
            } else if (event instanceof EventTokenError) {
                // Both views are null if this event arrives before onCreateView, hence the null
                // checks. Ending them first keeps neither indicator up behind the login screen.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (ptrGridView != null) {
                    ptrGridView.onRefreshComplete();
                }
                LoginActivity.open(activity);
            }else if(event instanceof EventLoginInfo){
                updateData();
            }
        }
    }

    /**
     * Reads and sorts the course list off the UI thread, then applies it on the UI thread.
     */
    class GetLocalCourseListAsyncTask extends AsyncTask<Void, Integer, List<CourseItem>> {

        @Override
        protected List<CourseItem> doInBackground(Void... params) {
            // The list is sorted in place, so storage must return a modifiable list.
            List<CourseItem> courseList = StorageUtil.getLocalRecordedCourseList();
            Collections.sort(courseList, new Comparator<CourseItem>() {
                @Override
                public int compare(CourseItem lhs, CourseItem rhs) {
                    long l1 = lhs.getLocalCourseFile().lastModified();
                    long l2 = rhs.getLocalCourseFile().lastModified();
                    // Newest first. If lhs was modified at 2000 and rhs at 1000, v is 1000 > 0, so
                    // -1 puts lhs first. Returning the sign rather than casting v keeps a large
                    // long gap from overflowing an int.
                    long v = l1 - l2;
                    return v > 0 ? -1 : (v == 0 ? 0 : 1);
                    // 降序排列
                }
            });
            return courseList;
        }

        @Override
        protected void onPostExecute(List<CourseItem> result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Ends the pull indicator. This runs for every load, pull-down or not.
            ptrGridView.onRefreshComplete();
            // On a null result the grid keeps its old data and no toast shows.
            if (result != null) {
                listData = result;
                // The adapter is created on the first result for this view only. Later results hand
                // it the new list and notify it.
                if (adapter == null) {
                    adapter = new CourseGridAdapter(activity, listData);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.setListData(listData);
                    adapter.notifyDataSetChanged();
                }

                // An empty list still reaches the adapter and clears the grid. The toast then
                // reports that there is no data.
                if (result.size() == 0) {
                    Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }

    }

}
