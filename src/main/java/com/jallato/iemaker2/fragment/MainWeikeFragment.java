/*
 * Shows locally recorded courses in a pull-to-refresh grid. A background task loads them on view
 * creation, on a pull-down, on updateData, and on a resume that follows a record event. One
 * listData list is filled in place by every load, so the adapter, which is built on that list,
 * sees new data after a notify. requestData is a second path: it fetches the server's course list,
 * attaches matching server courses to local items by name, and fills the same list. onEvent
 * handles record, token-error and login events as the course grid does.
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
import com.jallato.iemaker2.adapter.MainCourseAdapter;
import com.jallato.iemaker2.base.BaseFragment;
import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.event.EventLoginInfo;
import com.jallato.iemaker2.event.EventRecordSuccess;
import com.jallato.iemaker2.event.EventTokenError;
import com.jallato.iemaker2.event.IEventBus;
import com.jallato.iemaker2.utils.NetworkErrorUtil;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.webservice.WebServiceClient;
import com.jallato.iemaker2.webservice.data.Course;
import com.jallato.iemaker2.webservice.response.CourseListResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

/**
 * 首页课程列表
 */
public class MainWeikeFragment extends BaseFragment implements IEventBus {

    /**
     * One shared instance, so needRefresh persists across getInstance callers; listData and the
     * adapter are made again with each view.
     */
    private static MainWeikeFragment instance;

    /**
     * Cached in onCreate. The dialog, adapters, toasts and login launch all use it.
     */
    private Activity activity;

    private PullToRefreshGridView ptrGridView;
    private GridView gridView;
    private MainCourseAdapter adapter;
    /**
     * Made again with each view and then only cleared and refilled, never replaced, so the adapter
     * keeps the same list object.
     */
    private List<CourseItem> listData;

    private ProgressDialog progressDialog;

    /**
     * Set by a record-success event and cleared in onResume, so several events before one resume
     * cause a single reload.
     */
    private boolean needRefresh = false;

    /**
     * After the first call, every call returns the same object, so needRefresh survives view
     * rebuilds.
     */
    public static MainWeikeFragment getInstance() {
        if (instance == null) {
            instance = new MainWeikeFragment();
        }
        return instance;
    }

    public MainWeikeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_weike, container, false);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        // Both load paths dismiss this dialog when they finish, on success or failure.
        progressDialog.setMessage(getString(R.string.loading));

        ptrGridView = (PullToRefreshGridView) rootView.findViewById(R.id.main_weike_grid);
        initPTR();

        gridView = ptrGridView.getRefreshableView();

        listData = new ArrayList<CourseItem>();
        // A view made again for this instance (shown again after a detach) needs its own adapter.
        adapter = null;

        progressDialog.show();

        //本地获取
        new GetLocalCourseListAsyncTask().execute();

        return rootView;
    }

    @Override
    public void onResume() {
        // Checked before super.onResume. The reload runs only if a record event arrived since the
        // last resume.
        if (needRefresh) {
            needRefresh = false;
            progressDialog.show();
            new GetLocalCourseListAsyncTask().execute();
        }
        super.onResume();
    }

    private void initPTR() {
        // Single-callback listener. With PULL_FROM_START, only a pull from the top triggers it.
        ptrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                //本地获取
                new GetLocalCourseListAsyncTask().execute();
            }
        });
        ptrGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    /**
     * Fetches server courses through the shared client. Both callbacks end the dialog and pull
     * indicator first. This method does not show the dialog itself.
     */
    private void requestData() {
        WebServiceClient client = WebServiceClient.getSharedClient();
        client.getCourseList(new WebServiceClient.WebServiceCallback<CourseListResponse>() {
            @Override
            public void success(CourseListResponse responses) {
                progressDialog.dismiss();
                ptrGridView.onRefreshComplete();
                // Cleared first because matchLocalCourse only appends. Without the clear, each
                // reply would add the local courses again.
                listData.clear();
                matchLocalCourse(responses.getResult());
                // The adapter is built once per view on listData itself, so later replies only
                // need a notify.
                if (adapter == null) {
                    adapter = new MainCourseAdapter(activity, listData);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                if (listData.size() == 0) {
                    Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error, String msg) {
                progressDialog.dismiss();
                ptrGridView.onRefreshComplete();
                // On failure, listData and the grid keep their previous contents.
                NetworkErrorUtil.toastNetworkError(error, msg);
            }
        });
    }

    /**
     * Every local item is appended, matched or not, and gets a server course whose name equals its
     * course name. With local A and B and server B and C, both A and B are added and only B gets a
     * course. If two server courses share that name, the later one wins.
     */
    private void matchLocalCourse(List<Course> courses) {
        List<CourseItem> courseList = StorageUtil.getLocalRecordedCourseList();
        for (CourseItem localCourseItem : courseList) {
            for (Course course : courses) {
                if (localCourseItem.getCourseName().equals(course.getName())) {
                    localCourseItem.setCourse(course);
                }
            }
            listData.add(localCourseItem);
        }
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
                // Only flags the change. The reload waits for the next onResume.
                needRefresh = true;
            } else if (event instanceof EventTokenError) {
                // Both views are null if this event arrives before onCreateView. Ending them first
                // keeps neither indicator up behind the login screen.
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
     * Each load creates a new instance, because an AsyncTask runs only once. The list is read off
     * the UI thread and applied on it.
     */
    class GetLocalCourseListAsyncTask extends AsyncTask<Void, Integer, List<CourseItem>> {

        @Override
        protected List<CourseItem> doInBackground(Void... params) {
            // Returned unsorted, in the order storage gives it.
            return StorageUtil.getLocalRecordedCourseList();
        }

        @Override
        protected void onPostExecute(List<CourseItem> result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ptrGridView.onRefreshComplete();
            // Clearing and then adding keeps the adapter bound to the same list object, so a
            // notify is enough on later loads.
            listData.clear();
            listData.addAll(result);
            if (adapter == null) {
                adapter = new MainCourseAdapter(activity, listData);
                gridView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // An empty result clears the grid and shows the no-data toast.
            if (listData.size() == 0) {
                Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

    }

}
