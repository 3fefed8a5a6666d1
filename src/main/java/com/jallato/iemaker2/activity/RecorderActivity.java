/*
 * Runs a screen for recording a lesson over a stack of pages (single images, folders of page
 * images and whiteboards). The pages live in mPageList, and the SlideSwitcher shows them through
 * MyAssistant, which builds a TouchView for each page from a small bitmap cache in mDatas. Toolbar
 * handlers insert pages, switch between pen and arrow, undo and turn pages, and they drive a
 * Recorder through record, pause, resume and stop. While recording, each page turn or insert is
 * also passed to the Recorder, and undo, page and whiteboard actions are logged to
 * OperationRecorder with the recorder time in seconds. mDatas is keyed by page position, so every
 * insert clears it before positions shift. Lifecycle hooks pause on onPause, resume a paused
 * recording on onResume, and stop the recording and free the cached bitmaps on onDestroy.
 */
package com.jallato.iemaker2.activity;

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
import android.graphics.drawable.ColorDrawable;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseActivity;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.dialogs.FileListDialog;
import com.jallato.iemaker2.dialogs.PenColorPopMenu;
import com.jallato.iemaker2.dialogs.PenThicknessPopMenu;
import com.jallato.iemaker2.dialogs.RecorderImportPopMenu;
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

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderActivity extends BaseActivity {
    /**
     * Direction codes passed to pageSwitch and on to Recorder.turnToPdfPage or turnToWhiteboard;
     * inserts pass the value 0 here as well.
     */
    public static final int PAGE_BEGIN = 0;
    public static final int PAGE_TURNTO_PREVIOUS = 1;
    public static final int PAGE_TURNTO_NEXT = 2;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera shot.
     */
    public static final int REQUEST_CODE_IMPORT_IMAGE = 11;
    public static final int REQUEST_CODE_CAMERA = 12;
    /**
     * Once mDatas holds more than this many entries, getPdfPageDataByPosition drops every entry
     * more than one position away from the requested page.
     */
    private static final int MAX_DATA_SIZE = 3;
    @InjectView(R.id.ivPen)
    ImageView mIvPen;
    @InjectView(R.id.ivArrow)
    ImageView mIvArrow;
    @InjectView(R.id.switcher)
    SlideSwitcher mSwitcher;
    @InjectView(R.id.ivRecord)
    ImageView mIvRecord;
    @InjectView(R.id.tvTime)
    TextView mTvTime;
    @InjectView(R.id.llToolBar)
    LinearLayout mLlToolBar;
    @InjectView(R.id.ivPenColor)
    ImageView mIvPenColor;
    /**
     * Stays 0 until the first whiteboard insert copies the switcher's size. It is given to every
     * new PageInfo, so pages inserted before that carry a 0 by 0 board.
     */
    private int mBoardWidth = 0;
    private int mBoardHeight = 0;
    /**
     * State of the title record button, not of the Recorder. The first click sets it, and only
     * onBackPressed clears it. While it is set, the button offers save-and-exit instead of
     * pausing.
     */
    private boolean isRecording = false;
    /**
     * The starting pen width and colour. They are also the values the listeners fall back to for a
     * non-positive width or a colour of 0.
     */
    private int mPenWidth = 6;
    private int mPenColor = Color.RED;
    /**
     * Base path for a folder import. insertImportedFileToCurrent(int, String) prefixes raw with it
     * directly, with no separator added, and setupSwitcher imports only when it is non-null.
     */
    private String mLoadFilePath = null;
    /**
     * Page count a folder import must match. 0 accepts any number of page files.
     */
    private int mPages = 0;
    /**
     * Made landscape in onCreate, so the width is the longer side. Page bitmaps are decoded to
     * this width.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    ProgressDialog mProgressDialog;
    /**
     * Passed by onDestroy to recorderStop. showBackDialog clears it.
     */
    private boolean needSave = true;
    /**
     * Ordered page list shown by the switcher. setupSwitcher creates it, so it is non-null after
     * onCreate.
     */
    private ArrayList<PageInfo> mPageList = null;
    /**
     * Decoded page bitmaps keyed by mPosition. onDestroy sets it to null after recycling them.
     */
    public ArrayList<PageShowData> mDatas = new ArrayList<PageShowData>();
    private Recorder mRecorder = null;
    /**
     * 0 means no tool has been chosen yet. The handlers set 1 together with the arrow button and 2
     * together with the pen button.
     */
    private int mDrawMode = 0;
    /**
     * Makes setWhiteBg act only once per screen.
     */
    private boolean isWhiteBg = false;
    private boolean mImportedMedia = false;
    /**
     * Cleared after the first import click that writes the thumbnail. From then on
     * createThumbnailBitmap returns null.
     */
    private boolean mIsFirstInsert = true;//是否是第一次插入
    private String name;
    public static final int MSG_PAGESWITCH = 17;
    /**
     * A MyHandler that holds the activity weakly. It is shared with the Recorder, the Player and
     * the clock runnable.
     */
    private Handler mHandler;
    /**
     * The clock runnable of initRecordBtnFlicker, removed at onDestroy.
     */
    private Runnable mFlicker;
    /**
     * Routes the import menu's three rows to their actions, then closes the menu whichever row was
     * tapped.
     */
    private View.OnClickListener importClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvMaterial:
                    importMaterial();
                    break;
                case R.id.tvWhiteboard:
                    addWhiteBoard();
                    break;
                case R.id.tvImage:
                    importPic();
                    break;
            }
            importPopMenu.dismiss();
        }
    };
    private FileListDialog fileListDialog;
    private RecorderImportPopMenu importPopMenu;
    private List<MaterialListItem> importedMaterialList;
    private boolean isRecordingBeforeImportMaterial = false;
    private PenColorPopMenu penColorPopMenu;
    /**
     * Colour 0 is replaced by red. The colour is stored for pages built later, shown on the swatch
     * and applied to the page on screen.
     */
    private PenColorPopMenu.PenColorChangeListener mPenColorChangeListener = new PenColorPopMenu.PenColorChangeListener() {
        @Override
        public void onColorChange(int color) {
            if (color == 0)
                color = Color.RED;
            mPenColor = color;
            mIvPenColor.setImageDrawable(new ColorDrawable(mPenColor));
            setDrawColor(color);
        }
    };
    private PenThicknessPopMenu penThicknessPopMenu;
    /**
     * Non-positive widths become 6. The width is stored for pages built later and applied to the
     * page on screen.
     */
    private PenThicknessPopMenu.PenWidthChangeListener mPenWidthChangeListener = new PenThicknessPopMenu.PenWidthChangeListener() {
        @Override
        public void onWidthChange(int width) {
            if (width <= 0) {
                width = 6;
            }
            mPenWidth = width;
            setDrawWidth(mPenWidth);
        }
    };

    /**
     * Path of the file the camera is asked to write. onSaveInstanceState keeps it, so the result
     * still finds it if the screen was recreated while the camera was open.
     */
    private String mCameraImagePath = null;
    /**
     * Overlay created by playRecord and removed again by the playback completion listener.
     */
    private SlideSwitcher mPlaybackView = null;
    private RelativeLayout mBaseLayout = null;

	/**
	 * Starts the screen with no extras, so onCreate leaves the switcher background as it is and
	 * inserts no page.
	 */
	public static void open(Context mContext){
		mContext.startActivity(new Intent(mContext,RecorderActivity.class));
	}

    /**
     * The item goes in under "MaterialListItem". onCreate reads it twice: for the course name
     * given to the Recorder, and to insert its pages.
     */
    public static void open(Context mContext, MaterialListItem item) {
        Intent intent = new Intent(mContext, RecorderActivity.class);
        intent.putExtra("MaterialListItem", item);
        mContext.startActivity(intent);
    }


    /**
     * Any extra, even false, makes getExtras non-null, so this also turns the background white.
     * True also inserts a whiteboard page on start.
     */
    public static void open(Context mContext, boolean addWhiteBoard) {
        Intent intent = new Intent(mContext, RecorderActivity.class);
        intent.putExtra("addWhiteBoard", addWhiteBoard);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        // Must come before any view field is used, since ButterKnife fills the @InjectView fields
        // here.
        ButterKnife.inject(this);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mProgressDialog = new ProgressDialog(this);

        initProgressDialog();
        mHandler = new MyHandler(this);
        mScreenWidth = display.getWidth();
        mScreenWidth = mScreenWidth > 0 ? mScreenWidth : 0;
        mScreenHeight = display.getHeight();
        mScreenHeight = mScreenHeight > 0 ? mScreenHeight : 0;
        // Swaps the sides so the width is the longer one. For example, 1200 by 1920 becomes 1920
        // by 1200 whatever the current rotation.
        if (mScreenWidth < mScreenHeight) {
            int temp = mScreenWidth;
            mScreenWidth = mScreenHeight;
            mScreenHeight = temp;
        }

        Bundle extras = getIntent().getExtras();
        name = getCourseName((MaterialListItem) getIntent().getSerializableExtra("MaterialListItem"));
        mRecorder = new Recorder(this, name, mHandler);
        // Both are process-wide, so without this they would still hold operations and whiteboard
        // strokes from an earlier recorder screen.
        OperationRecorder.clearRootArray();
        WBPathBuffer.instance().clear();
        // Empties TEMP_FOLDER, which holds whiteboard caches and camera images from earlier runs.
        // A screen recreated while the camera was open keeps it, and the photo's path, for the
        // camera result that follows.
        if (savedInstanceState == null) {
            clearTemp();
        } else {
            mCameraImagePath = savedInstanceState.getString("cameraImagePath");
        }
        // Creates mPageList. It has to run before any insert below, since every insert reads and
        // adds to that list.
        setupSwitcher();
        if (extras != null) {
            setWhiteBg();
        }
        Utils.cleanupFolder(Utils.QRCODE_IMAGE_FOLDER);
        initRecordBtnFlicker();
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        // Static drawing-area size: the display height minus the status bar and the recorder title
        // bar.
        screenHeight = display.getHeight() - statusBarHeight - getResources().getDimensionPixelOffset(R.dimen.recorder_title_bar_height);
        screenWidth = display.getWidth();

        MaterialListItem importMaterial = (MaterialListItem) getIntent().getSerializableExtra("MaterialListItem");
        // Inserts the pages of the passed material, if any, after the switcher exists.
        importMaterialToCurrent(importMaterial);
        boolean addWhiteBoard = getIntent().getBooleanExtra("addWhiteBoard", false);
        if (addWhiteBoard) {
            addWhiteBoard();
        }
        // addWhiteBoard may already have picked the pen. If nothing has, pen mode (2) is the
        // default, with its toolbar shown.
        if (mDrawMode == 0) {
            setDrawMode(2);
            mIvPen.setSelected(true);
            mLlToolBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取课程名称
     */
    private String getCourseName(MaterialListItem importMaterial) {
        // A single image gives its file name. An image list gives the name of the folder holding
        // its first file, if that file exists. Anything else, null included, gives "Recorder".
        if (importMaterial != null) {
            if (importMaterial.getFile().isSingleImage()) {
                return importMaterial.getFile().getLocalFile().getName();
            } else if (importMaterial.getFile().isListImage()) {
                ArrayList<File> fileList = new ArrayList<File>(importMaterial.getFile().getLocalFileList());
                File file = fileList.get(0);
                if (file != null && file.exists()) {
                    return file.getParentFile().getName();
                }
            }
        }
        return "Recorder";
    }

    /**
     * 导入选好的课程
     */
    private void importMaterialToCurrent(MaterialListItem importMaterial) {
        // A single image becomes one IMAGE page. An image list imports the whole folder of its
        // first file as PDF_IMAGE pages, so other files in that folder that pass the image filter
        // come along too.
        if (importMaterial != null) {
            if (importMaterial.getFile().isSingleImage()) {
                insertMediaPageToCurrent(PageInfo.PAGE_TYPE.IMAGE, importMaterial.getFile().getLocalFile().getAbsolutePath());
            } else if (importMaterial.getFile().isListImage()) {
                ArrayList<File> fileList = new ArrayList<File>(importMaterial.getFile().getLocalFileList());
                File file = fileList.get(0);
                insertImportedFileToCurrent(PageInfo.PAGE_TYPE.PDF_IMAGE, file.getParent());
            }
        }
    }

    /**
     * 录制闪烁
     */
    private void initRecordBtnFlicker() {
        // Reposts itself every Utils.FLICKER_DELAY. While the Recorder is recording, each tick
        // refreshes the elapsed-time label.
        mHandler.postDelayed(mFlicker = new Runnable() {
            boolean isFlicker = false;

            @Override
            public void run() {
                try {
                    // A finishing activity, or an exception while checking, ends the repost chain.
                    // onDestroy removes it too.
                    if (isFinishing()) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
                if (mRecorder.getRecorderStatus() == Recorder.RECORDER_RECORDING) {
                    // Elapsed time is now minus the start minus the total paused time. For
                    // example, a start at 10000 ms, 2000 ms paused and now at 20000 ms shows 8000
                    // ms.
                    mTvTime.setText(Utils.getDateFormat(System.currentTimeMillis() - mRecorder.getmPauseTimeTotal() - mRecorder.getmStart()));
                }
                isFlicker = !isFlicker;
                mHandler.postDelayed(this, Utils.FLICKER_DELAY);
            }
        }, Utils.FLICKER_DELAY);
    }

    /**
     * Sets up a non-cancellable horizontal progress dialog.
     */
    private void initProgressDialog() {
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage("正在读取数据,请等待...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back only when the screen is recreated.
        outState.putString("cameraImagePath", mCameraImagePath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only a recording in progress, and remembers the page it was on.
        recorderPause();
        Utils.outLog("SlideActivity", "onPause");
    }

    @Override
    protected void onResume() {
        // A recording paused by onPause, or by importPic or onTakePicClick before they open
        // another app, carries on automatically here when the screen comes back.
        Utils.acquireWakeLock(this);
        if (mRecorder != null && mRecorder.getRecorderStatus() == Recorder.RECORDER_PAUSE) {
            recorderRecord();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the recorder first, because it may still need the page data. Then the cached page
        // bitmaps are recycled, after the pending screenshot and the clock are stopped.
        recorderStop(true, needSave);
        if (screenshotTimer != null) {
            screenshotTimer.cancel();
        }
        mHandler.removeCallbacks(mFlicker);
        if (mDatas != null && mDatas.size() > 0) {
            for (int i = 0; i < mDatas.size(); i ++) {
                PageShowData showdata = mDatas.get(i);
                if (showdata.mBmp != null
                        && !showdata.mBmp.isRecycled()){
                    showdata.mBmp.recycle();
                    showdata.mBmp = null;
                }
            }
            mDatas.clear();
            mDatas = null;
        }
        Utils.outLog("SlideActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // If a recording is active or paused, the record button is reset, a running recording is
        // paused, and the user is asked whether to save and quit. A stopped or missing recorder
        // leaves as usual.
        if (mRecorder != null) {
            int rec_status = mRecorder.getRecorderStatus();
            if (rec_status != Recorder.RECORDER_STOP) {
                if (isRecording) {
                    isRecording = false;
                    mIvRecord.setImageResource(R.drawable.ic_recorder_title_record);
                    recorderPause();
                }
                showSaveBackDialog();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Confirming stops the recorder with both flags set. Cancelling leaves the recording paused.
     */
    private void showSaveBackDialog() {
        new AlertDialog.Builder(this).setMessage("正在录制，是否保存并退出？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        recorderStop(true, true);
                    }
                }).setNegativeButton(R.string.cancel, null).setCancelable(true).show();
    }

    /**
     * Confirming clears needSave, the flag onDestroy passes to recorderStop, before stopping.
     */
    private void showBackDialog() {
        new AlertDialog.Builder(this).setMessage("正在录制，放弃保存并退出？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        needSave = false;
                        recorderStop(true, true);
                    }
                }).setNegativeButton(R.string.cancel, null).setCancelable(true).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only results that come back RESULT_OK are handled. Cancelled picks insert nothing and
        // schedule no screenshot.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_IMPORT_IMAGE) {
                boolean success = false;
                Uri uri = resultData.getData();
                // SelectPicUtil turns the content Uri into a file path. The page is inserted only
                // when that file exists, otherwise a "not found" toast is shown.
                String path = SelectPicUtil.getImagePath(this, uri);
                if (!TextUtils.isEmpty(path)) {
                    Log.i("------->", "------->IMPORT_IMAGE:" + path);
                    File file = new File(path);
                    if (file != null && file.exists()) {
                        insertMediaPageToCurrent(PageInfo.PAGE_TYPE.IMAGE, path);
                        Log.e("photoPath", path);
                        success = true;
                    }
                }
                if (!success) {
                    Toast.makeText(this, "文件未找到", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                String path = null;
                // Some camera apps return a Uri. Its MediaStore DATA column gives the file path
                // when that column exists and the cursor has a row.
                if (resultData != null) {
                    Uri uri = resultData.getData();

                    if (uri != null) {
                        Cursor cursor = getContentResolver().query(uri, null,
                                null, null, null);
                        if (cursor != null) {
                            //通过MediaStore获取图片的实际路径
                            int column_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                            if (column_index >= 0 && cursor.moveToFirst()) {
                                path = cursor.getString(column_index);
                            }
                            cursor.close();
                        }
                    }
                }
                if (path == null && new File(mCameraImagePath).exists()) {
                    path = mCameraImagePath;
                }
                Log.e("cameraImagePath", mCameraImagePath);
                // The page is built from the provider's file, else from the EXTRA_OUTPUT file set
                // in cameraImageView when the camera wrote it.
                if (path != null) {
                    insertMediaPageToCurrent(PageInfo.PAGE_TYPE.IMAGE, path);
                } else {
                    Toast.makeText(this, "文件未找到", Toast.LENGTH_LONG).show();
                }
            }
            // Captures the screen 500 ms after either kind of result.
            scheduleScreenshot();
        }
    }

    public void onImportClick(View v) {
        // The thumbnail of page 0 is written only on the first import click once recording has
        // started. It goes to RECORD_FOLDER/<record name>/thumbnail.jpg.
        if (mIsFirstInsert && mRecorder.getRecordName() != null) {
            // Calling run() rather than start() runs this body right here on the UI thread, so the
            // thumbnail is written before the menu opens.
            new Thread() {
                @Override
                public void run() {
                    Bitmap thumbnailBitmap = createThumbnailBitmap();
                    String mRecordPath = Utils.RECORD_FOLDER + mRecorder.getRecordName() + "/" + "thumbnail.jpg";
                    Utils.createThumbnail(thumbnailBitmap, mRecordPath, true);
                    if (thumbnailBitmap != null) {
                        thumbnailBitmap.recycle();
                    }
                }
            }.run();
            mIsFirstInsert = false;
        }

        // The menu is built once and reused on later clicks.
        if (importPopMenu == null) {
            importPopMenu = new RecorderImportPopMenu(this);
            importPopMenu.setOnImportClickListener(importClickListener);
        }
        importPopMenu.showBottom(v);
    }

    /**
     * 导入课程
     */
    public void importMaterial() {
        // The local material list is read synchronously, so the progress dialog is shown and
        // dismissed within this call. Tapping an item closes the dialog and inserts that material
        // after the current page.
        if (fileListDialog == null) {
            fileListDialog = new FileListDialog(this);
        }
        isRecordingBeforeImportMaterial = false;
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载…");
        progressDialog.show();
        importedMaterialList = StorageUtil.getLocalMaterialFileList();
        progressDialog.dismiss();
        fileListDialog.setListData(importedMaterialList);
        fileListDialog.setOnListItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fileListDialog.dismiss();
                importMaterialToCurrent(importedMaterialList.get(position));
            }
        });
        fileListDialog.show();
    }

    /**
     * 导入图片
     */
    public void importPic() {
        // Pauses before the picker opens, and onResume resumes once it closes. The picked image
        // arrives in onActivityResult under REQUEST_CODE_IMPORT_IMAGE.
        recorderPause();
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(i, REQUEST_CODE_IMPORT_IMAGE);
    }

    /**
     * 添加白版
     */
    public void addWhiteBoard() {
        // Switches to the pen if no tool was chosen, inserts a blank page after the current one,
        // and logs the action at the recorder time in seconds. For example, 12500 ms is logged as
        // 12.5.
        Utils.outLog("SlideActivity", "mBoardBtn click");
        if (mDrawMode == 0) {
            setDrawMode(2);
            mIvPen.setSelected(true);
            mLlToolBar.setVisibility(View.VISIBLE);
        }
        insertWhiteboardToCurrent();
        OperationRecorder.addWhiteBoardOperation(mRecorder.getCurrentRecorderTime() / 1000.0f);
    }

    /**
     * 拍照
     */
    public void onTakePicClick(View v) {
        // Pauses before the camera opens. cameraImageView picks the output file.
        recorderPause();
        cameraImageView();
    }

    /**
     * 画笔
     */
    public void onPenClick(View v) {
        // Toggles between pen (mode 2, colour and width toolbar shown) and arrow (mode 1, toolbar
        // hidden).
        if (mIvPen.isSelected()) {
            setDrawMode(1);
            mIvPen.setSelected(false);
            mIvArrow.setSelected(true);
            mLlToolBar.setVisibility(View.GONE);
        } else {
            setDrawMode(2);
            mIvPen.setSelected(true);
            mIvArrow.setSelected(false);
            mLlToolBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 箭头
     */
    public void onArrowClick(View v) {
        // Toggles the other way from onPenClick. The toolbar is hidden in both branches here.
        if (mIvArrow.isSelected()) {
            setDrawMode(2);
            mIvPen.setSelected(true);
            mIvArrow.setSelected(false);
            mLlToolBar.setVisibility(View.GONE);
        } else {
            setDrawMode(1);
            mIvPen.setSelected(false);
            mIvArrow.setSelected(true);
            mLlToolBar.setVisibility(View.GONE);
        }
    }

    /**
     * 录制或暂停
     */
    public void onStartOrPauseClick(View v) {
        // Needs at least one page. The first click starts recording. Later clicks do not pause:
        // they offer save-and-exit, or leave directly through Activity's back handling when the
        // recorder is stopped.
        if (mPageList.size() == 0) {
            Toast.makeText(this, R.string.toast_no_pageinfo, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isRecording) {
            isRecording = true;
            mIvRecord.setImageResource(R.drawable.ic_recorder_title_pause);
            recorderRecord();
        } else {
            if (mRecorder != null) {
                int rec_status = mRecorder.getRecorderStatus();
                if (rec_status == Recorder.RECORDER_STOP) {
                    super.onBackPressed();
                } else {
                    showSaveBackDialog();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * 画笔颜色
     */
    public void onPenColorClick(View v) {
        // Built once. The listener is set again on every click.
        if (penColorPopMenu == null) {
            penColorPopMenu = new PenColorPopMenu(this);
        }
        penColorPopMenu.setPenColorChangeListener(mPenColorChangeListener);
        penColorPopMenu.showBottom(v);
    }

    /**
     * 画笔粗细
     */
    public void onPenThicknessClick(View v) {
        if (penThicknessPopMenu == null) {
            penThicknessPopMenu = new PenThicknessPopMenu(this);
        }
        penThicknessPopMenu.setPenWidthChangeListener(mPenWidthChangeListener);
        penThicknessPopMenu.showBottom(v);
    }

    /**
     * 撤销 画笔
     */
    public void onPreviousClick(View v) {
        // Any exception while finding the current view is ignored, and then nothing is undone. A
        // cancel operation is logged only when a paint view was found.
        TouchView tv = null;
        PaintView pv = null;
        try {
            tv = getCurrentTouchView();
        } catch (Exception e) {
        }
        if (tv != null) {
            pv = tv.getPaintView();
        }

        if (pv != null) {
            pv.undo();
            OperationRecorder.addCancelOperation(mRecorder.getCurrentRecorderTime() / 1000.0f);
        }
    }

    /**
     * 上一页
     */
    public void onLeftScreenClick(View v) {
        // Turns to the previous page if there is one. pageSwitch does nothing when the list is
        // empty.
        if (mSwitcher != null) {
            pageSwitch(RecorderActivity.PAGE_TURNTO_PREVIOUS);
        }
    }

    /**
     * 下一页
     */
    public void onRightScreenClick(View v) {
        if (mSwitcher != null) {
            pageSwitch(RecorderActivity.PAGE_TURNTO_NEXT);
        }
    }

    /**
     * 关闭（返回）
     */
    public void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * 全页删除
     */
    private void clearAllPage() {
        // Clears the strokes on the current page through clearPage. Every other whiteboard page
        // has its cached file deleted and its path dropped. Then the bitmap cache and the stroke
        // buffer are emptied. recorderRecord calls this when a new recording starts.
        int page = mSwitcher.getCurrentIndex();
        for (int i = 0; i < mPageList.size(); i++) {
            if (page == i) {
                clearPage();
                continue;
            }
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
        mDatas.clear();
        WBPathBuffer.instance().clear();
    }

    /**
     * 单页删除
     */
    private void clearPage() {
        // Clears the strokes of the page on screen. A whiteboard page also loses its background
        // image, its cached file and its cached bitmap. Image pages keep their file.
        TouchView tv = getCurrentTouchView();
        if (tv != null) {
            PaintView pv = tv.getPaintView();
            if (pv != null) {
                pv.clearCanvas();
            }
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
                if (mDatas != null && mDatas.size() > 0) {
                    for (int i = 0; i < mDatas.size(); i ++) {
                        PageShowData showdata = mDatas.get(i);
                        if (showdata.mPosition == page) {
                            if (showdata.mBmp != null
                                    && !showdata.mBmp.isRecycled()) {
                                showdata.mBmp.recycle();
                                showdata.mBmp = null;
                                Utils.outLog("pageSwitch", "recycle whiteboard cache bmp");
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 清空临时文件夹temp
     */
    private void clearTemp() {
        // Removes TEMP_FOLDER with everything in it, then recreates it empty.
        File file = new File(Utils.TEMP_FOLDER);
        if (file.exists()) {
            Utils.deleteDirectory(Utils.TEMP_FOLDER);
        }
        file.mkdirs();
    }

    /**
     * 拍照
     */
    private void cameraImageView() {
        // The photo goes to TEMP_FOLDER as "<current millis>.jpg". The path is kept in
        // mCameraImagePath, which onActivityResult falls back to when the camera returns no usable
        // Uri.
        long dateTaken = System.currentTimeMillis();
        String name = Long.toString(dateTaken) + ".jpg";
        mCameraImagePath = Utils.TEMP_FOLDER + name;
        File file = new File(Utils.TEMP_FOLDER);
        if (!file.exists()) {
            file.mkdirs();
        }
        File tempFile = new File(mCameraImagePath);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(tempFile));
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * 导入-一页
     */
    private void insertImportedFileToCurrent(int value, String raw) {
        // Maps the folder type code through getPageType. PDF_IMAGE imports every page image under
        // mLoadFilePath, and any other type inserts one page at mLoadFilePath + raw. It then marks
        // the import and schedules a screenshot.
        PageInfo.PAGE_TYPE pt = getPageType(value);
        switch (pt) {
            case PDF_IMAGE:
                insertPdfFileToCurrent(mLoadFilePath);
                break;
            default:
                insertMediaPageToCurrent(pt, mLoadFilePath + raw);
                break;
        }
        mImportedMedia = true;
        scheduleScreenshot();
    }

    /**
     * 导入-多页
     */
    private void insertImportedFileToCurrent(PageInfo.PAGE_TYPE pt, String filePath) {
        // Only PDF_IMAGE folders are inserted. Any other type is ignored.
        if (pt == PageInfo.PAGE_TYPE.PDF_IMAGE) {
            insertPdfFileToCurrent(filePath);
        }
    }

    /**
     * 插入多页图片
     */
    private void insertPdfFileToCurrent(String filePath) {
        // New pages go right after the current page, or at 0 when the list is empty. For example,
        // with 5 pages and page 2 on screen, the folder's pages start at 3 and the old pages 3 and
        // 4 move down. A whiteboard on screen is given a file name first.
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
        // Cleared even if nothing ends up inserted, since the positions in it would be wrong after
        // an insert.
        mDatas.clear();
        if (filePath != null) {
            File file = new File(filePath);
            File[] pages = null;
            if (file.exists()) {
                pages = file.listFiles(new StorageUtil.ImageFilter());
            }
            // Inserts only if the folder lists image files and their count equals mPages, or
            // mPages is 0. The files are sorted with StorageUtil.NATURAL_ORDER.
            if (pages != null
                    && (pages.length == mPages
                    || mPages == 0)) {
                Arrays.sort(pages, StorageUtil.NATURAL_ORDER);
                for (int i = 0; i < pages.length; i++) {
                    String pagePath = filePath + "/" + pages[i].getName();
                    PageInfo page_data = new PageInfo(PageInfo.PAGE_TYPE.PDF_IMAGE, pagePath, mBoardWidth, mBoardHeight);
                    if (position >= mPageList.size()) {
                        mPageList.add(page_data);
                    } else {
                        mPageList.add(position, page_data);
                    }
                    position++;
                }
                MyAssistant assistant = new MyAssistant();
                // Rebuilds the switcher and shows the first inserted page. A running recording is
                // then moved to that page with direction 0.
                mSwitcher.setAssistant(assistant, insert_start);
                if (mRecorder != null) {
                    int rec_status = mRecorder.getRecorderStatus();
                    if (rec_status == Recorder.RECORDER_RECORDING) {
                        int currentPage = mSwitcher.getCurrentIndex();
                        String pagePath = mPageList.get(currentPage).getPath();
                        mRecorder.turnToPdfPage(currentPage, mPageList.get(currentPage), pagePath, 0, true);
                    }
                }
            }
        }
    }

    /**
     * Sets the switcher background to white and schedules a screenshot, the first time only.
     */
    private void setWhiteBg() {
        if (!isWhiteBg) {
            isWhiteBg = true;
            if (mSwitcher != null) {
                mSwitcher.setBackgroundColor(Color.WHITE);
                scheduleScreenshot();
            }
        }
    }

    /**
     * 缩略图
     */
    private void createThumbnail(String path) {
        // Acts only while the recorder is stopped. A null path clears mLoadFilePath. Otherwise
        // mLoadFilePath points at the temp thumbnail, but only if that thumbnail was written.
        if (mRecorder.getRecorderStatus() == Recorder.RECORDER_STOP) {
            if (path == null) {
                mLoadFilePath = null;
            } else {
                boolean isCreateThumbnailSuccess = Utils.createThumbnail(path, Utils.RECORD_THUMBNAIL_FOLDER_TEMP + "thumbnail.jpg");
                if (isCreateThumbnailSuccess) {
                    mLoadFilePath = Utils.RECORD_THUMBNAIL_FOLDER_TEMP + "thumbnail.jpg";
                }
            }
        }
    }

    /**
     * Returns null when the list is missing or the switcher index is past its end.
     */
    public PageInfo getCurrentPageInfo() {
        int index = mSwitcher.getCurrentIndex();
        return mPageList != null && mPageList.size() > index ? mPageList.get(index) : null;
    }

    /**
     * 插入单页媒体
     */
    private void insertMediaPageToCurrent(PageInfo.PAGE_TYPE pt, String path) {
        // Uses the same position rule as insertPdfFileToCurrent: right after the current page, or
        // 0 for an empty list. A running recording is moved to the new page.
        Utils.outLog("SlideActivity", "insertImagePageToCurrent " + path);
        setWhiteBg();
        mDatas.clear();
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
        if (mRecorder.getRecorderStatus() == Recorder.RECORDER_RECORDING) {
            mRecorder.turnToPdfPage(mSwitcher.getCurrentIndex(), info, path, 0, true);
        }
    }

    /**
     * 插入白板
     */
    private void insertWhiteboardToCurrent() {
        Toast.makeText(this, "添加了一面白板", Toast.LENGTH_SHORT).show();
        // The board size is taken from the switcher the first time it is needed, and reused for
        // every later page.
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
        // A new whiteboard has no file yet (null path). The Recorder is also given a null path and
        // direction 0.
        PageInfo info = new PageInfo(PageInfo.PAGE_TYPE.WHITEBOARD, null, mBoardWidth, mBoardHeight);
        if (index < mPageList.size()) {
            mPageList.add(index, info);
        } else {
            mPageList.add(info);
        }
        MyAssistant assistant = new MyAssistant();
        mSwitcher.setAssistant(assistant, index);
        if (mRecorder != null
                && mRecorder.getRecorderStatus() == Recorder.RECORDER_RECORDING) {
            int currentPage = mSwitcher.getCurrentIndex();
            mRecorder.turnToWhiteboard(mPageList.get(currentPage), null, 0);
        }
        scheduleScreenshot();
    }

    /**
     * 为白板页生成名称
     */
    private void saveWhiteBoardName(int pageIndex) {
        // Names a whiteboard page "<current millis>.png" only if it has no path yet. A page that
        // already has a file keeps it.
        PageInfo pageInfo = mPageList.get(pageIndex);
        if (pageInfo.getPath() == null) {
            pageInfo.setPath(String.valueOf(System.currentTimeMillis()) + ".png");
        }
    }

    /**
     * 白板缓存
     */
    private void cachePaintView(int pageIndex) {
        // Only an edited page is saved. Its strokes are drawn over the page's earlier image, taken
        // from mDatas if cached or else loaded from its file. The result goes to a new TEMP_FOLDER
        // PNG, which becomes the page's path. The cached bitmap is detached from mDatas before it
        // is recycled.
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
                            if (showdata.mBmp != null
                                    && !showdata.mBmp.isRecycled()) {
                                oldBmp = showdata.mBmp;
                                showdata.mBmp = null;
                            }
                            break;
                        }
                    }
                }
                if (oldBmp == null) {
                    if (new File(pageInfo.getPath()).exists()) {
                        oldBmp = Utils.loadBitmap(pageInfo.getPath(), mScreenWidth, 0, 0);
                    }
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
     * 获取缩略图
     */
    public Bitmap createThumbnailBitmap() {
        // Returns null once the first import has happened or when there are no pages. It combines
        // page 0's image with the strokes of the view on screen. Exceptions are printed, and
        // whatever bitmap was built so far is returned.
        Bitmap newbmp = null;
        try {
            if (!mIsFirstInsert) {
                return null;
            }
            if (mPageList == null || mPageList.size() == 0) {
                return null;
            }
            int currentIndex = 0;
            PageInfo pageInfo = mPageList.get(currentIndex);
            PaintView pv = getCurrentTouchView().getPaintView();
            newbmp = getViewCacheBitmap(pv);
            Log.e("pageinof", pageInfo.getPath() == null ? "hhhhhhhhh" : pageInfo.getPath());
            if (pageInfo.getPath() != null) {
                Bitmap oldBmp = null;
                if (mDatas != null && mDatas.size() > 0) {
                    for (int i = 0; i < mDatas.size(); i++) {
                        PageShowData showdata = mDatas.get(i);
                        Log.e("show data .postion", showdata.mPosition + "shu");
                        if (showdata.mPosition == currentIndex) {
                            if (showdata.mBmp != null
                                    && !showdata.mBmp.isRecycled()) {
                                // a copy: the page on screen keeps its bitmap
                                oldBmp = showdata.mBmp.copy(showdata.mBmp.getConfig(), false);
                            }
                            break;
                        }
                    }
                }
                if (oldBmp == null) {
                    if (new File(pageInfo.getPath()).exists()) {
                        oldBmp = Utils.loadBitmap(pageInfo.getPath(), mScreenWidth, 0, 0);
                        Log.e("loadbitmap", pageInfo.getPath() + "shu");
                    }
                }
                if (oldBmp != null) {
                    newbmp = Utils.combineBitmap(oldBmp, newbmp);
                    oldBmp.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newbmp;
    }

    /**
     * Gives a whiteboard on screen a file name before leaving it. Only when the switcher really
     * moved, and the recorder is recording, is the Recorder told about the new page and a page
     * operation logged: 1 for previous, 0 for next.
     */
    private void pageSwitch(int direction) {
        if (mPageList == null || mPageList.size() == 0) {
            return;
        }
        boolean rtn = false;
        int page = mSwitcher.getCurrentIndex();
        PageInfo pageInfo = mPageList.get(page);
        if (pageInfo.getPageType().equals(PageInfo.PAGE_TYPE.WHITEBOARD)) {
            saveWhiteBoardName(page);
        }
        if (direction == RecorderActivity.PAGE_TURNTO_PREVIOUS) {
            rtn = mSwitcher.switchToPrevious(null);
        } else if (direction == RecorderActivity.PAGE_TURNTO_NEXT) {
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
                    if (direction == RecorderActivity.PAGE_TURNTO_PREVIOUS) {
                        OperationRecorder.addPageOperation(mRecorder.getCurrentRecorderTime() / 1000.0f, 1);
                    } else if (direction == RecorderActivity.PAGE_TURNTO_NEXT) {
                        OperationRecorder.addPageOperation(mRecorder.getCurrentRecorderTime() / 1000.0f, 0);
                    }
                }
            }

            if (rtn) {
                scheduleScreenshot();
            }
        }
    }

    /**
     * Lays a full-size grey SlideSwitcher over base_layout and plays the recorder's file, tracks
     * and records on it. The Player is created once and kept, and its completion listener removes
     * the overlay.
     */
    private void playRecord() {
        mBaseLayout = (RelativeLayout) this.findViewById(R.id.base_layout);
        mPlaybackView = new SlideSwitcher(this);
        mPlaybackView.setBackgroundColor(0xff666666);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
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

    private Player mPlayback = null;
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
     * No pages shows a toast. An active recording returns at once. Otherwise the current view's
     * size is given to OperationRecorder, so it must be called while a page is on screen.
     */
    private void recorderRecord() {
        if (mPageList.size() == 0) {
            Toast.makeText(this, R.string.toast_no_pageinfo, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mDrawMode == 0) {
            setDrawMode(2);
            mIvPen.setSelected(true);
            mLlToolBar.setVisibility(View.VISIBLE);
        }
        if (mRecorder != null) {
            int rec_status = mRecorder.getRecorderStatus();
            if (rec_status == Recorder.RECORDER_RECORDING) {
                return;
            }
            if (getCurrentTouchView() != null) {
                TouchView tv = getCurrentTouchView();
                OperationRecorder.setScreenJsonObject(tv.getWidth(), tv.getHeight());
            }
            int currentPage = mSwitcher.getCurrentIndex();
            String pagePath = null;
            boolean bWhiteboard = false;
            if (mPageList != null && mPageList.size() > 0) {
                pagePath = mPageList.get(currentPage).getPath();
                bWhiteboard = mPageList.get(currentPage).getPageType().equals(PageInfo.PAGE_TYPE.WHITEBOARD);
            }
            // From stop, every page's strokes and whiteboard caches are wiped before a new
            // recording begins. From pause, the recorder resumes on the current page and is told
            // whether this whiteboard equals the page saved by recorderPause.
            if (rec_status == Recorder.RECORDER_STOP) {
                clearAllPage();
                mRecorder.record(currentPage, mPageList.get(currentPage), null, pagePath, bWhiteboard);
                TouchView tv = getCurrentTouchView();
                tv.sendZoom();
            } else {
                boolean isTheSameWhiteboard = false;
                if (bWhiteboard) {
                    if (mPageList.get(currentPage).equals(mPageList.get(PageInfo.mCurrentPage))) {
                        isTheSameWhiteboard = true;
                    }
                }
                mRecorder.resume(currentPage, mPageList.get(currentPage), pagePath, bWhiteboard, isTheSameWhiteboard);
            }
            if (mRecorder.getRecorderStatus() == Recorder.RECORDER_RECORDING) {
            }
        }
    }

    /**
     * PageInfo.mCurrentPage is set only if pause really left the recorder in the paused state.
     * recorderRecord compares against it on resume.
     */
    private void recorderPause() {
        if (mRecorder != null) {
            int rec_status = mRecorder.getRecorderStatus();
            if (rec_status == Recorder.RECORDER_RECORDING) {
                mRecorder.pause();
                rec_status = mRecorder.getRecorderStatus();
                if (rec_status == Recorder.RECORDER_PAUSE) {
                    PageInfo.mCurrentPage = mSwitcher.getCurrentIndex();
                }
            }
        }
    }


    /**
     * Does nothing when already stopped. Otherwise it stops and posts EventRecordSuccess, whatever
     * the needSave flag was.
     */
    private void recorderStop(boolean bFinish, boolean needSave) {
        if (mRecorder != null) {
            int rec_status = mRecorder.getRecorderStatus();
            if (rec_status != Recorder.RECORDER_STOP) {
                mRecorder.stop(bFinish, needSave);
                rec_status = mRecorder.getRecorderStatus();
                EventBus.getDefault().post(new EventRecordSuccess());
            }
        }
    }

    /**
     * Creates the page list. The import branch runs only when mLoadFilePath and the intent extras
     * are set.
     */
    private void setupSwitcher() {
        mPageList = new ArrayList<PageInfo>();
        if (mLoadFilePath != null) {
            int pt = getIntent().getExtras().getInt(RecorderActivity.LOAD_PAGES_TYPE);
            String raw = getIntent().getExtras().getString(RecorderActivity.LOAD_FILE_RAW);
            insertImportedFileToCurrent(pt, raw);
        }
    }

    /**
     * Looks up the cached entry for a position, and on a miss builds one by decoding the page file
     * to mScreenWidth. If that decode fails though the file exists, and at least two entries are
     * cached, the first entry is evicted when it lies more than one page away, and the decode is
     * tried again.
     */
    private PageShowData getPdfPageDataByPosition(int position) {
        PageShowData data = null;
        for (int i = 0; i < mDatas.size(); i++) {
            data = mDatas.get(i);
            if (data.mPosition == position) {
                break;
            }
            // Resets data on each non-matching entry, so data is null if the loop ends without a
            // match.
            data = null;
        }
        PageInfo pageInfo = mPageList.get(position);
        if (data == null) {
            data = new PageShowData();
            data.mPosition = position;
            data.mPath = pageInfo.getPath();
            data.mType = pageInfo.getPageType();
            data.mBmp = Utils.loadBitmap(data.mPath, mScreenWidth, 0, 0);
            if (data.mBmp == null && data.mPath != null && new File(data.mPath).exists()) {
                if (mDatas != null && mDatas.size() > 1) {
                    PageShowData temp = mDatas.get(0);
                    if (temp != null && Math.abs(temp.mPosition - position) > 1) {
                        if (temp.mBmp != null && !temp.mBmp.isRecycled()) {
                            temp.mBmp.recycle();
                        }
                        mDatas.remove(temp);
                    }
                    data.mBmp = Utils.loadBitmap(data.mPath, mScreenWidth, 0, 0);
                }
            }
            if (data.mBmp != null) {
                BitmapFactory.Options options = Utils.loadBitmapOptions(data.mPath);
                if (options != null && options.outWidth > 0) {
                    // Ratio of decoded width to the file's real width. For example, a 4000 px wide
                    // image decoded at 2000 px gives 0.5. It stays 0 when the size can't be read.
                    data.mDecodeRatio = (float) data.mBmp.getWidth() / options.outWidth;
                }
            }
            mDatas.add(data);
        } else {
            // A cached entry whose bitmap was recycled is reloaded from the page's current path,
            // which cachePaintView may have changed.
            if (data.mBmp == null || data.mBmp.isRecycled()) {
                data.mPath = pageInfo.getPath();
                data.mBmp = Utils.loadBitmap(data.mPath, mScreenWidth, 0, 0);
                if (data.mBmp != null) {
                    BitmapFactory.Options options = Utils.loadBitmapOptions(data.mPath);
                    if (options != null && options.outWidth > 0) {
                        data.mDecodeRatio = (float) data.mBmp.getWidth() / options.outWidth;
                    }
                }
            }
        }
        // For example, requesting position 5 with entries for 2, 4, 5 and 6 removes 2 and keeps 4,
        // 5 and 6. The i-- keeps the loop from skipping the entry that moved into the removed
        // slot.
        if (mDatas.size() > MAX_DATA_SIZE) {
            for (int i = 0; i < mDatas.size(); i++) {
                PageShowData temp = mDatas.get(i);
                if (temp != null && Math.abs(temp.mPosition - position) > 1) {
                    if (temp.mBmp != null && !temp.mBmp.isRecycled()) {
                        temp.mBmp.recycle();
                    }
                    mDatas.remove(i);
                    i--;
                }
            }
        }
        return data;
    }

    /**
     * 画笔样式
     */
    private void setDrawMode(int mode) {
        // Stored for views built later, since MyAssistant reads mDrawMode, and applied at once to
        // the view on screen.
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
     * 画笔粗细
     */
    private void setDrawWidth(int width) {
        // Applies only to the view on screen. Views built later take mPenWidth and mPenColor in
        // MyAssistant.getView.
        TouchView tv = getCurrentTouchView();
        if (tv != null) {
            tv.setLineWidth(width);
        }
    }

    /**
     * 画笔颜色
     */
    private void setDrawColor(int color) {
        TouchView tv = getCurrentTouchView();
        if (tv != null) {
            tv.setLineColor(color);
        }
    }

    /**
     * Returns the first child of the switcher's current RelativeLayout. Any exception, or a child
     * that is not a TouchView, gives null.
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

    /**
     * Confirming resumes recording through recorderRecord. Cancelling leaves it paused.
     */
    private void showPauseAlertDialog() {
        new AlertDialog.Builder(this).setMessage("录制已暂停，是否继续录制？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        recorderRecord();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Turns on drawing caching with a transparent background for a moment and copies the cache
     * into a new ARGB_8888 bitmap, which outlives destroyDrawingCache. The view's caching flag and
     * background colour are then put back. Running out of memory gives null.
     */
    private Bitmap getViewCacheBitmap(View v) {
        Bitmap cache_bmp = null;
        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
        int color = v.getDrawingCacheBackgroundColor();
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
                RectF dst = new RectF(0.0f, 0.0f, viewBitmap.getWidth(), viewBitmap.getHeight());
                canvas.drawBitmap(viewBitmap, null, dst, null);
            }
        }
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return cache_bmp;
    }

    /**
     * One cached page. mPosition is its index in mPageList, and mDecodeRatio is 0 until it is
     * known.
     */
    private class PageShowData {
        int mPosition;
        String mPath = null;
        Bitmap mBmp = null;
        float mDecodeRatio = 0.0f;
        PageInfo.PAGE_TYPE mType = PageInfo.PAGE_TYPE.PDF_IMAGE;
    }

    /**
     * Adapter that feeds mPageList to the switcher.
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

        /**
         * Reuses convertView when given one. Before filling it, the strokes of the view now on
         * screen are saved into WBPathBuffer under that view's page index. The new view gets the
         * current tool, colour and width, its page image or board size, and then its own saved
         * strokes back.
         */
        @Override
        public View getView(int position, View convertView) {
            final PageInfo info = mPageList.get(position);
            TouchView tv = (TouchView) convertView;
            if (tv == null) {
                tv = new TouchView(RecorderActivity.this);
            }

            TouchView current = getCurrentTouchView();
            if (current != null) {
                WBPathBuffer.instance().recordWBPath(current.getPageIndex(),
                        mPageList.get(current.getPageIndex()), current);
            }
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

            // A whiteboard with no saved image gets an empty area of the board's size. Other pages
            // always get their decoded bitmap and ratio.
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
            WBPathBuffer.instance().restorePath(position, info, tv);
            return tv;
        }

    }

    /**
     * Intent extra keys. setupSwitcher reads LOAD_PAGES_TYPE and LOAD_FILE_RAW.
     */
    public static final String LOAD_FILE_PAGES = "load_file_pages";
    public static final String LOAD_PAGES_TYPE = "load_pages_type";
    public static final String LOAD_FILE_NAME = "load_file_name";
    public static final String LOAD_FILE_RAW = "load_file_raw";
    /**
     * The pending screenshot. onDestroy and every new schedule cancel it.
     */
    private Timer screenshotTimer;
    private TimerTask screenshotTask;

    /**
     * 延时截屏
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
                    // Runs on the Timer thread. takeScreenshot moves the view work onto the UI
                    // thread.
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
     * Captures the whole window, cuts off the status bar and the title bar, and scales the result
     * to 1024 px wide, keeping the aspect ratio, before encoding it as JPEG.
     */
    private void takeScreenshot() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = getWindow().getDecorView();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                Bitmap image = view.getDrawingCache();
                if (image == null) {
                    Log.e("------->", "Screenshot1 image Bitmap is NULL");
                } else {
                    Rect frame = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                    int statusBarHeight = frame.top;
                    Log.i("TAG", "" + statusBarHeight);
                    int width = getWindowManager().getDefaultDisplay().getWidth();
                    int height = getWindowManager().getDefaultDisplay().getHeight();
                    int imageWidth = width;
                    int toolHeight = getResources().getDimensionPixelOffset(R.dimen.recorder_title_bar_height);
                    int imageHeight = height - statusBarHeight - toolHeight;
                    Bitmap croppedImage = Bitmap.createBitmap(image, 0, statusBarHeight + toolHeight,
                            imageWidth, imageHeight);
                    // zoom down to 1024
                    float scale = (float) (1024.0 / imageWidth);
                    // For example, a 1920 by 1200 window with a 50 px status bar and a 100 px
                    // title bar crops to 1920 by 1050. The scale is 1024/1920, so the thumbnail is
                    // 1024 by 560.
                    int thumbHeight = Math.round(imageHeight * scale);
                    Bitmap thumbImage = ThumbnailUtils.extractThumbnail(croppedImage,
                            1024, thumbHeight);
                    view.destroyDrawingCache();
                    view.setDrawingCacheEnabled(false);

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    thumbImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte contentBytes[] = byteArrayOutputStream.toByteArray();
                    Log.d("TAG", "" + contentBytes.length);
                }
            }
        });
    }

    /**
     * Writes b as PNG to the relative path "sdcard/xx.png". IO errors are printed, not thrown.
     */
    private void savePic(Bitmap b) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream("sdcard/xx.png");
            if (null != fos) {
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

    /**
     * Sets, on the dialog window's attribute object, left and vertically centred gravity with no
     * offset, and the dim-behind flag with a dim amount of 0.
     */
    public void setDialogPosition(Dialog dialog) {
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        lp.x = 0;
        lp.y = 0;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.0f;
    }

    /**
     * Maps a Utils folder type code to a page type. Unknown codes become IMAGE.
     */
    public static PageInfo.PAGE_TYPE getPageType(int pt) {
        PageInfo.PAGE_TYPE type = null;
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
        }
        return type;
    }

    public Handler getmHandler() {
        return mHandler;
    }

    /**
     * Set in onCreate to the drawing area below the title bar: the display height minus the status
     * bar and the bar height.
     */
    public static float screenHeight;
    public static float screenWidth;

    /**
     * Holds the activity through a WeakReference, so messages still queued in the handler don't
     * keep a destroyed activity in memory.
     */
    public static class MyHandler extends Handler {
        WeakReference<RecorderActivity> reference;//弱引用

        public MyHandler(RecorderActivity activity) {
            reference = new WeakReference<RecorderActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RecorderActivity activity = reference.get();
            int what = msg.what;
        }
    }
}
