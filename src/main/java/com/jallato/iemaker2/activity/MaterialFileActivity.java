/*
 * Lets the user browse a server-side tree of material folders and files page by page, tick files
 * in any folder, and download every page of the ticked files into local storage. Listing goes
 * through requestData, whose callback caches responses on folderStack entries and passes them to
 * showCurrentListResponseData, which rebuilds listData for the adapter; intoFolder and backFolder
 * move down and up the stack and save or restore scroll position. Downloading is a two-stage chain
 * driven by MyHandler. First each selected file's page URLs are fetched in turn into
 * downloadUrlList, then those URLs are downloaded one at a time. When the last download ends,
 * EventDownloadMaterialSuccess is posted and the activity finishes.
 */
package com.jallato.iemaker2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.adapter.MaterialFileListAdapter;
import com.jallato.iemaker2.base.BaseActivity;
import com.jallato.iemaker2.beans.MaterialList;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.dialogs.DownloadMaterialDialog;
import com.jallato.iemaker2.event.EventDownloadMaterialSuccess;
import com.jallato.iemaker2.event.EventLoginInfo;
import com.jallato.iemaker2.event.EventTokenError;
import com.jallato.iemaker2.utils.FileUtils;
import com.jallato.iemaker2.utils.NetworkErrorUtil;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.webservice.WebServiceClient;
import com.jallato.iemaker2.webservice.data.MaterialFile;
import com.jallato.iemaker2.webservice.data.MaterialFolder;
import com.jallato.iemaker2.webservice.response.MaterialFileListResponse;
import com.jallato.iemaker2.webservice.response.MaterialListResponse;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import retrofit.RetrofitError;

public class MaterialFileActivity extends BaseActivity {

    private DownloadMaterialDialog downloadDialog;

    private ProgressDialog progressDialog;
    @InjectView(R.id.ivBack)
    ImageView mIvBack;
    @InjectView(R.id.tvTitle)
    TextView mTvTitle;
    @InjectView(R.id.tvDownload)
    TextView mTvDownload;
    @InjectView(R.id.ptrList)
    PullToRefreshListView ptrListView;

    private List<MaterialListItem> listData;

    /**
     * Header view inflated once in onCreate and attached the first time the adapter is built.
     */
    private View listDivider;

    private ListView listView;

    private MaterialFileListAdapter adapter;

    /**
     * Navigation path from the root (id 0, pushed in onCreate) to the folder on screen. Only
     * backFolder pops, and only while more than one entry remains, so lastElement() always has the
     * root to fall back on.
     */
    private Stack<MaterialList> folderStack;

    /**
     * Most recently shown page. Pull-up paging reads its page number and last-page flag, and
     * backFolder replaces it with a cached response.
     */
    private MaterialListResponse currentListResponse;

    /**
     * Ticked files, kept apart from listData so selection survives page loads and folder changes.
     * Entries are matched by file id, not by object, because every load builds new
     * MaterialListItem objects.
     */
    private List<MaterialListItem> selectedList = new ArrayList<>(2);

    private HttpUtils httpUtils;

    /**
     * Handle of the download in progress, kept so the cancel dialog can stop it.
     */
    private HttpHandler<File> httpHandler;

    /**
     * Every page URL of every selected file, each paired with its local target path. It is filled
     * during the first stage and consumed by index during the second.
     */
    private List<DownloadItem> downloadUrlList = new ArrayList<>(2);
    /**
     * Drives both download stages. what 1 means a file's URL list has arrived, and what 2 means
     * one page download ended. In both cases arg1 carries the next index to process.
     */
    private final MyHandler mHandler = new MyHandler(this);

    public static void open(Context mContext) {
        mContext.startActivity(new Intent(mContext, MaterialFileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_material_file);
        ButterKnife.inject(this);

        progressDialog = new ProgressDialog(this);
        folderStack = new Stack<>();
        // Root entry with folder id 0. requestData treats any id of 0 or less as the root and
        // never pushes it again.
        folderStack.push(new MaterialList(0));
        initPTR();
        listView = ptrListView.getRefreshableView();
        listDivider = LayoutInflater.from(this).inflate(R.layout.item_main_file_list_divider, null);
        listData = new ArrayList<MaterialListItem>();

        // Root listing, page 1. The dialog is dismissed by requestData's success or failure
        // callback.
        showProgressDialog("正在加载…");
        requestData(1, 0);
    }

    private void initPTR() {
        ptrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reloads page 1 of the folder on top of the stack.
                if (folderStack.lastElement() != null) {
                    requestData(1, folderStack.lastElement().getCurrentFolderId());
                } else {
                    requestData(1, 0);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Loads page + 1 of the folder on top, e.g. after page 2 it requests page 3.
                // Nothing is requested once the last page is reached.
                if (currentListResponse != null && !currentListResponse.isLastPage()) {
                    if (folderStack.lastElement() != null) {
                        requestData(currentListResponse.getPage() + 1, folderStack.lastElement().getCurrentFolderId());
                    } else {
                        requestData(currentListResponse.getPage() + 1, 0);
                    }
                }
            }
        });
        // Only pull-up paging is enabled at first. showCurrentListResponseData switches it off
        // when the response says it is the last page.
        ptrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ptrListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
        ptrListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
        ptrListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
    }

    /**
     * Requests 10 items per page. A folder id that differs from the top entry's means a new folder
     * was entered, so the success callback pushes it; folder id 0 or the top's own id means a
     * reload or a further page.
     */
    private void requestData(final int currentPage, final int folderId) {
        WebServiceClient client = WebServiceClient.getSharedClient();
        client.getMaterialList(folderId, currentPage, 10, new WebServiceClient.WebServiceCallback<MaterialListResponse>() {
            @Override
            public void success(MaterialListResponse response) {
                dismissProgressDialog();
                ptrListView.onRefreshComplete();

                currentListResponse = response;
                // The first page of the root, or a reload of the folder on top, is cached on the top
                // entry (further pages are not, so going back shows page 1 and pulling up loads the
                // rest again); any other folder gets a new stack entry holding its response.
                if (folderId <= 0 || Integer.valueOf(folderId).equals(folderStack.lastElement().getCurrentFolderId())) {//根目录
                    if (currentPage == 1) {
                        folderStack.lastElement().setMaterialList(currentListResponse);
                    }
                } else {//非根目录
                    MaterialList materialList = new MaterialList(folderId);
                    materialList.setMaterialList(currentListResponse);
                    folderStack.push(materialList);
                }
                // Page 1 replaces the list and scrolls to the top with (0, 0). Later pages are
                // appended and pass null so the scroll position stays where it is.
                if (currentPage == 1) {
                    listData.clear();

                    showCurrentListResponseData(0, 0);
                } else {
                    showCurrentListResponseData(null, null);
                }
            }

            @Override
            public void failure(RetrofitError error, String msg) {
                dismissProgressDialog();
                ptrListView.onRefreshComplete();
                // Leaves listData and folderStack as they were, so a failed intoFolder stays in
                // the current folder.
                NetworkErrorUtil.toastNetworkError(error, msg);
            }
        });
    }

    /**
     * Appends the folders of currentListResponse first, then its files, to listData without
     * clearing it; callers clear first when the page replaces the list. If both arguments are
     * non-null, the list is scrolled to that item and pixel offset.
     */
    private void showCurrentListResponseData(Integer listPosition, Integer listPositionY) {
        if (currentListResponse == null) {
            Toast.makeText(this, "返回数据为空", Toast.LENGTH_SHORT).show();
        } else {
            if (currentListResponse.getFolder_rows() != null) {
                for (MaterialFolder item : currentListResponse.getFolder_rows()) {
                    listData.add(new MaterialListItem(item));
                }
            }
            if (currentListResponse.getFile_rows() != null) {
                for (MaterialFile item : currentListResponse.getFile_rows()) {
                    listData.add(new MaterialListItem(item));
                }
            }

            // Re-marks ticked files among the newly built items. For example, a file ticked in
            // another folder shows as ticked again when its folder is reopened.
            if (selectedList != null && listData != null) {
                for (MaterialListItem selectedItem : selectedList) {
                    for (MaterialListItem listItem : listData) {
                        if (listItem.isFile() && selectedItem.isFile() && listItem.getFile().getId() == selectedItem.getFile().getId()) {
                            listItem.setSelected(true);
                        }
                    }
                }
            }

            // The header and footer are added only on this first build, before setAdapter. Later
            // loads just swap the data into the existing adapter.
            if (adapter == null) {
                adapter = new MaterialFileListAdapter(this, listData);
                listView.addHeaderView(listDivider);
                // Its own instance: one view cannot sit at both ends of a short list.
                listView.addFooterView(LayoutInflater.from(this).inflate(R.layout.item_main_file_list_divider, null));
                listView.setAdapter(adapter);
            } else {
                adapter.setListData(listData);
                adapter.notifyDataSetChanged();
            }
            if (listPosition != null && listPositionY != null) {
                listView.setSelectionFromTop(listPosition, listPositionY);
            }
            if (listData.size() == 0) {
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show();
            }
            // Turns off pull-up on the last page, so onPullUpToRefresh is not reached with nothing
            // left to load.
            ptrListView.setMode(currentListResponse.isLastPage() ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_END);
        }
    }

    /**
     * Reloads page 1 of the current folder. onEvent calls it after a login.
     */
    public void updateData() {
        if (folderStack.lastElement() != null) {
            requestData(1, folderStack.lastElement().getCurrentFolderId());
        } else {
            requestData(1, 0);
        }
    }

    /**
     * Saves the current scroll position on the top entry before leaving it, so backFolder can
     * restore it from the cache. The new folder's entry is pushed only when its first page
     * arrives.
     */
    public void intoFolder(int f_id) {
        if (folderStack.lastElement() != null) {
            int[] position = getListScrollY();
            folderStack.lastElement().setListPosition(position[0]);
            folderStack.lastElement().setListPositionOffsetY(position[1]);
        }
        showProgressDialog("正在加载…");
        requestData(1, f_id);
    }

    /**
     * Returns {first visible adapter position, top pixel of the first child}. Example: item 3
     * scrolled 40 px under the top edge gives {3, -40}, which setSelectionFromTop reproduces.
     * Header views count in the position.
     */
    private int[] getListScrollY() {
        int[] position = new int[2];
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        position[0] = index;
        position[1] = top;
        return position;
    }

    /**
     * Pops one level. If the folder beneath has a cached page 1, it is shown at its saved scroll
     * position; otherwise page 1 is fetched again. Returns that folder's id, with null treated as
     * 0, or null when already at the root, which onBackPressed takes as the signal to leave the
     * activity.
     */
    public Integer backFolder() {
        Integer folderId;
        if (folderStack != null && folderStack.size() > 1) {
            folderStack.pop();

            if (folderStack.lastElement().hasMaterialListData()) {
                currentListResponse = folderStack.lastElement().getMaterialList();
                listData.clear();
                showCurrentListResponseData(folderStack.lastElement().getListPosition(), folderStack.lastElement().getListPositionOffsetY());
            } else {
                showProgressDialog("正在加载…");
                requestData(1, folderStack.lastElement().getCurrentFolderId());
            }
            folderId = (folderStack.lastElement().getCurrentFolderId() != null ? folderStack.lastElement().getCurrentFolderId() : 0);
        } else {
            folderId = null;
        }
        return folderId;
    }


    public void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * The cancel listener is set on every click so it refers to the current chain. The URL list is
     * cleared before the first-stage fetch starts at selection index 0.
     */
    public void onDownloadClick(View v) {
        if (selectedList != null && selectedList.size() > 0) {
            if (downloadDialog == null) {
                downloadDialog = new DownloadMaterialDialog(this);
            }
            downloadDialog.setOnCancelClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(MaterialFileActivity.this)
                            .setMessage("确认取消剩余所有导入任务？")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadDialog.dismiss();
                                    if (httpHandler != null) {
                                        httpHandler.cancel();
                                    }
                                    // Drops a queued "next page" message, so the chain ends here.
                                    mHandler.removeMessages(2);
                                }
                            })
                            .setNegativeButton(R.string.back, null)
                            .show();
                }
            });
            showProgressDialog("正在获取导入地址...");
            downloadUrlList.clear();
            getDownloadMaterialFileList(selectedList.get(0), 0);
        } else {
            Toast.makeText(this, "请先选择讲义", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles the tapped file and keeps selectedList in step by file id: it removes the matching
     * entry, or adds the item only if no entry with that id exists. Folders are ignored.
     */
    public void onSelectClick(View v) {
        if (v.getTag(R.string.tag_obj) != null &&
                v.getTag(R.string.tag_obj) instanceof MaterialListItem) {
            MaterialListItem item = (MaterialListItem) v.getTag(R.string.tag_obj);
            if (item.isFile()) {
                if (item.isSelected()) {
                    item.setSelected(false);

                    int position = -1;
                    if (selectedList != null) {
                        for (int i = 0; i < selectedList.size(); i++) {
                            if (selectedList.get(i).isFile() && item.getFile().getId() == selectedList.get(i).getFile().getId()) {
                                position = i;
                            }
                        }
                    }
                    if (position > -1) {
                        selectedList.remove(position);
                    }
                } else {
                    item.setSelected(true);

                    boolean exist = false;
                    if (selectedList != null) {
                        for (MaterialListItem selectedItem : selectedList) {
                            if (selectedItem.isFile() && item.getFile().getId() == selectedItem.getFile().getId()) {
                                exist = true;
                            }
                        }
                    }
                    if (!exist) {
                        selectedList.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Folders open through intoFolder, with their id narrowed to int. Files toggle selection
     * exactly as the checkbox does.
     */
    public void onFileListItemClick(View v) {
        if (v.getTag(R.string.tag_obj) != null &&
                v.getTag(R.string.tag_obj) instanceof MaterialListItem) {
            MaterialListItem item = (MaterialListItem) v.getTag(R.string.tag_obj);
            if (item.isFolder()) {
                intoFolder((int) item.getFolder().getId());
            } else if (item.isFile()) {
                onSelectClick(v);
            }
        }
    }

    /**
     * First-stage step for selection index position. Every page URL becomes a target path
     * basePath/fileName/urlFileName, and each target that resolves outside basePath is skipped. A
     * message what 1 with arg1 position + 1 then asks MyHandler for the next file. On failure the
     * chain ends with only a toast.
     */
    private void getDownloadMaterialFileList(final MaterialListItem materialListItem, final int position) {
        if (materialListItem != null && materialListItem.isFile()) {
            WebServiceClient.getSharedClient().getMaterialFileList(materialListItem.getFile().getId(), new WebServiceClient.WebServiceCallback<MaterialFileListResponse>() {
                @Override
                public void success(MaterialFileListResponse response) {
                    if (response != null) {
                        List<String> downloadList = response.getList();
                        if (downloadList != null && downloadList.size() > 0) {
                            String basePath = StorageUtil.getMaterialFileDownloadPath();
                            for (String url : downloadList) {
                                DownloadItem downloadItem = new DownloadItem();
                                downloadItem.downloadUrl = url;
                                downloadItem.path = basePath + File.separator + materialListItem.getFile().getName() + File.separator + FileUtils.getFileNameByUrl(url);
                                if (isInsideFolder(basePath, downloadItem.path)) {
                                    downloadUrlList.add(downloadItem);
                                }
                            }
                        }
                        // Sent even when the list is empty, so a file without pages does not stop
                        // the chain.
                        mHandler.sendMessage(mHandler.obtainMessage(1, position + 1, 0));
                    }
                }

                @Override
                public void failure(RetrofitError error, String msg) {
                    dismissProgressDialog();
                    NetworkErrorUtil.toastNetworkError(error, msg);
                }
            });
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. The trailing separator keeps base /x/mat from matching /x/mat2/a. An IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Second-stage step. It downloads downloadUrlList[position] to its path and, whether it
     * succeeds or fails, posts what 2 with position + 1 so the next page starts. An item with an
     * empty URL or path posts nothing.
     */
    private void downloadMaterialFile(DownloadItem downloadItem, final int position) {
        if (downloadItem != null && !TextUtils.isEmpty(downloadItem.downloadUrl) && !TextUtils.isEmpty(downloadItem.path)) {
            if (httpUtils == null) {
                httpUtils = new HttpUtils();
            }
            httpHandler = httpUtils.download(downloadItem.downloadUrl, downloadItem.path, false, true, new RequestCallBack<File>() {
                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    if (downloadDialog != null) {
                        // Percentage of this page alone. For example, 512 of 2048 bytes gives 25.
                        // The text shows the page number from 1 against the total URL count.
                        int progress = (int) (current * 100F / total);
                        downloadDialog.getProgressBar().setProgress(progress);
                        downloadDialog.setProgressText(progress + "%  正在导入第" + (position + 1) + "页/总共" + downloadUrlList.size() + "页");
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    mHandler.sendMessage(mHandler.obtainMessage(2, position + 1, 0));
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    mHandler.sendMessage(mHandler.obtainMessage(2, position + 1, 0));
                }
            });
        }
    }

    /**
     * Static, holding the activity only weakly, so queued messages do not keep a finished activity
     * alive. Messages arriving after it is collected are ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MaterialFileActivity> mActivity;

        public MyHandler(MaterialFileActivity activity) {
            mActivity = new WeakReference<MaterialFileActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MaterialFileActivity activity = mActivity.get();
            if (activity != null && msg != null) {
                switch (msg.what) {
                    case 1://获取讲义下载地址成功
                        int position = msg.arg1;
                        if (activity.selectedList != null) {
                            // With two files selected, arg1 1 fetches the second file's URLs, and
                            // arg1 2 means all URLs are collected, so the downloads start at index
                            // 0.
                            if (activity.selectedList.size() > position) {
                                activity.getDownloadMaterialFileList(activity.selectedList.get(position), position);
                            } else {//下载全部获取讲义下载地址
                                activity.dismissProgressDialog();
                                if (activity.downloadUrlList != null && activity.downloadUrlList.size() > 0) {
                                    activity.downloadDialog.show();
                                    activity.downloadMaterialFile(activity.downloadUrlList.get(0), 0);
                                } else {
                                    Toast.makeText(activity, "素材导入列表为空", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        break;
                    case 2://下载讲义第N页结束（成功或失败）
                        int downLoadPosition = msg.arg1;
                        if (activity.downloadUrlList != null) {
                            // With 5 URLs, arg1 1 to 4 start the next page, and arg1 5 means every
                            // page has ended, so success is announced and the activity closes.
                            if (activity.downloadUrlList.size() > downLoadPosition) {
                                activity.downloadMaterialFile(activity.downloadUrlList.get(downLoadPosition), downLoadPosition);
                            } else {
                                activity.downloadDialog.dismiss();
                                EventBus.getDefault().post(new EventDownloadMaterialSuccess());
                                Toast.makeText(activity, "导入成功", Toast.LENGTH_SHORT).show();
                                activity.finish();
                            }
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The dialog ignores outside touches, so the screen stays blocked until a callback dismisses
     * it.
     */
    private void showProgressDialog(String message) {
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves up one folder; the activity is only left at the root.
        Integer f_id = backFolder();
        if (f_id == null) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onTokenError(Object event) {
        // On a token error the loading dialog is cleared and login is opened. The EventLoginInfo
        // case in onEvent then reloads the current folder.
        if (event != null && event instanceof EventTokenError) {
            dismissProgressDialog();
            LoginActivity.open(this);
        }
    }

    @Override
    public void onEvent(Object event) {
        super.onEvent(event);
        if (event != null && event instanceof EventLoginInfo) {
            updateData();
        }
    }

    /**
     * One page to download: the server URL and the local file path built from the material's name.
     */
    private static class DownloadItem {
        public String downloadUrl;
        public String path;
    }
}
