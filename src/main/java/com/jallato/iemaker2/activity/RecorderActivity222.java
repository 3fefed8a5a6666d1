/*
 * Runs the screen-recording editor: an ordered list of pages (whiteboards, images and PDF page
 * images) is shown one page at a time in a SlideSwitcher fed by the inner MyAssistant, and
 * drawing, page turns, clears and undos go to a Recorder and to OperationRecorder. The insert
 * methods place new pages after the current one and then rebuild the switcher's assistant.
 * getPdfPageDataByPosition keeps a small cache of decoded page bitmaps in mDatas, which the
 * assistant, the clear methods and onDestroy share. Recording moves through start, pause and stop
 * in recorderRecord, recorderPause and recorderStop, and leaving the screen, importing or opening
 * the camera pauses it. After most page changes a delayed screenshot is scheduled on a Timer and
 * taken on the UI thread.
 */
package com.jallato.iemaker2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseActivity;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.dialogs.FileListDialog;
import com.jallato.iemaker2.dialogs.PenColorPopMenu222;
import com.jallato.iemaker2.dialogs.PenThicknessPopMenu222;
import com.jallato.iemaker2.event.EventRecordSuccess;
import com.jallato.iemaker2.record.PageInfo;
import com.jallato.iemaker2.record.Player;
import com.jallato.iemaker2.record.Recorder;
import com.jallato.iemaker2.record.RecorderUtils;
import com.jallato.iemaker2.record.json.OperationRecorder;
import com.jallato.iemaker2.utils.SelectPicUtil;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.utils.Utils;
import com.jallato.iemaker2.views.PaintView;
import com.jallato.iemaker2.views.SlideSwitcher;
import com.jallato.iemaker2.views.TouchView;
import com.jallato.iemaker2.views.WBPathBuffer;
import com.uraroji.garage.android.mp3recvoice.Mp3Recorder;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderActivity222 extends BaseActivity {
    /**
     * Size of the drawing area in pixels, written in each onCreate. The height is the raw display
     * height minus the status-bar top inset and the title bar height, and the width is the raw
     * display width. Being static, they hold the values of whichever instance ran onCreate last.
     */
    public static float screenHeight;
    public static float screenWidth;
    private PenThicknessPopMenu222 penThicknessPopMenu;
    private PenColorPopMenu222 penColorPopMenu;
    private FileListDialog fileListDialog;
    /**
     * Reloaded each time the material dialog opens. The item-click listener indexes into it by
     * position, so it must be the same list that was handed to the dialog.
     */
    private List<MaterialListItem> importedMaterialList;

    private TextView tv_title_time;
    private ImageView iv_start;

    /**
     * With no extras, getExtras() returns null, so onCreate skips setWhiteBg and the background
     * stays as the layout sets it until an image page is inserted.
     */
    public static void open(Context mContext){
        mContext.startActivity(new Intent(mContext,RecorderActivity222.class));
    }

    /**
     * 开始录屏
     * @param item 打开时加载的附件
     */
    public static void open(Context mContext, MaterialListItem item){
        // onCreate reads this back with getSerializableExtra under the same key. Because any extra
        // makes the bundle non-null, this path also turns the background white at once.
        Intent intent=new Intent(mContext,RecorderActivity222.class);
        intent.putExtra("MaterialListItem",item);
        mContext.startActivity(intent);
    }

    ProgressDialog mProgressDialog;
    /**
     * Board size is 0 until the first whiteboard is added, when it takes the switcher's size.
     * Every later PageInfo gets these values, so image pages inserted before any whiteboard carry
     * 0 by 0.
     */
    private int mBoardWidth = 0;
    private int mBoardHeight = 0;
    /**
     * Normalised to landscape in onCreate, so the larger display side is always the width. It is
     * the target width for every page bitmap decode and for playback.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private Handler mHandler;
    private Runnable mFlicker;
    private SlideSwitcher mSwitcher = null;
    private ImageView mCurveBtn = null;
    private ImageView mEraserBtn = null;
    private boolean isRecording = false;
    /**
     * Defaults for new views. The pop-menu listeners replace a non-positive width with 6 and a
     * zero colour with red.
     */
    private int mPenWidth = 2;
    private int mPenColor = Color.RED;
    /**
     * Folder prefix for imported PDF pages and raw files. setupSwitcher imports only when it is
     * non-null, and createThumbnail repoints it at a thumbnail file while the recorder is stopped.
     */
    private String mLoadFilePath = null;
    /**
     * Expected PDF page count. When it is 0, insertPdfFileToCurrent accepts any number of matching
     * files.
     */
    private int mPages = 0;
    private ArrayList<PageInfo> mPageList = null;
    /**
     * One cached decoded page, keyed by mPosition, which is its index in mPageList. mDecodeRatio
     * is the decoded width divided by the file's width, and it stays 0 when that cannot be
     * computed.
     */
    private class PageShowData {
        int mPosition;
        String mPath;
        Bitmap mBmp;
        float mDecodeRatio;
        PageInfo.PAGE_TYPE mType;
        public PageShowData() {
            mPath = null;
            mBmp = null;
            mDecodeRatio = 0;
            mType = PageInfo.PAGE_TYPE.PDF_IMAGE;
        }
    }
    /**
     * Decoded-bitmap cache. Inserts clear it because they shift page indexes.
     * getPdfPageDataByPosition trims it above MAX_DATA_SIZE, and it is null after onDestroy.
     */
    public ArrayList<PageShowData> mDatas = new ArrayList<PageShowData>();
    private Recorder mRecorder = null;
    /**
     * 0 means no tool chosen yet. Starting a recording or adding a whiteboard switches it to 2,
     * the value the pen button sets; the eraser button sets 4.
     */
    private int mDrawMode = 0;
    /**
     * One-way latch, so the white background and the screenshot that follows happen at most once.
     */
    private boolean isWhiteBg = false;
    private boolean mImportedMedia = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder222);

        // Views must be looked up first, because setupSwitcher, the importer and the click
        // handlers all use mSwitcher and the buttons.
        initView();

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mProgressDialog = new ProgressDialog(this);
        initProgressDialog();
        // Created before the Recorder, which is given this handler, and before
        // initRecordBtnFlicker, which posts its ticks to it.
        mHandler = new MyHandler(this);
        mScreenWidth = display.getWidth();
        mScreenWidth = (mScreenWidth > 0) ? mScreenWidth : 0;
        mScreenHeight = display.getHeight();
        mScreenHeight = (mScreenHeight > 0) ? mScreenHeight : 0;
        // Swaps the sides when the display reports portrait, so 1080 by 1920 becomes width 1920
        // and height 1080.
        if (mScreenWidth < mScreenHeight) {
            int temp = mScreenWidth;
            mScreenWidth = mScreenHeight;
            mScreenHeight = temp;
        }
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String name = "Recorder";
        mRecorder = new Recorder(this, name, mHandler);
        // Resets the static operation log and the whiteboard path singleton, so operations and
        // strokes from an earlier screen don't carry into this session.
        OperationRecorder.clearRootArray();

        WBPathBuffer.instance().clear();
        // Deletes and recreates TEMP_FOLDER. Camera shots and cached whiteboard PNGs from before
        // are lost. A screen recreated while the camera was open keeps them, and the photo's
        // path, for the camera result that follows.
        if (savedInstanceState == null) {
            clearTemp();
        } else {
            mCameraImagePath = savedInstanceState.getString("cameraImagePath");
        }
        // setupSwitcher creates mPageList. It has to run before importMaterialToCurrent and before
        // any click, since those index into the list.
        setupSwitcher();
        if (bundle != null) {
            setWhiteBg();
        }
        // The static stop is called before the session starts, and onDestroy calls it again.
        Mp3Recorder.stop();
        Utils.cleanupFolder(Utils.QRCODE_IMAGE_FOLDER);
        initRecordBtnFlicker();
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        // Worked example: a display height of 1920, a frame top of 72 and a title bar of 120 give
        // 1728.
        screenHeight = display.getHeight() - statusBarHeight - getResources().getDimensionPixelOffset(R.dimen.recorder_title_bar_height);
        screenWidth = display.getWidth();

        // Imported last, after the switcher, the page list and the recorder all exist.
        MaterialListItem importMaterial = (MaterialListItem) getIntent().getSerializableExtra("MaterialListItem");
        importMaterialToCurrent(importMaterial);
    }

    private void importMaterialToCurrent(MaterialListItem importMaterial) {
        if(importMaterial!=null){
            // A material that is neither a single image nor an image list adds no page.
            if(importMaterial.getFile().isSingleImage()){//单一图片
                insertMediaPageToCurrent(PageInfo.PAGE_TYPE.IMAGE, importMaterial.getFile().getLocalFile().getAbsolutePath());
            }else if(importMaterial.getFile().isListImage()){//多图
                // The list is copied, so removing the first entry leaves the material's own list
                // untouched. A first file that is missing stays in the copy and fails the same
                // existence check in the loop.
                List<File> fileList=new ArrayList<>(importMaterial.getFile().getLocalFileList());
                File file=fileList.get(0);
                if(file!=null&&file.exists()){   //显示第一个文件
                    insertMediaPageToCurrent(PageInfo.PAGE_TYPE.IMAGE, file.getAbsolutePath());
                    fileList.remove(0);
                }

                // The remaining files are walked from last to first. Each one found is inserted
                // after the current page, then the switcher steps back one. Starting from A, files
                // B and C therefore end up as A, B, C.
                for(int i=fileList.size()-1;i>=0;i--){
                    File otherFile=fileList.get(i);
                    if(otherFile!=null&&otherFile.exists()){   //显示其他文件
                        insertMediaPageToCurrent(PageInfo.PAGE_TYPE.IMAGE, otherFile.getAbsolutePath());
                        mSwitcher.switchToPrevious(null);
                    }
                }
            }
        }
    }


    /**
     * Ticks every 250 ms on mHandler until the activity is finishing or destroyed. While status is
     * 1, it shows the elapsed time as now minus start minus total paused time. For example, a start
     * at 10000, now at 70000 and 15000 ms paused shows 45000 ms.
     */
    private void initRecordBtnFlicker(){
        mHandler.postDelayed(mFlicker = new Runnable() {
            boolean isFlicker=false;
            @Override
            public void run() {
                try {
                    // Ends the loop once the activity is finishing. Any exception from the check
                    // also ends it.
                    if(isFinishing())return;
                }catch (Exception e){
                    return;
                }
                if(mRecorder.getRecorderStatus()==Recorder.RECORDER_RECORDING){
                    tv_title_time.setText(Utils.getDateFormat(System.currentTimeMillis()-mRecorder.getmPauseTimeTotal()-mRecorder.getmStart()));
                }
                isFlicker=!isFlicker;
                // Re-posting keeps the clock running. onDestroy removes mFlicker so the loop stops
                // with the screen.
                mHandler.postDelayed(this,Utils.FLICKER_DELAY);
            }
        },Utils.FLICKER_DELAY);
    }

    private void initView() {
        tv_title_time = (TextView) findViewById(R.id.recorder_title_tv_time);
        iv_start = (ImageView) findViewById(R.id.recorder_title_iv_start);
        mSwitcher = (SlideSwitcher) findViewById(R.id.switcher);
        mCurveBtn = (ImageView) findViewById(R.id.recorder_bottom_btn_pen);
        mEraserBtn = (ImageView) findViewById(R.id.recorder_bottom_btn_eraser);
    }

    /**
     * Horizontal and not cancelable, so while it is shown the user cannot dismiss it with back.
     */
    private void initProgressDialog() {
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage("正在读取数据,请等待...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
    }

    /**
     * Handler on the looper of the thread that builds it (onCreate runs on the main thread). It
     * holds the activity only through a weak reference. The Recorder and the Player receive it,
     * and the flicker loop posts to it.
     */
    public static class MyHandler extends Handler {

        WeakReference<RecorderActivity222> reference;
        public MyHandler(RecorderActivity222 activity){
            reference=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            RecorderActivity222 activity=reference.get();
            int what = msg.what;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera output path across recreation, so onCreate can restore it before the
        // camera result arrives.
        outState.putString("cameraImagePath", mCameraImagePath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses an active recording. onResume then sees the paused status and
        // asks whether to continue.
        recorderPause();
        Utils.outLog("SlideActivity", "onPause");
    }

    @Override
    protected void onResume() {
        // The wake lock is taken on every resume. The prompt below appears whenever the recorder
        // is paused, including after a pause the user chose on purpose.
        Utils.acquireWakeLock(this);
        if (mRecorder != null && mRecorder.getRecorderStatus() == Recorder.RECORDER_PAUSE) {
            showPauseAlertDialog();
        }
        super.onResume();
    }

    /**
     * Stays true unless the discard dialog is confirmed. onDestroy passes it on, so a discard
     * choice is not turned back into a save.
     */
    private boolean needSave=true;

    @Override
    protected void onDestroy() {
        // Recording is stopped before the cached bitmaps are recycled, and so are the pending
        // screenshot and the clock. mDatas is null after this.
        recorderStop(true,needSave);
        if (screenshotTimer != null) {
            screenshotTimer.cancel();
        }
        mHandler.removeCallbacks(mFlicker);

        if (mDatas != null && mDatas.size() > 0) {
            for (int i = 0; i < mDatas.size(); i++) {
                PageShowData showdata = mDatas.get(i);
                if (showdata.mBmp != null && !showdata.mBmp.isRecycled()) {
                    showdata.mBmp.recycle();
                    showdata.mBmp = null;
                }
            }
            mDatas.clear();
            mDatas = null;
        }
        Mp3Recorder.stop();
        Utils.outLog("SlideActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Set only when the material dialog paused an active recording, so choosing an item resumes
     * that recording and nothing else.
     */
    private boolean isRecordingBeforeImportMaterial=false;

    @Override
    public void onBackPressed() {
        if (mRecorder != null) {
            int rec_status = mRecorder.getRecorderStatus();
            // Recording and paused both count as unfinished. Back pauses first if needed and then
            // offers the discard dialog; only a stopped recorder, or none at all, lets back behave
            // normally.
            if (rec_status != Recorder.RECORDER_STOP) {
                if (isRecording) {
                    isRecording = false;
                    iv_start.setImageResource(R.drawable.ic_recorder_title_start);
                    recorderPause();
                }
                showBackDialog();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void showSaveBackDialog() {
        new AlertDialog.Builder(RecorderActivity222.this)
                .setMessage("正在录制，是否保存并退出？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops and saves. The save is requested explicitly, apart from the
                        // needSave flag.
                        recorderStop(true,true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .show();
    }

           private void showBackDialog() {
        new AlertDialog.Builder(RecorderActivity222.this)
                .setMessage("正在录制，放弃保存并退出？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before stopping, so the stop inside onDestroy, if it runs at
                        // all, also skips saving.
                        needSave=false;
                        recorderStop(true,needSave);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Cancelled or failed results add no page and schedule no screenshot.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_IMPORT_IMAGE) {
                boolean success = false;
                // The document selected by the user won't be returned in the intent.
                // Instead, a URI to that document will be contained in the return intent
                // provided to this method as a parameter.
                // Pull that URI using resultData.getData().
                Uri uri = resultData.getData();
                String path = SelectPicUtil.getImagePath(RecorderActivity222.this, uri);
                if (!TextUtils.isEmpty(path)) {
                    Log.i("------->","------->IMPORT_IMAGE:" + path);
                    File file = new File(path);
                    if (file != null && file.exists()) {
                        insertMediaPageToCurrent(PageInfo.PAGE_TYPE.IMAGE, path);
                        success = true;
                    }
                }
                // Shows one toast both for an empty resolved path and for a path whose file does
                // not exist.
                if (!success) {
                    Toast.makeText(RecorderActivity222.this, "文件未找到", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                String path = null;
                if (resultData != null) {
                    Uri uri = resultData.getData();
                    if (uri != null) {
                        // First tries the URI the camera may return, resolving it through the
                        // MediaStore DATA column.
                        Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (column_index >= 0 && cursor.moveToFirst()) {
                                path = cursor.getString(column_index);
                            }
                            cursor.close();
                        }
                    }
                }
                // Falls back to the file that cameraImageView asked the camera to write with
                // EXTRA_OUTPUT, used when no URI path came back.
                if (path == null) {
                    if (new File(mCameraImagePath).exists()) {
                       path = mCameraImagePath;
                    }
                }
                if (path != null) {
                    //创建图片页
                    insertMediaPageToCurrent(PageInfo.PAGE_TYPE.IMAGE, path);
                }
            }
            // Runs for every OK result, including an image import that failed and only showed the
            // toast.
            scheduleScreenshot();
        }
    }

    public void onBackClick(View v){
        onBackPressed();
    }

    public void onImportMaterialClick(View v){
        if(fileListDialog==null){
            fileListDialog=new FileListDialog(this);
        }
        // Reset on each open, so the resume below only follows a pause made by this click.
        isRecordingBeforeImportMaterial=false;
        if(isRecording){
            isRecording = false;
            iv_start.setImageResource(R.drawable.ic_recorder_title_start);
            recorderPause();
            isRecordingBeforeImportMaterial=true;
        }

        // The material list is read on the calling thread between show and dismiss.
        ProgressDialog progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("正在加载…");
        progressDialog.show();

        importedMaterialList= StorageUtil.getLocalMaterialFileList();
        progressDialog.dismiss();
        fileListDialog.setListData(importedMaterialList);
        // The listener is replaced on every open, so it always refers to the importedMaterialList
        // loaded just above.
        fileListDialog.setOnListItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                fileListDialog.dismiss();
                importMaterialToCurrent(importedMaterialList.get(position));

                if(isRecordingBeforeImportMaterial){
                    // Resumes only if the import left at least one page, because recorderRecord
                    // needs a current page.
                    if(!isRecording&&mPageList.size()>0){
                        isRecording = true;
                        iv_start.setImageResource(R.drawable.ic_recorder_title_pause);
                        recorderRecord();
                    }
                }
            }
        });
        fileListDialog.show();

    }



    private String mCameraImagePath = null;
    /**
     * recorderPause clears isRecording and resets the button, so the pause prompt in onResume can
     * later resume through onStartOrPauseClick.
     */
    public void onTakePicClick(View v) {
        recorderPause();
        cameraImageView();
    }

    public void onImportPicClick(View v) {
        recorderPause();
        Intent i= new Intent();
        i.setType("image/*");
        // The chosen image comes back to onActivityResult under REQUEST_CODE_IMPORT_IMAGE.
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(i, REQUEST_CODE_IMPORT_IMAGE);
    }

    public void onAddWhiteBoardClick(View v) {
        Utils.outLog("SlideActivity", "mBoardBtn click");
        // Picks the pen when no tool is set yet, so the new board can be drawn on at once.
        if (mDrawMode == 0) {
            setDrawMode(2);
            mCurveBtn.setSelected(true);
            mEraserBtn.setSelected(false);
        }
        insertWhiteboardToCurrent();
        // Logged with the recorder time divided by 1000 as a float, so 12500 becomes 12.5. This
        // happens whether or not a recording is active.
        OperationRecorder.addWhiteBoardOperation(mRecorder.getCurrentRecorderTime()/1000.0f);
    }

    /**
     * Toggles on the isRecording flag rather than on the recorder's status. With no pages it only
     * shows a toast.
     */
    public void onStartOrPauseClick(View v){
        if(mPageList.size()==0){
            Toast.makeText(this, R.string.toast_no_pageinfo, Toast.LENGTH_SHORT).show();
        }else{
            if (!isRecording) {
                isRecording = true;
                iv_start.setImageResource(R.drawable.ic_recorder_title_pause);
                recorderRecord();
            } else {
                isRecording = false;
                iv_start.setImageResource(R.drawable.ic_recorder_title_start);
                recorderPause();
            }
        }
    }

    public void onSaveClick(View v){
        recorderStop(true,true);
    }

    public void onPenClick(View v){
        // Mode 2 is the pen. The two buttons' selected states are kept opposite so that only the
        // active tool shows as chosen.
        setDrawMode(2);
        mCurveBtn.setSelected(true);
        mEraserBtn.setSelected(false);
    }
    public void onPenThicknessClick(View v){
        // Each menu is created once and reused, with its listener attached again before every
        // show.
        if(penThicknessPopMenu==null){
            penThicknessPopMenu=new PenThicknessPopMenu222(this);
        }
        penThicknessPopMenu.setPenWidthChangeListener(mPenWidthChangeListener);
        penThicknessPopMenu.showAbove(v);
    }

    /**
     * 显示画笔颜色
     */
    public void onPenColorClick(View v){
        if(penColorPopMenu==null){
            penColorPopMenu=new PenColorPopMenu222(this);
        }
        penColorPopMenu.setPenColorChangeListener(mPenColorChangeListener);
        penColorPopMenu.showAbove(v);
    }

    public void onEraserClick(View v){
        // Mode 4 is the eraser. It only reaches the current view directly; other views get it
        // through mDrawMode when the assistant builds them.
        setDrawMode(4);
        mCurveBtn.setSelected(false);
        mEraserBtn.setSelected(true);
    }
    public void onPreviousClick(View v){
        TouchView tv = null;
        PaintView pv = null;
        // Failures finding the view are ignored. An undo is logged only when a paint view was
        // found and undone.
        try {
            tv = getCurrentTouchView();
        } catch (Exception e) {
        }
        if (tv != null) {
            pv = tv.getPaintView();
        }
        if (pv != null) {
            pv.undo();
            OperationRecorder.addCancelOperation(mRecorder.getCurrentRecorderTime()/1000.0f);
        }
    }
    public void onClearScreenClick(View v){
        clearPage();
        if (mRecorder != null) {
            // The clear itself always happens, but it is logged only while a recording is active
            // or paused.
            if (mRecorder.getRecorderStatus() == Recorder.RECORDER_RECORDING || mRecorder.getRecorderStatus() == Recorder.RECORDER_PAUSE) {
                OperationRecorder.addClearOperation(mRecorder.getCurrentRecorderTime()/1000.0f);
            }
        }
    }
    public void onLeftScreenClick(View v){
        if (mSwitcher != null)
            pageSwitch(PAGE_TURNTO_PREVIOUS);
    }
    public void onRightScreenClick(View v){
        if (mSwitcher != null)
            pageSwitch(PAGE_TURNTO_NEXT);
    }

    /**
     * Runs when a recording starts from stopped. The current page goes through clearPage. Every
     * other whiteboard loses its cached PNG and path, while image pages keep theirs. A name given
     * by saveWhiteBoardName has no file behind it, so only its path is reset. The bitmap cache and
     * the saved stroke buffer are then emptied.
     */
    private void clearAllPage() {
        int page = mSwitcher.getCurrentIndex();
        for (int i = 0; i < mPageList.size(); i++) {
            if (page == i) {
                clearPage();
            } else {
                PageInfo pageInfo = mPageList.get(i);
                if (pageInfo.getPageType().equals(PageInfo.PAGE_TYPE.WHITEBOARD)) {
                    if (pageInfo.getPath() != null) {
                        File file = new File(pageInfo.getPath());
                        if (file.exists()) {
                            file.delete();
                        }
                        pageInfo.setPath(null);
                    }
                }
            }
        }
        mDatas.clear();
        WBPathBuffer.instance().clear();
    }

    /**
     * Does nothing when no TouchView is showing. Strokes are erased on any page type. For a
     * whiteboard it also drops the background, deletes its PNG and recycles the cached bitmap. The
     * cache entry stays with a null bitmap, so the next lookup reloads from the now-null path.
     */
    private void clearPage() {
        TouchView tv = getCurrentTouchView();
        if (tv != null) {
            PaintView pv = tv.getPaintView();
            if (pv != null) pv.clearCanvas();
            int page = mSwitcher.getCurrentIndex();
            PageInfo pageInfo = mPageList.get(page);
            if (pageInfo.getPageType().equals(PageInfo.PAGE_TYPE.WHITEBOARD)) {
                tv.setImageBitmap(null, 1.0f);
                if (pageInfo.getPath() != null) {
                    File file = new File(pageInfo.getPath());
                    if (file.exists()) {
                        file.delete();
                    }
                    pageInfo.setPath(null);
                }
                if (mDatas == null || mDatas.size() <= 0) return;
                for (int i = 0; i < mDatas.size(); i++) {
                    PageShowData showdata = mDatas.get(i);
                    if (showdata.mPosition == page) {
                        if (showdata.mBmp != null && !showdata.mBmp.isRecycled()) {
                            showdata.mBmp.recycle();
                            showdata.mBmp = null;
                            Utils.outLog("pageSwitch", "recycle whiteboard cache bmp");
                        }
                        return;
                    }
                }
            }
        }
    }

    private void clearTemp() {
        File file = new File(Utils.TEMP_FOLDER);
        if (file.exists()) {
            Utils.deleteDirectory(Utils.TEMP_FOLDER);
        }
        // Also creates the folder when it did not exist before.
        file.mkdirs();
    }

    private void cameraImageView() {
        // The name is the current time in milliseconds plus ".jpg", for example 123456.jpg inside
        // TEMP_FOLDER. The path is kept in a field so onActivityResult can find the file.
        long dateTaken = System.currentTimeMillis();
        String name = Long.toString(dateTaken) + ".jpg";
        mCameraImagePath = Utils.TEMP_FOLDER + name;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraImagePath)));
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    private void insertImportedFileToCurrent(int type, String raw) {
        // Folder types map to page types through getPageType. A PDF folder loads all of its page
        // images; any other type adds one page at mLoadFilePath + raw, so "/a/" plus "b.jpg" gives
        // "/a/b.jpg".
        PageInfo.PAGE_TYPE pt = getPageType(type);
        switch (pt) {
            case PDF_IMAGE:
                insertPdfFileToCurrent();
                break;
            default:
                insertMediaPageToCurrent(pt, mLoadFilePath + raw);
                break;
        }
        mImportedMedia = true;
        scheduleScreenshot();
    }

    private void insertImportedFileToCurrent(PageInfo.PAGE_TYPE type, String filePath) {
        // Only the PDF type does anything, and it is inserted as a plain IMAGE page.
        if (type == PageInfo.PAGE_TYPE.PDF_IMAGE) {
            insertMediaPageToCurrent(PageInfo.PAGE_TYPE.IMAGE, filePath);
        }
    }

    private void insertPdfFileToCurrent() {
        // New pages start right after the current one. The current whiteboard is named first so it
        // has a path before the view moves away.
        int position = mSwitcher.getCurrentIndex();
        if (mPageList.size() > 0) {
            position++;
        }
        if (position > 0) {
            int page = mSwitcher.getCurrentIndex();
            PageInfo pageInfo = mPageList.get(page);
            if (pageInfo.getPageType().equals(PageInfo.PAGE_TYPE.WHITEBOARD)) {
                saveWhiteBoardName(page);
            }
        }
        int insert_start = position;
        if (mLoadFilePath != null) {
            File file = new File(mLoadFilePath);
            File[] pages = null;
            if (file.exists()) {
                pages = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.getName().toLowerCase(Locale.getDefault()).endsWith(".jpg") && file.getName().toLowerCase(Locale.getDefault()).contains("pdf_page_");
                    }
                });
            }

            // The listing is used only to count matching files. Paths are then built as
            // pdf_page_1.jpg up to pdf_page_N.jpg in order. Example: at index 2 of 5 pages with 3
            // matching files, the pages go to 3, 4 and 5, and the switcher opens index 3.
            if (pages != null && (pages.length == mPages || mPages == 0)) {
                for (int i = 1; i <= pages.length; i++) {
                    String pagePath = mLoadFilePath + "pdf_page_" + i + ".jpg";
                    PageInfo page_data = new PageInfo(PageInfo.PAGE_TYPE.PDF_IMAGE, pagePath, mBoardWidth, mBoardHeight);
                    if (position >= mPageList.size()) {
                        mPageList.add(page_data);
                    } else {
                        mPageList.add(position, page_data);
                    }
                    position ++;
                }
                MyAssistant assistant = new MyAssistant();
                mSwitcher.setAssistant(assistant, insert_start);
                if (mRecorder != null) {
                    int rec_status = mRecorder.getRecorderStatus();
                    // While recording, the recorder is told about the newly shown PDF page, using
                    // PAGE_BEGIN as the direction.
                    if (rec_status == Recorder.RECORDER_RECORDING) {
                        int currentPage = mSwitcher.getCurrentIndex();
                        String pagePath = mPageList.get(currentPage).getPath();
                        mRecorder.turnToPdfPage(currentPage, mPageList.get(currentPage), pagePath, PAGE_BEGIN, true);
                    }
                }
            }
        }
    }

    private void setWhiteBg() {
        if (!isWhiteBg) {
            isWhiteBg = true;
            // Without a switcher the latch is still set, so the background colour is never applied
            // later.
            if (mSwitcher != null) {
                mSwitcher.setBackgroundColor(Color.WHITE);
                scheduleScreenshot();
            }
        }
    }

    private void createThumbnail(String path) {
        // Acts only while stopped. A null path clears mLoadFilePath. A failed thumbnail leaves its
        // previous value.
        if (mRecorder.getRecorderStatus() == Recorder.RECORDER_STOP) {
            if (path == null) {
                mLoadFilePath = null;
            } else {
                boolean isCreateThumbnailSuccess = Utils.createThumbnail(path, Utils.RECORD_THUMBNAIL_FOLDER_TEMP + "thumbnail.jpg");
                if (isCreateThumbnailSuccess) mLoadFilePath = Utils.RECORD_THUMBNAIL_FOLDER_TEMP + "thumbnail.jpg";
            }
        }
    }

    private void insertMediaPageToCurrent(PageInfo.PAGE_TYPE pt, String path) {
        Utils.outLog("SlideActivity", "insertImagePageToCurrent " + path);
        setWhiteBg();
        // The cache is cleared because inserting shifts the index of every later page, which would
        // leave cached positions pointing at the wrong pages.
        mDatas.clear();
        // With 3 pages showing index 1, the new page goes to index 2 and the old index 2 moves to
        // 3. The recorder is not told, and no screenshot is scheduled here.
        int index = mSwitcher.getCurrentIndex();
        if (mPageList.size() > 0) {
            index++;
        }
        if (index > 0) {
            int page = mSwitcher.getCurrentIndex();
            PageInfo pageInfo = mPageList.get(page);
            if (pageInfo.getPageType().equals(PageInfo.PAGE_TYPE.WHITEBOARD)) {
                saveWhiteBoardName(page);
            }
        }
        PageInfo info = new PageInfo(pt, path, mBoardWidth, mBoardHeight);
        if (index < mPageList.size()) {
            mPageList.add(index, info);
        } else {
            mPageList.add(info);
        }
        MyAssistant assistant = new MyAssistant();
        mSwitcher.setAssistant(assistant, index);
    }

    private void insertWhiteboardToCurrent() {
        Toast.makeText(this, "添加了一面白板", Toast.LENGTH_SHORT).show();
        // The board size is captured from the switcher's layout on the first whiteboard and reused
        // for every later page.
        if (mBoardWidth <= 0 || mBoardHeight <= 0) {
            mBoardWidth = mSwitcher.getWidth();
            mBoardHeight = mSwitcher.getHeight();
        }
        mDatas.clear();
        int index = 0;
        if (mSwitcher != null) {
            index = mSwitcher.getCurrentIndex();
            if (mPageList.size() > 0) {
                index++;
            }
        }
        if (index > 0) {
            int page = mSwitcher.getCurrentIndex();
            PageInfo pageInfo = mPageList.get(page);
            if (pageInfo.getPageType().equals(PageInfo.PAGE_TYPE.WHITEBOARD)) {
                saveWhiteBoardName(page);
            }
        }

        PageInfo info = new PageInfo(PageInfo.PAGE_TYPE.WHITEBOARD, null, mBoardWidth, mBoardHeight);
        if (index < mPageList.size()) {
            mPageList.add(index, info);
        } else {
            mPageList.add(info);
        }
        MyAssistant assistant = new MyAssistant();
        mSwitcher.setAssistant(assistant, index);
        // Only an active recording is told about the new board, with a null path and PAGE_BEGIN.
        if (mRecorder != null && mRecorder.getRecorderStatus() == Recorder.RECORDER_RECORDING) {
            int currentPage = mSwitcher.getCurrentIndex();
            mRecorder.turnToWhiteboard(mPageList.get(currentPage), null, PAGE_BEGIN);
        }
        scheduleScreenshot();
    }

    /**
     * Gives an unnamed whiteboard the current time in milliseconds plus ".png" as its path (the
     * recorder names saved pages by their extension). This string is not a file under TEMP_FOLDER.
     * Once a path is set, it is kept.
     */
    private void saveWhiteBoardName(int pageIndex) {
        PageInfo pageInfo = mPageList.get(pageIndex);
        if (pageInfo.getPath() == null) {
            pageInfo.setPath(String.valueOf(System.currentTimeMillis()) + ".png");
        }
    }

    /**
     * Does nothing unless the current paint view was edited. Strokes are drawn over the page's
     * earlier image, taken from the cache or else loaded from its file, and written as a new PNG
     * in TEMP_FOLDER named by the current milliseconds. The page's path then points at it. The
     * cache entry's bitmap is nulled before the old bitmap is recycled, so nothing draws a
     * recycled bitmap.
     */
    private void cachePaintView(int pageIndex) {
        PageInfo pageInfo = mPageList.get(pageIndex);
        TouchView tv = getCurrentTouchView();
        PaintView pv = tv.getPaintView();
        if (pv.isEdited()) {
            Bitmap newbmp = getViewCacheBitmap(pv);
            String cache_name = String.valueOf(System.currentTimeMillis()) + ".png";
            if (pageInfo.getPath() != null) {
                Bitmap oldBmp = null;
                if (mDatas != null && mDatas.size() > 0) {
                    for (int i = 0; i < mDatas.size(); i++) {
                        PageShowData showdata = mDatas.get(i);
                        if (showdata.mPosition == pageIndex) {
                            if (showdata.mBmp != null && !showdata.mBmp.isRecycled()) {
                                oldBmp = showdata.mBmp;
                                showdata.mBmp = null;
                            }
                            break;
                        }
                    }
                }
                if (oldBmp == null) {
                    if(new File(pageInfo.getPath()).exists()) oldBmp = Utils.loadBitmap(pageInfo.getPath(), mScreenWidth, 0, 0);
                }
                if (oldBmp != null) {
                    newbmp = Utils.combineBitmap(oldBmp, newbmp);
                    oldBmp.recycle();
                }
            }
            Utils.writeToCachePNG(newbmp, Utils.TEMP_FOLDER + cache_name, 100);
            newbmp.recycle();
            pageInfo.setPath(Utils.TEMP_FOLDER + cache_name);
            Utils.outLog("pageSwitch", "cache new white file " + cache_name);
        }
    }



    /**
     * Builds the same merged image as cachePaintView but writes nothing, returning a bitmap the
     * caller owns. Any exception is caught and returns whatever newbmp held at that point, which
     * may be null.
     */
    public Bitmap createThumbnailBitmap(){
        Bitmap newbmp=null;
        try {
            if(mPageList==null||mPageList.size()!=0) {
                int currentIndex = mSwitcher.getCurrentIndex();
                PageInfo pageInfo = mPageList.get(currentIndex);
                PaintView pv = getCurrentTouchView().getPaintView();
                newbmp = getViewCacheBitmap(pv);
                if (pageInfo.getPath() != null) {
                    Bitmap oldBmp = null;
                    if (mDatas != null && mDatas.size() > 0) {
                        for (int i = 0; i < mDatas.size(); i++) {
                            PageShowData showdata = mDatas.get(i);
                            if (showdata.mPosition == currentIndex) {
                                if (showdata.mBmp != null && !showdata.mBmp.isRecycled()) {
                                    oldBmp = showdata.mBmp;
                                    // Takes ownership from the cache, because the old bitmap is
                                    // recycled after merging.
                                    showdata.mBmp = null;
                                }
                                break;
                            }
                        }
                    }
                    if (oldBmp == null) {
                        if (new File(pageInfo.getPath()).exists())
                            oldBmp = Utils.loadBitmap(pageInfo.getPath(), mScreenWidth, 0, 0);
                    }
                    if (oldBmp != null) {
                        newbmp = Utils.combineBitmap(oldBmp, newbmp);
                        oldBmp.recycle();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return newbmp;
    }
    /**
     * Before turning, the current whiteboard gets a name. If the switcher reports no move, nothing
     * else happens. Otherwise an active recording is told about the new page and the direction, a
     * screenshot is scheduled, and a page operation is logged with 1 for previous and 0 for next,
     * whether or not a recording is active.
     */
    private void pageSwitch(int direction) {
        if (mPageList == null || mPageList.size() == 0) return;
        boolean rtn = false;
        int page = mSwitcher.getCurrentIndex();
        PageInfo pageInfo = mPageList.get(page);
        if (pageInfo.getPageType().equals(PageInfo.PAGE_TYPE.WHITEBOARD)) {
            saveWhiteBoardName(page);
        }

        if (direction == PAGE_TURNTO_PREVIOUS) {
            rtn = mSwitcher.switchToPrevious(null);
        } else if (direction == PAGE_TURNTO_NEXT) {
            rtn = mSwitcher.switchToNext(null);
        }
        if (rtn) {
            page = mSwitcher.getCurrentIndex();
            PageInfo newPageInfo = mPageList.get(page);
            if (mRecorder != null) {
                int rec_status = mRecorder.getRecorderStatus();
                if (rec_status == Recorder.RECORDER_RECORDING) {
                    if (newPageInfo.getPageType() != PageInfo.PAGE_TYPE.WHITEBOARD) {
                        mRecorder.turnToPdfPage(page, newPageInfo, newPageInfo.getPath(), direction, false);
                    } else {
                        mRecorder.turnToWhiteboard(newPageInfo, newPageInfo.getPath(), direction);
                    }
                }
            }
            if (rtn)
                scheduleScreenshot();
            if (direction == PAGE_TURNTO_PREVIOUS) {
                OperationRecorder.addPageOperation(mRecorder.getCurrentRecorderTime()/1000.0f,1);
            } else if (direction == PAGE_TURNTO_NEXT) {
                OperationRecorder.addPageOperation(mRecorder.getCurrentRecorderTime()/1000.0f,0);
            }
        }
    }

    private RelativeLayout mBaseLayout = null;
    private SlideSwitcher mPlaybackView = null;
    private Player mPlayback = null;
    /**
     * Removes the playback overlay when playback ends, which shows the editing switcher again.
     */
    private Player.OnPlaybackCompletionListener mPlaybackCompletionListener = new Player.OnPlaybackCompletionListener() {
        @Override
        public void onCompletion(Player playback, String recordFolderPath) {
            if (mPlaybackView != null) {
                mBaseLayout.removeView(mPlaybackView);
                mPlaybackView = null;
            }
        }
    };
    /**
     * Places a full-size grey switcher on top of the base layout and plays the recorder's path,
     * tracks and records at the landscape screen size. The Player is created once and reused.
     */
    private void playRecord() {
        mBaseLayout = (RelativeLayout) findViewById(R.id.base_layout);
        mPlaybackView = new SlideSwitcher(this);
        mPlaybackView.setBackgroundColor(0xff666666);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mBaseLayout.addView(mPlaybackView, rlp);
        if (mPlayback == null) {
            mPlayback = new Player(this, mHandler);
            mPlayback.setOnPlaybackCompletionListener(mPlaybackCompletionListener);
        }
        String mRecordFilePath = mRecorder.getRecordPath();
        ArrayList<RecorderUtils.RecordTrackItem> recordTracks = mRecorder.getRecordTracks();
        ArrayList<RecorderUtils.RecordItem> records = mRecorder.getRecords();

        mPlayback.play(mPlaybackView, mRecordFilePath, recordTracks, records, mScreenWidth, mScreenHeight);
    }

    private void recorderRecord() {
        if(mPageList.size() == 0) {
            Toast.makeText(this, R.string.toast_no_pageinfo, Toast.LENGTH_SHORT).show();
        } else {
            if (mDrawMode == 0) {
                setDrawMode(2);
                mCurveBtn.setSelected(true);
                mEraserBtn.setSelected(false);
            }
            if (mRecorder != null) {
                int rec_status = mRecorder.getRecorderStatus();
                if (rec_status != Recorder.RECORDER_RECORDING) {
                    int currentPage = mSwitcher.getCurrentIndex();
                    String pagePath = null;
                    boolean bWhiteboard = false;
                    if (mPageList != null && mPageList.size() > 0) {
                        pagePath = mPageList.get(currentPage).getPath();
                        bWhiteboard = mPageList.get(currentPage).getPageType().equals(PageInfo.PAGE_TYPE.WHITEBOARD);
                    }
                    // Starting from stopped wipes earlier drawings with clearAllPage, then records
                    // from the current page. Starting from paused resumes instead.
                    if (rec_status == Recorder.RECORDER_STOP) {
                        clearAllPage();
                        mRecorder.record(currentPage, mPageList.get(currentPage), null, pagePath, bWhiteboard);
                        TouchView tv = getCurrentTouchView();
                        tv.sendZoom();
                    } else {
                        boolean isTheSameWhiteboard = false;
                        if (bWhiteboard) {
                            // PageInfo.mCurrentPage holds the switcher index saved at the last
                            // pause, so this is true when the user is back on the board that was
                            // showing when the recording paused.
                            if (mPageList.get(currentPage).equals(mPageList.get(PageInfo.mCurrentPage))) {
                                isTheSameWhiteboard =  true;
                            }
                        }
                        mRecorder.resume(currentPage, mPageList.get(currentPage), pagePath, bWhiteboard, isTheSameWhiteboard);
                    }
                    if (mRecorder.getRecorderStatus() == Recorder.RECORDER_RECORDING) {
                    }
                }
            }
        }
    }

    /**
     * Pauses only from status 1, so calling this while idle or already paused does nothing. A pause
     * also turns the start/pause button back to start.
     */
    private void recorderPause() {
        if (mRecorder != null) {
            if (mRecorder.getRecorderStatus() == Recorder.RECORDER_RECORDING) {
                mRecorder.pause();
                isRecording = false;
                iv_start.setImageResource(R.drawable.ic_recorder_title_start);
                if (mRecorder.getRecorderStatus() == Recorder.RECORDER_PAUSE) {
                    Toast.makeText(this, "已暂停录制", Toast.LENGTH_SHORT).show();
                    PageInfo.mCurrentPage = mSwitcher.getCurrentIndex();
                }
            }
        }
    }

    private void recorderStop(boolean bFinish,boolean needSave) {
        if (mRecorder != null) {
            int rec_status = mRecorder.getRecorderStatus();
            // Does nothing once the recorder reports stopped. After a stop it posts
            // EventRecordSuccess on the default EventBus, whether or not the recording was saved.
            if (rec_status != Recorder.RECORDER_STOP) {
                mRecorder.stop(bFinish, needSave);
                rec_status = mRecorder.getRecorderStatus();
                EventBus.getDefault().post(new EventRecordSuccess());
            }
        }
    }

    private void setupSwitcher() {
        // Always starts with an empty list. Pages are imported from the intent only when
        // mLoadFilePath is set, using the LOAD_PAGES_TYPE and LOAD_FILE_RAW extras.
        mPageList = new ArrayList<PageInfo>();
        if (mLoadFilePath != null) {
            int pt = getIntent().getExtras().getInt(LOAD_PAGES_TYPE);
            String raw = getIntent().getExtras().getString(LOAD_FILE_RAW);
            insertImportedFileToCurrent(pt, raw);
        }
    }

    /**
     * Adapter between mPageList and the switcher. The count always follows the list, so after any
     * insert a new assistant has to be set for the switcher to see the change.
     */
    private class MyAssistant extends SlideSwitcher.BaseAssistant {
        @Override
        public int getCount() {
            return mPageList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView) {
            PageInfo info = mPageList.get(position);
            TouchView tv = (TouchView) convertView;
            // A recycled view is reused, or else a new one is built.
            if (tv == null) {
                tv = new TouchView(RecorderActivity222.this);
            }

            // Strokes of the page being left are saved into WBPathBuffer under its own index
            // before this view is reset. If the recycled view is that same page, its strokes are
            // captured before they are overwritten.
            TouchView current = getCurrentTouchView();
            if (current != null) {
                WBPathBuffer.instance().recordWBPath(current.getPageIndex(), mPageList.get(current.getPageIndex()), current);
            }

            // New views take the stored tool, pen and recorder, which is why the setters above
            // also keep fields and not only the current view.
            tv.setDrawMode(mDrawMode);
            tv.setRecorder(mRecorder);
            tv.setLineColor(mPenColor);
            tv.setLineWidth(mPenWidth);

            PageShowData data = getPdfPageDataByPosition(position);
            if (info.getPageType().equals(PageInfo.PAGE_TYPE.WHITEBOARD)) {
                tv.setBackgroundColor(Color.WHITE);
            } else {
                tv.setBackgroundColor(Color.TRANSPARENT);
            }
            // A whiteboard with no saved image gets a blank area of the board size. Any other page
            // uses the cached bitmap and its decode ratio.
            if (data.mType.equals(PageInfo.PAGE_TYPE.WHITEBOARD)) {
                if (data.mBmp == null) {
                    tv.setImageBitmapWidthAndHeight(mBoardWidth, mBoardHeight);
                } else {
                    tv.setImageBitmap(data.mBmp, data.mDecodeRatio);
                }
            } else {
                tv.setImageBitmap(data.mBmp, data.mDecodeRatio);
            }
            tv.setPageIndex(position);
            // Restores the strokes saved for this position after the background is set.
            WBPathBuffer.instance().restorePath(position, info, tv);
            return tv;
        }
    }

    private PageShowData getPdfPageDataByPosition(int position) {
        PageShowData data = null;
        // A linear search by position. data stays null on a miss.
        for (int i = 0; i < mDatas.size(); i++) {
            data = mDatas.get(i);
            if (data.mPosition == position) {
                break;
            } else {
                data = null;
            }
        }
        PageInfo pageInfo = mPageList.get(position);
        if (data == null) {
            data = new PageShowData();
            data.mPosition = position;
            data.mPath = pageInfo.getPath();
            data.mType = pageInfo.getPageType();
            // Decodes at the landscape screen width.
            data.mBmp = Utils.loadBitmap(data.mPath, mScreenWidth, 0, 0);
            // If the decode failed although the file exists and the cache holds more than one
            // entry, the oldest entry is freed when it is more than one page away, and the decode
            // is tried once more.
            if (data.mBmp == null && data.mPath != null && new File(data.mPath).exists()) {
                if (mDatas != null && mDatas.size() > 1) {
                    PageShowData temp = mDatas.get(0);
                    if (temp != null) {
                        if (Math.abs(temp.mPosition - position) > 1) {
                            if (temp.mBmp != null && !temp.mBmp.isRecycled()) {
                                temp.mBmp.recycle();
                            }
                            mDatas.remove(temp);
                        }
                    }
                    data.mBmp = Utils.loadBitmap(data.mPath, mScreenWidth, 0, 0);
                }
            }
            if (data.mBmp != null) {
                BitmapFactory.Options options = Utils.loadBitmapOptions(data.mPath);
                if (options != null && options.outWidth > 0) {
                    // For example, a 2000-pixel-wide file decoded to 1000 pixels gives 0.5.
                    data.mDecodeRatio = (float) data.mBmp.getWidth() / options.outWidth;
                }
            }
            mDatas.add(data);
        } else if (data.mBmp == null || data.mBmp.isRecycled()) {
            data.mPath = pageInfo.getPath();
            data.mBmp = Utils.loadBitmap(data.mPath, mScreenWidth, 0, 0);
            if (data.mBmp != null) {
                BitmapFactory.Options options = Utils.loadBitmapOptions(data.mPath);
                if (options != null && options.outWidth > 0) {
                    data.mDecodeRatio = (float) data.mBmp.getWidth() / options.outWidth;
                }
            }
        }
        // Above three entries, every entry farther than one page from the requested one is
        // dropped. At position 5 with entries 2, 4, 5 and 6, only entry 2 goes. The requested
        // entry has distance 0 and always stays.
        if (mDatas.size() > MAX_DATA_SIZE) {
            for (int i = 0; i < mDatas.size(); i++) {
                PageShowData temp = mDatas.get(i);
                if (temp != null) {
                    if (Math.abs(temp.mPosition - position) > 1) {
                        if (temp.mBmp != null && !temp.mBmp.isRecycled()) {
                            temp.mBmp.recycle();
                        }
                        mDatas.remove(i);
                        i--;
                    }
                }
            }
        }
        return data;
    }

    /**
     * Stored for views the assistant builds later, and applied to the current view at once.
     */
    private void setDrawMode(int mode) {
        mDrawMode = mode;
        TouchView tv = getCurrentTouchView();
        if (tv != null) {
            tv.setDrawMode(mode);
        }
    }

    public int getDrawMode() {
        return mDrawMode;
    }

    /**
     * Applies only to the current view. The stored mPenWidth and mPenColor reach other views
     * through the assistant.
     */
    private void setDrawWidth(int width) {
        TouchView tv = getCurrentTouchView();
        if (tv != null) {
            tv.setLineWidth(width);
        }
    }

    private void setDrawColor(int color) {
        TouchView tv = getCurrentTouchView();
        if (tv != null) {
            tv.setLineColor(color);
        }
    }

    /**
     * Expects the switcher's current view to be a RelativeLayout whose first child is the
     * TouchView. Any other shape, or an exception, returns null.
     */
    private TouchView getCurrentTouchView() {
        View child = null;
        try {
            child = ((RelativeLayout) mSwitcher.getCurrentView()).getChildAt(0);
        } catch (Exception e) {
        }
        if (child != null && child instanceof TouchView) {
            child = (TouchView) child;
        } else {
            child = null;
        }
        return (TouchView) child;
    }

    private void showPauseAlertDialog() {
        new AlertDialog.Builder(this).setMessage("录制已暂停，是否继续录制？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a pause isRecording is false, so this call resumes the recording.
                        onStartOrPauseClick(iv_start);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
  }

    /**
     * Copies the view's drawing cache into a new ARGB_8888 bitmap, because the cache is destroyed
     * below. The caching flag and background colour are changed only for the capture and then
     * restored. The result is null when there is no cache or memory runs out.
     */
    private Bitmap getViewCacheBitmap(View v) {
        Bitmap cache_bmp = null;

        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
        int color = v.getDrawingCacheBackgroundColor();
        // A background colour of 0 keeps the capture transparent, so strokes can be laid over the
        // page image.
        v.setDrawingCacheBackgroundColor(0);
        v.buildDrawingCache();
        Bitmap viewBitmap = v.getDrawingCache();
        if (viewBitmap != null && !viewBitmap.isRecycled()) {
            try {
                cache_bmp = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                Utils.outLog("DecodeCache", "createStretchBitmap, OutOfMemoryError!");
            }
            if (cache_bmp != null) {
                Canvas canvas = new Canvas(cache_bmp);
                RectF dst = new RectF(0, 0, viewBitmap.getWidth(), viewBitmap.getHeight());
                canvas.drawBitmap(viewBitmap, null, dst, null);
            }
        }

        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return cache_bmp;
    }

    public void setDialogPosition(Dialog dialog) {
        Window mWindow = dialog.getWindow();
        // Edits the dialog window's attributes in place, placing it at the left, vertically
        // centred, with a dim amount of 0.
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        lp.x = 0;
        lp.y = 0;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0f;
    }

    /**
     * Unknown folder types fall back to IMAGE.
     */
    public static PageInfo.PAGE_TYPE getPageType(int pt) {
        PageInfo.PAGE_TYPE type;
        switch (pt) {
            case Utils.FOLDER_PDF:
                type = PageInfo.PAGE_TYPE.PDF_IMAGE;
                break;
            case Utils.FOLDER_IMAGE:
                type = PageInfo.PAGE_TYPE.IMAGE;
                break;
            case Utils.FOLDER_WHITEBOARD:
                type = PageInfo.PAGE_TYPE.WHITEBOARD;
                break;
            case Utils.FOLDER_VIDEO:
                type = PageInfo.PAGE_TYPE.VIDEO;
                break;
            default:
                type = PageInfo.PAGE_TYPE.IMAGE;
                break;
        }
        return type;
    }

    public Handler getmHandler() {
        return mHandler;
    }
    /**
     * Intent extra keys.
     */
    public static final String LOAD_FILE_NAME = "load_file_name";
    public static final String LOAD_FILE_PAGES = "load_file_pages";
    public static final String LOAD_PAGES_TYPE = "load_pages_type";
    public static final String LOAD_FILE_RAW = "load_file_raw";
    /**
     * Direction codes passed to the recorder. PAGE_BEGIN marks a page shown by an insertion rather
     * than by a turn.
     */
    public static final int PAGE_BEGIN = 0;
    public static final int PAGE_TURNTO_PREVIOUS = 1;
    public static final int PAGE_TURNTO_NEXT = 2;
    /**
     * Request codes matched in onActivityResult.
     */
    public static final int REQUEST_CODE_IMPORT_IMAGE = 11;
    public static final int REQUEST_CODE_CAMERA = 12;
    public static final int MSG_PAGESWITCH = 17;//页面切换
    private TimerTask screenshotTask;
    private Timer screenshotTimer;
    /**
     * Cache size above which getPdfPageDataByPosition drops pages that are not neighbours of the
     * requested one.
     */
    private static final int MAX_DATA_SIZE = 3;


    private PenThicknessPopMenu222.PenWidthChangeListener mPenWidthChangeListener=new PenThicknessPopMenu222.PenWidthChangeListener() {
        @Override
        public void onWidthChange(int width) {
            // A non-positive width falls back to 6.
            mPenWidth=width>0?width:6;
            setDrawWidth(mPenWidth);
        }
    };

    private PenColorPopMenu222.PenColorChangeListener mPenColorChangeListener=new PenColorPopMenu222.PenColorChangeListener(){
        @Override
        public void onColorChange(int color) {
            // A colour of 0, which is transparent black, falls back to red.
            color=color!=0?color:Color.RED;
            mPenColor=color;
            setDrawColor(mPenColor);
        }
    };

    /**
     * Debounces: each call cancels the pending timer, so a burst of page changes leads to one
     * screenshot 500 ms after the last call. A cancelled Timer cannot be reused, which is why a
     * new one is built every time.
     */
    private void scheduleScreenshot() {
        if (screenshotTimer != null) {
            screenshotTimer.cancel();
        }
                 try {
                    screenshotTimer = new Timer();
                    screenshotTask = new TimerTask() {
                        @Override
                        public void run() {
                            takeScreenshot();
                        }
                    };
                    if (screenshotTimer == null) {
                        screenshotTimer = new Timer();
                    }
                    screenshotTimer.schedule(screenshotTask, 500);
                } catch (Exception e) {
                    Log.d("SlideActivity-EX", e.toString());
                }
    }
    /**
     * 截屏
     */
    private void takeScreenshot() {
        // The Timer fires on its own thread, so the capture hops to the UI thread before touching
        // views.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // 获取窗口的视图对象
                View view = getWindow().getDecorView();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                // 获取截屏
                Bitmap image = view.getDrawingCache();
                if(image == null){
                    Log.e("------->", "Screenshot1 image Bitmap is NULL");
                }else{
                    Rect frame = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                    int statusBarHeight = frame.top;
                    Log.i("TAG", "" + statusBarHeight);
                    int width = getWindowManager().getDefaultDisplay().getWidth();
                    int height = getWindowManager().getDefaultDisplay().getHeight();
                    // 去掉标题栏
                     int imageWidth=width;
                    int toolHeight=getResources().getDimensionPixelOffset(R.dimen.recorder_title_bar_height);
                     int imageHeight=height - statusBarHeight-toolHeight;
                     // 去掉工具栏
                     Bitmap croppedImage = Bitmap.createBitmap(image, 0, statusBarHeight+toolHeight, imageWidth,
                             imageHeight);

                    // Removes the status and title bars and scales to 1024 pixels wide. With a
                    // 1920 by 1080 display, 72 and 120 cut off, the crop is 1920 by 888, the scale
                    // is about 0.533, and the thumbnail is 1024 by 474.
                    float scale=(float) (1024.0/imageWidth);
                    int thumbHeight=Math.round(imageHeight *scale);

                    Bitmap thumbImage =ThumbnailUtils.extractThumbnail(croppedImage, 1024,thumbHeight);

                    // The cache is released only after the thumbnail has been built from it.
                    view.destroyDrawingCache();
                    view.setDrawingCacheEnabled(false);

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // JPEG at quality 100. Only the byte count is logged.
                    thumbImage.compress(Bitmap.CompressFormat.JPEG, 100,byteArrayOutputStream);
                    byte[] contentBytes=byteArrayOutputStream.toByteArray();
                    Log.d("TAG", contentBytes.length + "");

                }

            }
        });
    }

    private void savePic(Bitmap b) {

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream("sdcard/xx.png");
            if (null != fos) {
                // PNG is lossless, so the quality value of 90 has no effect on the output.
                b.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
