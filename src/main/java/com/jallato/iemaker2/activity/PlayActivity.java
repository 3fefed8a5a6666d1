/*
 * Plays a locally recorded course folder and lets the user share, delete or upload it. onCreate
 * reads the CourseItem extra, builds the folder path and wires a Player to the progress bar,
 * buttons and time label. Tapping play while stopped starts a Loader on video.ini, and its finish
 * listener passes the loaded tracks to the Player. Share, delete and upload each pause playback
 * first. Upload zips the folder on a background task, reads the total time from video.ini and
 * sends both through WebServiceClient; a successful delete or upload posts EventUpdateCourseList.
 */
package com.jallato.iemaker2.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jallato.iemaker2.IEMakerApp;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseActivity;
import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.dialogs.ShareDialog;
import com.jallato.iemaker2.event.EventUpdateCourseList;
import com.jallato.iemaker2.record.Player;
import com.jallato.iemaker2.record.RecorderUtils;
import com.jallato.iemaker2.record.xml.BinaryReader;
import com.jallato.iemaker2.record.xml.Courseware;
import com.jallato.iemaker2.record.xml.Loader;
import com.jallato.iemaker2.utils.FileUtils;
import com.jallato.iemaker2.utils.NetworkErrorUtil;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.utils.Utils;
import com.jallato.iemaker2.utils.ZipUtil;
import com.jallato.iemaker2.views.SlideSwitcher;
import com.jallato.iemaker2.views.TouchView;
import com.jallato.iemaker2.webservice.WebServiceClient;
import com.jallato.iemaker2.webservice.response.UploadCourseResponse;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import retrofit.RetrofitError;

public class PlayActivity extends BaseActivity {

    /**
     * Read from the launching Intent in onCreate; the upload callback updates its uploaded flag
     * and share URL in place, so a later share uses the new URL.
     */
    private CourseItem courseItem;

    public static final String COURSE_ITEM = "course_item";
    public static final String DURATION = "duration";
    public static final String FILE_PATH = "path";
    /**
     * Compared against Player.getPlayerStatus() as the stopped state, the only state in which a
     * play tap starts loading.
     */
    public static final int STATUS_STOP = 0;

    private int mScreenHeight;
    private int mScreenWidth;

    private boolean mIsPlaying = true;
    private Player mPlayback = null;
    private Loader mLoader = null;
    /**
     * Created when the activity is constructed, so the Player and Loader it is given post their
     * work to the main looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Course folder path, always ending in a separator once set, so that appending "video.ini"
     * names a file inside the folder.
     */
    private String mPath = null;

    @InjectView(R.id.tvTitle)
    TextView mTvTitle;
    @InjectView(R.id.tvShare)
    TextView mTvShare;
    @InjectView(R.id.tvDelete)
    TextView mTvDelete;
    @InjectView(R.id.tvUpload)
    TextView mTvUpload;
    @InjectView(R.id.switcher)
    SlideSwitcher mSwitcher;
    @InjectView(R.id.play_btn)
    ImageView mPlayBtn;
    @InjectView(R.id.pgr_bar)
    ProgressBar mPgrBar;
    @InjectView(R.id.play_tv_time)
    TextView mPlayerTime;
    @InjectView(R.id.ivPlay)
    ImageView mIvPlay;

    /**************************************************************************/

    public static void open(Context mContext, CourseItem courseItem) {
        // The CourseItem travels as a serializable extra under COURSE_ITEM, which is how onCreate
        // reads it back.
        Intent intent = new Intent(mContext, PlayActivity.class);
        intent.putExtra(COURSE_ITEM, courseItem);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        ButterKnife.inject(this);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display width and height are clamped to be non-negative here and later passed to
        // Player.play as the playback area size.
        mScreenWidth = display.getWidth();
        mScreenWidth = mScreenWidth > 0 ? mScreenWidth : 0;
        mScreenHeight = display.getHeight();
        mScreenHeight = mScreenHeight > 0 ? mScreenHeight : 0;

        setupViews();

        courseItem = (CourseItem) getIntent().getSerializableExtra(COURSE_ITEM);
        // Without a course or its local folder there is nothing to play, so the screen shows an
        // error toast and closes before any Player is built.
        if (courseItem != null && courseItem.getLocalCourseFile() != null) {
            mPath = courseItem.getLocalCourseFile().getAbsolutePath();
            mTvTitle.setText(courseItem.getCourseName());
            if (!mPath.endsWith(File.separator)) {
                mPath += File.separator;
            }
            // The Player gets every playback control, so it can update progress, time and button
            // states itself while playing.
            if (mPlayback == null) {
                mPlayback = new Player(this, mHandler);
                mPlayback.setOnPlaybackCompletionListener(mPlaybackCompletionListener);
                mPlayback.setProgressBar(mPgrBar);
                mPlayback.setPlayButton(mPlayBtn);
                mPlayback.setBigPlayButton(mIvPlay);
                mPlayback.setPlayTime(mPlayerTime);
            }
        } else {
            Toast.makeText(this, "读取课件文件错误", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The small play button cycles between pause and resume. When stopped, it creates one Loader
     * and starts loading; because mLoader stays non-null afterwards, later taps while stopped
     * start no new load.
     */
    private void setupViews() {
        mSwitcher.setBackgroundColor(Color.WHITE);
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int status = mPlayback.getPlayerStatus();
                if(status == Player.STATUS_PAUSE) {
                    mPlayback.resume();
                } else if(status == Player.STATUS_PLAY) {
                    mPlayback.pause();
                } else if(status == STATUS_STOP) {
                    if(mLoader == null) {
                        mLoader = new Loader(PlayActivity.this, mHandler);
                        mLoader.startload(mPath+"video.ini", mOnLoadFinishListener);
                    }
                }
                updatePlayBtn();
            }
        });
    }

    /**************************************************************************/

    public void onBackClick(View v) {
        finish();
    }

    /**
     * Unlike the small button, this handler only resumes or starts playback and never pauses.
     */
    public void onPlayClick(View v) {
        int status = mPlayback.getPlayerStatus();
        if(status == Player.STATUS_PAUSE) {
            mPlayback.resume();
        } else if(status == STATUS_STOP) {
            if(mLoader == null) {
                mLoader = new Loader(PlayActivity.this, mHandler);
                mLoader.startload(mPath+"video.ini", mOnLoadFinishListener);
            }
        }
        updatePlayBtn();
    }

    /**
     * The large play overlay is hidden only while the player status is STATUS_PLAY and is shown in
     * every other state.
     */
    private void updatePlayBtn(){
        mIvPlay.setVisibility(mPlayback.getPlayerStatus() == Player.STATUS_PLAY?View.GONE: View.VISIBLE);
    }

    private ShareDialog shareDialog;

    /**
     * The dialog is created once and reused; when the course has no share URL yet, a fixed default
     * URL is shared instead.
     */
    public void onShareClick(View v) {
        pausePlayer();
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
        }
        String shareUrl = TextUtils.isEmpty(courseItem.getCourseShareUrl()) ? "http://www.share.example" : courseItem.getCourseShareUrl();
        shareDialog.setShareUrl(shareUrl);
        shareDialog.show();
    }

    public void onDeleteClick(View v) {
        pausePlayer();
        new AlertDialog.Builder(this)
                .setMessage("确认删除该课件？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Success requires the folder to exist and Utils.deleteDirectory to return
                        // true. The list-refresh event is posted before finishing, so the course
                        // list drops the deleted item.
                        if (courseItem != null) {
                            if (courseItem.getLocalCourseFile() != null && courseItem.getLocalCourseFile().exists()
                                    && Utils.deleteDirectory(courseItem.getLocalCourseFile().getAbsolutePath())) {
                                Toast.makeText(PlayActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                EventBus.getDefault().post(new EventUpdateCourseList());
                                finish();
                            } else {
                                Toast.makeText(PlayActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void onUploadClick(View v) {
        pausePlayer();
        new AlertDialog.Builder(this)
                .setMessage("确认上传该课件？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (courseItem != null) {
                            // Zipping runs off the main thread, and the upload starts from
                            // ZipAsyncTask.onPostExecute. The "uploading" toast therefore appears
                            // before the zip is finished.
                            new ZipAsyncTask().execute(courseItem.getLocalCourseFile());
                            Toast.makeText(PlayActivity.this, "正在上传...", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
    /**
     * Pauses only when actually playing, so it can be called from any state without changing a
     * paused or stopped player.
     */
    private void pausePlayer() {
        if (mPlayback.getPlayerStatus() == Player.STATUS_PLAY) {
            mPlayback.pause();
        }
    }
    /**
     * Takes the course folder as its single parameter. The zip path, folder path and parsed
     * video.ini are stored as fields so onPostExecute can use them on the main thread.
     */
    class ZipAsyncTask extends AsyncTask<File, Integer, Boolean> {
        private String zipPath;
        private String courseFilePath;
        private Courseware courseware;

        @Override
        protected Boolean doInBackground(File... params) {
            if (params[0] != null && params[0].exists()) {
                courseFilePath = params[0].getAbsolutePath();
                // The archive is written to the course download directory as the folder name plus
                // ".zip", for example "lesson1.zip" for a folder named lesson1.
                zipPath = StorageUtil.getCourseDownloadPath() + File.separator + params[0].getName() + ".zip";
                // video.ini is read before zipping, because its total time is sent along with the
                // upload.
                courseware = BinaryReader.getIni(params[0].getAbsolutePath() + File.separator + "video.ini");
                try {
                    ZipUtil.zip(params[0].getAbsolutePath(), zipPath);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Returns false for a null or missing folder and when ZipUtil.zip throws IOException.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i("------>", "------->ZipAsyncTask-->打包onPostExecute:" + result);
            // The upload starts only when zipping succeeded, the archive exists and video.ini was
            // parsed. A failed parse shows its own toast, and a failed zip shows the packing-error
            // toast.
            if (result && !TextUtils.isEmpty(zipPath)) {
                File zipFile = new File(zipPath);
                if (zipFile != null && zipFile.exists()) {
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
            super.onPostExecute(result);
        }
    }


    @Override
    protected void onPause() {
        pausePlayer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        updatePlayBtn();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The player is stopped here only when its status is not STATUS_PLAY.
        if(mPlayback != null && mPlayback.getPlayerStatus() != Player.STATUS_PLAY) {
            mPlayback.stop();
        }
        if(mSwitcher != null) {
            // Both views of the switcher may hold a page bitmap. Each bitmap is detached from its
            // TouchView before it is recycled, so the view no longer refers to a recycled bitmap.
            RelativeLayout childLayout1 = (RelativeLayout)mSwitcher.getCurrentView();
            View childRoot1 = childLayout1.getChildAt(0);
            if (childRoot1 instanceof TouchView) {
                Bitmap bmp = ((TouchView) childRoot1).getImageBitmap();
                if (bmp != null && !bmp.isRecycled()) {
                    ((TouchView) childRoot1).setImageBitmap(null, 1.0f);
                    bmp.recycle();
                }
            }

            RelativeLayout childLayout2 = (RelativeLayout)mSwitcher.getNextView();
            View childRoot2 = childLayout2.getChildAt(0);
            if (childRoot2 instanceof TouchView) {
                Bitmap bmp = ((TouchView) childRoot2).getImageBitmap();
                if (bmp != null && !bmp.isRecycled()) {
                    ((TouchView) childRoot2).setImageBitmap(null, 1.0f);
                    bmp.recycle();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Confirming resumes playback, and cancelling leaves the player as it is.
     */
    private void showPauseAlertDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.player_pause_alert)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPlayback.resume();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private Loader.OnLoadFinishListener mOnLoadFinishListener = new Loader.OnLoadFinishListener() {
        @Override
        public void onFinish(Loader loader, String path, boolean bSuccess) {
            // A failed load does nothing here; on success the record tracks and records go to the
            // Player together with the screen size.
            if(bSuccess) {
                ArrayList<RecorderUtils.RecordTrackItem> alb_records = loader.getRecordTracks();
                ArrayList<RecorderUtils.RecordItem> ala_records = loader.getRecords();
                mPlayback.play(mSwitcher, mPath, alb_records, ala_records, mScreenWidth, mScreenHeight);
                if(mPgrBar != null && alb_records != null && alb_records.size() > 0){
                    int total = 0;
                    for (int i = 0; i < alb_records.size(); i++) {
                        // The progress maximum is the sum of track durations, truncated to int at
                        // each step; tracks of 1500 and 2500 give a maximum of 4000.
                        total = (int) (alb_records.get(i).mDuration + total);
                    }
                    mPgrBar.setMax(total);
                }
            }
        }
    };

    /**
     * On success, the uploaded state and course URL are saved next to the course folder through
     * FileUtils, mirrored into courseItem and announced with EventUpdateCourseList. On failure,
     * NetworkErrorUtil shows the error.
     */
    private void uploadCourseFile(long timeLong, File course, final String courseFilePath) {
        final WebServiceClient client = WebServiceClient.getSharedClient();
        client.uploadCourse(timeLong, course, new WebServiceClient.WebServiceCallback<UploadCourseResponse>() {
            @Override
            public void success(UploadCourseResponse response) {
                Toast.makeText(IEMakerApp.getApp(), "上传成功", Toast.LENGTH_SHORT).show();
                FileUtils.saveCourseUploadedState(courseFilePath, response.getCourseUrl());
                courseItem.setCourseUploaded(true);
                courseItem.setCourseShareUrl(response.getCourseUrl());
                EventBus.getDefault().post(new EventUpdateCourseList());
            }

            @Override
            public void failure(RetrofitError error, String msg) {
                NetworkErrorUtil.toastNetworkError(error, msg);
            }
        });
    }

    /**************************************************************************/
    private Player.OnPlaybackCompletionListener mPlaybackCompletionListener = new Player.OnPlaybackCompletionListener() {
        // The screen closes as soon as the Player reports that playback of the record folder has
        // completed.
        @Override
        public void onCompletion(Player playback, String recordFolderPath) {
            PlayActivity.this.finish();
        }
    };

}
