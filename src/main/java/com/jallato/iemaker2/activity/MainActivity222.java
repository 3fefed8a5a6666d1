/*
 * Runs the app's main screen: a left drawer switches between the material page and the course
 * page, and a right drawer shows details and actions for one chosen item. The public handlers
 * receive the clicked view, and those for items read its tag and store the item in
 * materialListItem or courseItem; the right-drawer actions then act on that stored item, so a
 * detail or grid click has to come first. A course upload zips the folder in ZipAsyncTask, then
 * uploadCourseFile sends the archive and saves the returned URL. Imports, deletions and uploads
 * reload whichever page is showing, while bus events switch pages or record a login.
 */
package com.jallato.iemaker2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallato.iemaker2.IEMakerApp;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.account.AccountManager;
import com.jallato.iemaker2.base.BaseFragmentActivity;
import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.dialogs.FilePopMenu;
import com.jallato.iemaker2.dialogs.FileSharePopMenu;
import com.jallato.iemaker2.event.EventDownloadMaterialSuccess;
import com.jallato.iemaker2.event.EventLoginInfo;
import com.jallato.iemaker2.event.EventRecordSuccess;
import com.jallato.iemaker2.event.EventTokenError;
import com.jallato.iemaker2.event.IEventBus;
import com.jallato.iemaker2.fragment.MainFileFragment;
import com.jallato.iemaker2.fragment.MainWeikeFragment;
import com.jallato.iemaker2.record.xml.BinaryReader;
import com.jallato.iemaker2.record.xml.Courseware;
import com.jallato.iemaker2.utils.DateUtil;
import com.jallato.iemaker2.utils.FastData;
import com.jallato.iemaker2.utils.FileUtils;
import com.jallato.iemaker2.utils.NetworkErrorUtil;
import com.jallato.iemaker2.utils.PicUtil;
import com.jallato.iemaker2.utils.SelectPicUtil;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.utils.Utils;
import com.jallato.iemaker2.utils.ZipUtil;
import com.jallato.iemaker2.views.RoundedImageView;
import com.jallato.iemaker2.webservice.WebServiceClient;
import com.jallato.iemaker2.webservice.response.BaseResponse;
import com.jallato.iemaker2.webservice.response.LoginResponse;
import com.jallato.iemaker2.webservice.response.UploadCourseResponse;
import com.squareup.picasso.MemoryPolicy;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit.RetrofitError;

public class MainActivity222 extends BaseFragmentActivity implements IEventBus {

    /**
     * Both pages last for the activity's life and are switched by showContent; initData finds them
     * again by the tag that showContent gives them.
     */
    private MainFileFragment mainFileFragment;
    private MainWeikeFragment mainWeikeFragment;
    private DrawerLayout drawerLayout;
    private TextView tv_titleDrawer, tv_userName, tv_userAccount;
    private LinearLayout rightDrawerFileLayout, rightDrawerCourseLayout;
    /**
     * Both right-drawer layouts share these views: the name, time and size show the material or
     * the course whose detail was opened last.
     */
    private TextView tv_DrawerFile, tv_fileName, tv_fileTime, tv_fileSize, tv_toRecorder, tv_userLogin, tv_course_upload,
            tv_DrawerCourse, tv_course_share;
    private RoundedImageView fileImage, userAvatar;
    private LinearLayout ll_exit;
    private FragmentManager fm;
    private FilePopMenu popMenu;
    private static final int REQUEST_CODE_SELECT_FILE = 1001;
    /**
     * Material last opened in the right drawer; share, record and delete in that drawer act on it,
     * and it stays set after the drawer closes.
     */
    private MaterialListItem materialListItem;
    /**
     * Course last tapped or opened in detail; the drawer's delete, upload, share and play act on
     * it, and it stays null until a course tag is read.
     */
    private CourseItem courseItem;
    /**
     * Set true only by onUserLoggedIn in this instance, so it starts false even when the account
     * manager already holds a loaded account.
     */
    private boolean isLogin = false;
    /**
     * Time in milliseconds of the last back press that did not exit; 0 means there has been none
     * yet.
     */
    private long lastPressedTime = 0;
    /**
     * Created once in onCreate and reused by every network action that shows a wait message.
     */
    private ProgressDialog progressDialog;

    public static void open(Context mContext) {
        mContext.startActivity(new Intent(mContext, MainActivity222.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On the first run the guide opens instead and this activity finishes without a layout, so
        // none of the views or fragments below exist for that instance.
        if (FastData.isFirstRun()) {
            FastData.setFirstRun(false);
            GuideActivity.open(this);
            finish();
        } else {

            setContentView(R.layout.activity_main222);
            progressDialog = new ProgressDialog(this);
            fm = getSupportFragmentManager();
            initView();
            initData();

            updateAccountView();
        }
    }

    private void initView() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        tv_titleDrawer = (TextView) findViewById(R.id.main_tv_drawer);
        tv_userName = (TextView) findViewById(R.id.main_tv_user_name);
        tv_userAccount = (TextView) findViewById(R.id.main_tv_user_account);
        tv_userLogin = (TextView) findViewById(R.id.main_tv_user_login);
        userAvatar = (RoundedImageView) findViewById(R.id.main_user_avatar);
        tv_DrawerFile = (TextView) findViewById(R.id.main_tv_file);
        tv_DrawerCourse = (TextView) findViewById(R.id.main_tv_weike);
        ll_exit = (LinearLayout) findViewById(R.id.main_ll_exit);


        tv_fileName = (TextView) findViewById(R.id.main_tv_file_name);
        tv_fileTime = (TextView) findViewById(R.id.main_right_tv_file_time);
        tv_fileSize = (TextView) findViewById(R.id.main_right_tv_file_size);
        tv_toRecorder = (TextView) findViewById(R.id.main_right_tv_record);
        tv_course_share = (TextView) findViewById(R.id.main_right_tv_course_share);
        tv_course_upload = (TextView) findViewById(R.id.main_right_tv_course_upload);
        fileImage = (RoundedImageView) findViewById(R.id.main_right_file_image);
        rightDrawerFileLayout = (LinearLayout) findViewById(R.id.main_right_file_ll);
        rightDrawerCourseLayout = (LinearLayout) findViewById(R.id.main_right_course_ll);
        // The right drawer cannot be swiped open; it opens only through setRightDrawerVisible from
        // the detail handlers.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

    }

    /**
     * Each page is made once and then only shown or hidden. A recreated activity takes back the
     * pages the manager restored (tagged by class name) instead of adding new ones beside them.
     */
    private void initData() {
        mainFileFragment = (MainFileFragment) fm.findFragmentByTag(MainFileFragment.class.getName());
        mainWeikeFragment = (MainWeikeFragment) fm.findFragmentByTag(MainWeikeFragment.class.getName());
        if (mainFileFragment == null) {
            mainFileFragment = new MainFileFragment();
        }
        if (mainWeikeFragment == null) {
            mainWeikeFragment = new MainWeikeFragment();
        }
        showContent(mainFileFragment == null ? new MainFileFragment() : mainFileFragment);
    }

    private void updateAccountView() {
        AccountManager accountMgr = AccountManager.getSharedInstance();
        // Nothing is reset when no account is loaded, so the views keep what the layout or an
        // earlier call put there.
        if (accountMgr.isLoaded()) {
            ll_exit.setVisibility(View.VISIBLE);
            tv_userLogin.setVisibility(View.GONE);
            tv_userName.setText(accountMgr.getName());
            tv_userAccount.setText(accountMgr.getEmail());
            // The default avatar is shown both while the image loads and when loading fails.
            PicUtil.getPicasso().load(accountMgr.getImg())
                    .placeholder(R.drawable.ic_user_avatar_default)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.ic_user_avatar_default)
                    .into(userAvatar);
        }

    }

    public void onUserLoginClick(View v) {
        // Once onUserLoggedIn has set isLogin, this entry does nothing; before that, the drawer is
        // closed first so it is not left open on return.
        if (!isLogin) {
            setLeftDrawerVisible(false);
            LoginActivity.open(this);
        }
    }

    /**
     * 左侧标题点击打开侧边框
     *
     * @param v
     */
    public void onLeftClick(View v) {
        // Tapping the title opens the drawer when it is hidden and closes it when it is showing or
        // being dragged.
        setLeftDrawerVisible(!drawerLayout.isDrawerVisible(Gravity.START));
    }

    /**
     * 设置左侧侧边框的可见性
     *
     * @param visible
     */
    private void setLeftDrawerVisible(boolean visible) {
        if (visible) {
            drawerLayout.openDrawer(Gravity.START);
        } else {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * 设置右侧侧边框的可见性
     *
     * @param visible
     */
    private void setRightDrawerVisible(boolean visible) {
        if (visible) {
            drawerLayout.openDrawer(Gravity.END);
        } else {
            drawerLayout.closeDrawer(Gravity.END);
        }
    }

    /**
     * 跳转录制
     *
     * @param v
     */
    public void onRecorderClick(View v) {
        // Opens the recorder without a material, unlike onSaveItemClick, which passes the selected
        // one.
        setLeftDrawerVisible(false);
        RecorderActivity222.open(this);
    }

    /**
     * 素材中心item点击
     *
     * @param v
     */
    public void onFileItemClick(View v) {
        setLeftDrawerVisible(false);
        tv_titleDrawer.setText(R.string.material);
        // The title is set before the switch, and showContent also marks this entry as selected in
        // the drawer.
        showContent(mainFileFragment == null ? new MainFileFragment() : mainFileFragment);
    }

    /**
     * 我的微课item点击
     *
     * @param v
     */
    public void onWeikeItemClick(View v) {
        setLeftDrawerVisible(false);
        tv_titleDrawer.setText(R.string.weike);
        showContent(mainWeikeFragment == null ? new MainWeikeFragment() : mainWeikeFragment);
    }

    /**
     * 退出app
     *
     * @param v
     */
    public void onExitClick(View v) {
        setLeftDrawerVisible(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancel has no listener and only closes the dialog; logout runs only on confirm.
        builder.setTitle("确认退出").setMessage("确认退出微课？")
                .setNegativeButton("取消", null);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        builder.show();
    }

    /**
     * 素材item点添加录制关联进行关联
     *
     * @param v
     */
    public void onFileListItemClick(View v) {

        // Only a tag holding a MaterialListItem that is a local file starts a recording; remote
        // items and other tags are ignored.
        if (v.getTag(R.string.tag_obj) != null && v.getTag(R.string.tag_obj) instanceof MaterialListItem) {
            MaterialListItem item = (MaterialListItem) v.getTag(R.string.tag_obj);
            if (item.isFile() && item.getFile().isLocal()) {
                RecorderActivity222.open(this, item);
            }
        }
    }

    /**
     * 点开item 右侧边框显示文件信息，并进行相应操作
     *
     * @param v
     */
    public void onFileListItemDetailClick(View v) {
        // The course layout is hidden first because both details share one drawer and one set of
        // name, time and size views.
        rightDrawerCourseLayout.setVisibility(View.GONE);
        rightDrawerFileLayout.setVisibility(View.VISIBLE);
        // The drawer is toggled before the tag is checked, so a second tap closes it, and a view
        // without a material tag still opens it with the previous contents.
        setRightDrawerVisible(!drawerLayout.isDrawerVisible(Gravity.END));

        if (v.getId() == R.id.main_file_item_detail && v.getTag(R.string.tag_obj) != null && v.getTag(R.string.tag_obj) instanceof MaterialListItem) {
            materialListItem = (MaterialListItem) v.getTag(R.string.tag_obj);

            tv_fileName.setText(materialListItem.getFile().getName());
            // The labels are reset without values so that a remote or non-image item does not keep
            // the previous item's time and size.
            tv_fileTime.setText("时间：");
            tv_fileSize.setText("大小：");
            if (materialListItem.getFile().isLocal()) {
                if (materialListItem.getFile().isSingleImage()) {
                    PicUtil.getPicasso().load(materialListItem.getFile().getLocalFile())
                            .placeholder(R.drawable.shape_main_btn_bg222)
                            .fit()
                            .centerCrop()
                            .error(R.drawable.shape_main_btn_bg222)
                            .into(fileImage);
                    tv_fileTime.setText("时间：" + DateUtil.formatDate(materialListItem.getFile().getLocalFile().lastModified()));
                    tv_fileSize.setText("大小：" + StorageUtil.formatFileSize(materialListItem.getFile().getLocalFileSize()));
                } else if (materialListItem.getFile().isListImage()) {
                    // For an image list the first image is the cover and the time comes from its
                    // parent folder, while the size is the whole material's local size.
                    PicUtil.getPicasso().load(materialListItem.getFile().getLocalFileList().get(0))
                            .placeholder(R.drawable.shape_main_btn_bg222)
                            .fit()
                            .centerCrop()
                            .error(R.drawable.shape_main_btn_bg222)
                            .into(fileImage);
                    tv_fileTime.setText("时间：" + DateUtil.formatDate(materialListItem.getFile().getLocalFileList().get(0).getParentFile().lastModified()));
                    tv_fileSize.setText("大小：" + StorageUtil.formatFileSize(materialListItem.getFile().getLocalFileSize()));
                }
            }
        }
    }

    /**
     * 右侧侧边框里 素材文件分享点击
     *
     * @param view
     */
    public void onShareItemClick(View view) {
        FileSharePopMenu sharePopMenu = new FileSharePopMenu(this);
        // Without a selected material or its link (local materials have none), the default share address is used.
        sharePopMenu.setShareUrl(materialListItem != null && !TextUtils.isEmpty(materialListItem.getFile().getFileURL()) ? materialListItem.getFile().getFileURL() : "http://www.weike-share.example");
        sharePopMenu.showAtLeft(view);
    }

    /**
     * 右侧侧边框 录制文件
     *
     * @param view
     */
    public void onSaveItemClick(View view) {
        // Does nothing when no material has been shown in the drawer yet.
        if (materialListItem != null && materialListItem.getFile() != null) {
            setRightDrawerVisible(false);
            RecorderActivity222.open(this, materialListItem);
        }

    }

    /**
     * 右侧侧边框 删除素材文件
     *
     * @param v
     */
    public void onDeleteItemClick(View v) {
        if (materialListItem != null && materialListItem.getFile() != null) {
            setRightDrawerVisible(false);
            // Deletion goes by file name through StorageUtil; the list reloads only if the
            // material page is the one showing.
            if (StorageUtil.deleteMaterialFile(materialListItem.getFile().getName())) {
                updateMainFileFragment();
                Toast.makeText(IEMakerApp.getApp(), "删除成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(IEMakerApp.getApp(), "删除失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onPopAddClick(View v) {
        // The menu is made on first use and then reused; onPopUploadClick and onPopCreateClick
        // dismiss it and so rely on this having run first.
        if (popMenu == null) {
            popMenu = new FilePopMenu(this);
        }
        popMenu.showAbove(v);
    }

    public void onPopUploadClick(View v) {
        popMenu.dismiss();
        Intent intent = new Intent();
        intent.setType("image/*");/*选择图片*/
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            // Asks the system for any image; the result comes back in onActivityResult under
            // REQUEST_CODE_SELECT_FILE, and a device without a picker gets a toast instead of the
            // exception.
            startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "请先安装文件管理软件", Toast.LENGTH_SHORT).show();

        }
    }

    public void onPopCreateClick(View v) {
        popMenu.dismiss();
        MaterialFileActivity222.open(this);
    }

    /**
     * 微课父布局点击，为记录点击微课的信息
     *
     * @param v
     */
    public void onCourseGridItemClick(View v) {
        // Only records the course, so this tap chooses what the drawer's later actions act on.
        if (v.getTag(R.string.tag_obj) != null && v.getTag(R.string.tag_obj) instanceof CourseItem) {
            courseItem = (CourseItem) v.getTag(R.string.tag_obj);
        }
    }

    /**
     * 右侧侧边框 显示微课文件信息
     *
     * @param view
     */
    public void onCourseGridItemDetailClick(View view) {
        if (view.getId() == R.id.main_course_item_detail && view.getTag(R.string.tag_obj) != null && view.getTag(R.string.tag_obj) instanceof CourseItem) {
            courseItem = (CourseItem) view.getTag(R.string.tag_obj);
            rightDrawerFileLayout.setVisibility(View.GONE);
            rightDrawerCourseLayout.setVisibility(View.VISIBLE);
            // An uploaded course offers sharing and any other offers upload; uploadCourseFile
            // saves the uploaded state, so reopening the detail swaps the button.
            if (courseItem.isCourseUploaded()) {
                tv_course_upload.setVisibility(View.GONE);
                tv_course_share.setVisibility(View.VISIBLE);

            } else {
                tv_course_share.setVisibility(View.GONE);
                tv_course_upload.setVisibility(View.VISIBLE);
            }
            setRightDrawerVisible(true);
            // NO_CACHE skips Picasso's memory cache, so a cover rewritten at the same path is read
            // from disk again rather than shown from an earlier load.
            PicUtil.getPicasso().load("file://" + courseItem.getLocalCourseImagePath())
                    .placeholder(R.drawable.shape_main_btn_bg222)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.shape_main_btn_bg222)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(fileImage);
            tv_fileName.setText(courseItem.getCourseName());
            tv_fileTime.setText("时间：" + DateUtil.formatDate(courseItem.getLocalCourseFile().lastModified()));
            // The size is the total over the course folder, and the time is the folder's own
            // modification time.
            tv_fileSize.setText("大小：" + StorageUtil.formatFileSize(StorageUtil.getFolderSize(courseItem.getLocalCourseFile())));
        }


    }

    /**
     * 右侧侧边框 微课文件删除
     *
     * @param view
     */
    public void onCourseGridItemDeleteClick(View view) {
        setRightDrawerVisible(false);
        if (courseItem != null) {
            // A missing folder counts as a failure and gets the same toast as a failed delete; the
            // grid reloads only on success and only if the course page is showing.
            if (courseItem.getLocalCourseFile() != null && courseItem.getLocalCourseFile().exists() && Utils.deleteDirectory(courseItem.getLocalCourseFile().getAbsolutePath())) {
                Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
                updateMainWeikeFragment();
            } else {
                Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 右侧侧边框 上传
     *
     * @param view
     */
    public void onCourseGridItemUploadClick(View view) {
        setRightDrawerVisible(false);
        if (courseItem != null) {
            // Zipping runs off the main thread and the upload starts from onPostExecute, so this
            // toast appears at once, before either has finished.
            new ZipAsyncTask().execute(courseItem.getLocalCourseFile());
            Toast.makeText(this, "正在上传...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 右侧侧边框 微课文件分享
     *
     * @param v
     */
    public void onCourseGridItemShareClick(View v) {
        if (courseItem != null) {
            FileSharePopMenu sharePopMenu = new FileSharePopMenu(this);
            String shareUrl;
            // A course with no saved share URL falls back to the default share address, as a
            // material does.
            if(TextUtils.isEmpty(courseItem.getCourseShareUrl())){
                shareUrl = "http://www.weike-share.example";
            }else{
                shareUrl = courseItem.getCourseShareUrl();
            }
            Log.i("------->","------->shareUrl:"+ shareUrl);
            sharePopMenu.setShareUrl(shareUrl);

            sharePopMenu.showAtLeft(v);
        }
    }

    /**
     * 右侧侧边框 微课文件播放
     *
     * @param v
     */
    public void onCourseGridItemPlayClick(View v) {
        // The drawer is closed first so it is not left open on return from playback.
        setRightDrawerVisible(false);
        if (courseItem != null) {
            PlayActivity.open(this, courseItem);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SELECT_FILE:
                // The whole block runs only for an accepted pick; a cancelled pick shows nothing.
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    boolean isSuccess = false;
                    String path;
                    if (uri != null) {
                        // The URI is turned into a file path so that StorageUtil.copyMaterialFile
                        // can copy the image into the material store.
                        path = SelectPicUtil.getImagePath(this, uri);
                        File file = new File(path);
                        if (file != null && file.exists()) {
                            Log.i("----->", "----->path:" + file.getPath() + "->Name:" + file.getName());
                            if (StorageUtil.copyMaterialFile(file)) {
                                updateMainFileFragment();
                                Toast.makeText(IEMakerApp.getApp(), file.getName() + "导入成功", Toast.LENGTH_SHORT).show();
                                isSuccess = true;
                            } else {
                                Toast.makeText(IEMakerApp.getApp(), file.getName() + "导入失败", Toast.LENGTH_SHORT).show();

                            }
                        }
                    }
                    // Every path that did not copy ends here, including a null URI, a missing file
                    // and a failed copy, so a failed copy shows its own toast and then this one.
                    if (!isSuccess) {
                        Toast.makeText(MainActivity222.this, "文件未找到", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadMaterialFile(final String fileName, File file) {
        WebServiceClient client = WebServiceClient.getSharedClient();
        // On success the material page reloads if it is showing; on failure NetworkErrorUtil
        // reports the error and nothing is refreshed.
        client.uploadMaterial(fileName, file, new WebServiceClient.WebServiceCallback<BaseResponse>() {
            @Override
            public void success(BaseResponse response) {
                Log.i("----->", "----->上传成功:" + fileName);
                Toast.makeText(IEMakerApp.getApp(), fileName + "上传成功", Toast.LENGTH_SHORT).show();
                updateMainFileFragment();
            }

            @Override
            public void failure(RetrofitError error, String msg) {
                Log.i("----->", "----->上传失败:" + fileName);
                NetworkErrorUtil.toastNetworkError(error, msg);
            }
        });
    }

    private void deleteMaterialFile(long materialId) {
        // The dialog is closed in both callbacks, so it stays up for exactly the length of the
        // request.
        showProgressDialog("正在删除...");
        WebServiceClient client = WebServiceClient.getSharedClient();
        client.deleteMaterial(materialId, new WebServiceClient.WebServiceCallback<BaseResponse>() {
            @Override
            public void success(BaseResponse response) {
                dismissProgressDialog();
                Toast.makeText(IEMakerApp.getApp(), "删除成功", Toast.LENGTH_SHORT).show();
                updateMainFileFragment();
            }

            @Override
            public void failure(RetrofitError error, String msg) {
                dismissProgressDialog();
                NetworkErrorUtil.toastNetworkError(error, msg);
            }
        });
    }

    /**
     * 上传微课
     *
     * @param totalTime
     */
    private void uploadCourseFile(long totalTime, File file, final String courseFilePath) {
        WebServiceClient client = WebServiceClient.getSharedClient();
        // totalTime comes from the course's video.ini, read in ZipAsyncTask; the returned course
        // URL is saved against the course folder, so the detail drawer and later shares treat the
        // course as uploaded.
        client.uploadCourse(totalTime, file, new WebServiceClient.WebServiceCallback<UploadCourseResponse>() {
            @Override
            public void success(UploadCourseResponse response) {
                Toast.makeText(IEMakerApp.getApp(), "上传成功", Toast.LENGTH_SHORT).show();
                FileUtils.saveCourseUploadedState(courseFilePath, response.getCourseUrl());
                updateMainWeikeFragment();
            }

            @Override
            public void failure(RetrofitError error, String msg) {
                NetworkErrorUtil.toastNetworkError(error, msg);
            }
        });
    }

    /**
     * 删除微课
     *
     * @param id
     */
    private void deleteCourse(long id) {
        // Follows the same pattern as deleteMaterialFile, but reloads the course page instead.
        showProgressDialog("正在删除...");
        WebServiceClient client = WebServiceClient.getSharedClient();
        client.deleteCourse(id, new WebServiceClient.WebServiceCallback<BaseResponse>() {
            @Override
            public void success(BaseResponse response) {
                dismissProgressDialog();
                Toast.makeText(IEMakerApp.getApp(), "删除成功", Toast.LENGTH_SHORT).show();
                updateMainWeikeFragment();
            }

            @Override
            public void failure(RetrofitError error, String msg) {
                dismissProgressDialog();
                NetworkErrorUtil.toastNetworkError(error, msg);
            }
        });
    }

    private void logout() {
        showProgressDialog("正在注销账号...");
        WebServiceClient client = WebServiceClient.getSharedClient();
        // Local credentials are cleared only after the server accepts the logout; on failure the
        // user stays signed in and sees only the error.
        client.logout(new WebServiceClient.WebServiceCallback<BaseResponse>() {
            @Override
            public void success(BaseResponse response) {
                dismissProgressDialog();
                // The token, the saved user info, the client's token and the account flag are all
                // cleared before exit, so the next start does not reuse them.
                FastData.setUserToken("");
                FastData.setUserInfo("");
                WebServiceClient.getSharedClient().clearToken();
                AccountManager.getSharedInstance().setLoaded(false);
                IEMakerApp.exit();
            }

            @Override
            public void failure(RetrofitError error, String msg) {
                dismissProgressDialog();
                NetworkErrorUtil.toastNetworkError(error, msg);
            }
        });
    }

    private void showProgressDialog(String msg) {
        // Touches outside the dialog are ignored, so a stray tap cannot close the wait message
        // early.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Does nothing when the dialog is not showing, so both the failure path and onTokenError
        // may call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void updateMainFileFragment() {
        // Refreshes only when the material page is the visible one; a hidden page is not updated
        // here.
        if (getCurrentFragment() != null && getCurrentFragment() instanceof MainFileFragment) {
            ((MainFileFragment) getCurrentFragment()).updateData();
        }
    }

    private void updateMainWeikeFragment() {
        if (getCurrentFragment() != null && getCurrentFragment() instanceof MainWeikeFragment) {
            ((MainWeikeFragment) getCurrentFragment()).updateData();
        }
    }

    /**
     * 显示对应的fragment
     */
    private void showContent(Fragment fragment) {
        FragmentTransaction ft = fm.beginTransaction();
        final Fragment currentFragment = getCurrentFragment();
        // A fragment the manager already holds is only shown again, so its state survives the
        // switch; otherwise it is added with its class name as the tag, which initData uses to
        // find it after recreation.
        if (fm.getFragments() != null && fm.getFragments().contains(fragment)) {
            ft.show(fragment);
        } else {
            ft.add(R.id.main_fl_content, fragment, fragment.getClass().getName());
        }
        // The previous page is hidden but stays attached; asking for the page that is already
        // current hides nothing.
        if (currentFragment != null && !fragment.equals(currentFragment)) {
            ft.hide(currentFragment);
        }
        // commitAllowingStateLoss lets the switch run even after the state has been saved, as when
        // an event arrives while the activity is in the background, but the change can then be
        // lost if the activity is recreated.
        ft.commitAllowingStateLoss();

        // Marks the matching left-drawer entry so the drawer shows which page is current.
        if (fragment instanceof MainFileFragment) {
            tv_DrawerFile.setSelected(true);
            tv_DrawerCourse.setSelected(false);
        } else if (fragment instanceof MainWeikeFragment) {
            tv_DrawerCourse.setSelected(true);
            tv_DrawerFile.setSelected(false);
        }
    }

    /**
     * 获取当前显示的fragment
     *
     * @return Fragment
     */
    public Fragment getCurrentFragment() {
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            // Scanning from the end returns the most recently added fragment not hidden (so also
            // before the window is attached, as while the activity is recreated), and the null
            // check skips empty slots that the list can hold.
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment fragment = fragments.get(i);
                if (fragment != null && !fragment.isHidden()) return fragment;
            }
            return null;
        }
        return null;
    }

    @Override
    public void onEvent(Object object) {
        super.onEvent(object);
        // A finished recording switches to the course page; the view argument is null because the
        // click handlers do not read it.
        if (object instanceof EventRecordSuccess) {
            onWeikeItemClick(null);

        } else if (object instanceof EventDownloadMaterialSuccess) {
            onFileItemClick(null);
            // The page is shown again, not made anew, so it reloads to list the new material.
            mainFileFragment.updateData();
        } else if (object instanceof EventLoginInfo) {
            // A login result from the bus updates the account manager and the drawer the same way
            // a direct call does.
            onUserLoggedIn(((EventLoginInfo) object).loginResponse);
        }
    }


    public void onUserLoggedIn(LoginResponse loginResponse) {
        AccountManager accountMgr = AccountManager.getSharedInstance();
        // The account manager is filled before setLoaded(true) and the view refresh, because
        // updateAccountView reads from it.
        accountMgr.setEmail(loginResponse.getEmail());
        accountMgr.setName(loginResponse.getName());
        accountMgr.setImg(loginResponse.getImg());
        accountMgr.setToken(loginResponse.getToken());
        accountMgr.setLoaded(true);
        isLogin = true;
        updateAccountView();

    }


    @Override
    public void onBackPressed() {
        // Back never finishes only this activity: the second press within the window in isExit
        // exits the app, and any other press shows a hint.
        if (isExit()) {
            IEMakerApp.exit();
        }
    }

    private boolean isExit() {
        boolean isExit = false;
        // Example: a press at 10000 ms stores that time; a next press at 11500 ms is 1500 ms
        // later, within 2000, and exits; one at 12500 ms would be 2500 ms later, so the time is
        // stored again and the hint repeats.
        if (0 != lastPressedTime && System.currentTimeMillis() - lastPressedTime <= 2000) {
            isExit = true;
        } else {
            lastPressedTime = System.currentTimeMillis();
            Toast.makeText(this, "再次点击退出", Toast.LENGTH_SHORT).show();
        }
        return isExit;
    }

    @Override
    protected void onTokenError(Object object) {
        // Closes any wait dialog left by the request and sends the user to login; other objects
        // are ignored.
        if (object != null && object instanceof EventTokenError) {
            dismissProgressDialog();
            LoginActivity.open(this);
        }

    }

    /**
     * Works in two stages: doInBackground zips the course folder and reads its info, then
     * onPostExecute uploads the archive on the main thread; the fields carry results from the
     * first stage to the second.
     */
    class ZipAsyncTask extends AsyncTask<File, Integer, Boolean> {

        private String courseFilePath;
        private String zipPath;
        private Courseware courseware;

        @Override
        protected Boolean doInBackground(File... params) {
            // Only the first argument is used; a null or missing folder returns false, which
            // onPostExecute reports as a packing error.
            if (params[0] != null && params[0].exists()) {
                courseFilePath = params[0].getAbsolutePath();
                // The archive is named after the folder and placed in the download path, so a
                // folder named abc becomes abc.zip there, and a repeated upload writes to the same
                // name.
                zipPath = StorageUtil.getCourseDownloadPath() + File.separator + params[0].getName() + ".zip";
                // The total time from video.ini is sent with the upload; a null result here does
                // not stop the zip, but onPostExecute then skips the upload.
                courseware = BinaryReader.getIni(params[0].getAbsolutePath() + File.separator + "video.ini");

                try {
                    ZipUtil.zip(params[0].getAbsolutePath(), zipPath);
                    return true;
                } catch (IOException e) {
                    // An IO error is only logged, and the method falls through to return false.
                    e.printStackTrace();
                }

            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.i("------>", "------->ZipAsyncTask-->打包onPostExecute:" + aBoolean);
            // If zipping succeeded but the archive file is missing, nothing is uploaded and no
            // message is shown.
            if (aBoolean && !TextUtils.isEmpty(zipPath)) {
                File zipFile = new File(zipPath);
                if (zipFile != null && zipFile.exists()) {
                    // Without course info the archive stays on disk and is not uploaded.
                    if (courseware != null) {
                        Log.i("----->", "----->getIni:" + courseware.getTotalTime());
                        uploadCourseFile(courseware.getTotalTime(), zipFile, courseFilePath);
                    } else {
                        Toast.makeText(IEMakerApp.getApp(), "读取课程信息出错", Toast.LENGTH_SHORT).show();
                    }

                }
            } else {
                Toast.makeText(IEMakerApp.getApp(), "课程打包出错", Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(aBoolean);
        }
    }

}
