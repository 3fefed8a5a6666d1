/*
 * Replays a recorded lesson by playing its audio tracks one after another while redrawing the page
 * turns, zooms, pen strokes, laser points and clears that were captured with them. Player holds
 * the playback state. playTrack starts a MediaPlayer for one track and starts a 40 ms Timer. On
 * each tick the timer compares the audio position with the start times of the records and posts
 * each record that is due to mHandler, where actionRecordItemByIndex applies it to the current
 * TouchView of the SlideSwitcher. Track completion chains to the next track, and after the last
 * one the completion listener runs and the time display is set to full.
 */
package com.jallato.iemaker2.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.utils.Utils;
import com.jallato.iemaker2.views.SlideSwitcher;
import com.jallato.iemaker2.views.TouchView;
import com.jallato.iemaker2.views.WBPathBuffer;
import com.jallato.iemaker2.views.WBPathInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All playback, record and drawing state lives in this one instance, and both the timer thread and
 * the handler's thread read and write it.
 */
public class Player {
    /**
     * Called once, after the last track in the list has finished.
     */
    public interface OnPlaybackCompletionListener {
        void onCompletion(Player player, String folderPath);
    }

    private Context mContext = null;
    private ProgressBar mPgrBar = null;
    private OnPlaybackCompletionListener mOnCompletionListener = null;
    /**
     * Supplied by the caller; the records due for playback and the zoom runnables are posted here,
     * so the views are touched on this handler's thread.
     */
    private Handler mHandler = null;
    private SlideSwitcher mSwitcher = null;

    private String mRecordFolderPath = null;
    /**
     * Audio tracks, played in list order; playTrack overwrites each mDuration with the duration
     * that MediaPlayer measures.
     */
    private ArrayList<RecorderUtils.RecordTrackItem> mRecordTracks = null;
    /**
     * Recorded actions in playback order; each is tied to a track by mTrackName and to a time
     * offset within that track by mStartTime.
     */
    private ArrayList<RecorderUtils.RecordItem> mRecords = null;
    private int mPages = 0;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mCurrentTrackId = 0;
    private String mCurrentTrackName = null;
    private boolean mIsTrackPlaying = false;

    /**
     * Index of the last record already dispatched; -1 means none yet, so the first record checked
     * is index 0.
     */
    private int mCurrentRecordIndex = -1;

    /**
     * Name of the image that the next getView call should load; getView sets it back to null once
     * it has been used.
     */
    private String mNewPageName = null;
    private int mPageWidth = 0;
    private int mPageHeight = 0;
    /**
     * Scale taken from the last page or whiteboard record and stamped on every path that
     * drawPaintView builds.
     */
    private float mPageScale = 1f;
    
    private MediaPlayer player = null;
    
    /**
     * Pen state set by a startpen record and put back to width 2 and index -1 by endpen.
     */
    private float mPenWidth = 2;
    private int mPenColor = 0;
    private int mPathIndex = -1;
    private Timer mPlayingTimer = null;

    private ImageView mPlayerBtn = null;
    private ImageView mPlayerBtnBig = null;
    
    private TextView mPlayerTime = null;
    
    /**
     * True after a whiteboard record, false after a pdfpage record; it picks the white or
     * transparent background and whether a clear also drops the image.
     */
    private boolean mIsWhiteboard = false; 
    
    /**
     * Scale of the most recent handscale record; a zoom runnable reads it when it runs, so a later
     * zoom replaces an earlier one that has not run yet.
     */
    private float mLastScale = 1f;
    

    public static final int STATUS_STOP = 0;
    public static final int STATUS_PLAY = 1;
    public static final int STATUS_PAUSE = 2;

    /**
     * Nothing plays until play is called; firstView only shows the first page.
     */
    public Player(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }
    
    public void setOnPlaybackCompletionListener(OnPlaybackCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Starts playback from the first track. The path buffer is cleared, any previous sync timer
     * is cancelled and the time text starts over before the new run starts.
     */
    public void play(SlideSwitcher switcher, String folderPath, ArrayList<RecorderUtils.RecordTrackItem> recordTracks, ArrayList<RecorderUtils.RecordItem> records, int screenW, int screenH) {
        WBPathBuffer.instance().clear();

        if (mPlayingTimer != null) {
            mPlayingTimer.cancel();
        }

    	// setResources must run before setupSwitcher and playTrack, because both build file paths
    	// from mRecordFolderPath.
    	setResources(switcher, folderPath, recordTracks, records);
    	
		setupSwitcher();
		
		// Resetting to -1 makes the sync timer start again from the first record; resetting
		// lastTime lets the time text update within the first second.
		mCurrentRecordIndex = -1;
		lastTime = 0;
		playTrack(0);
    }
    
    /**
     * Sum of all track durations in ms, set by setPlayerMax, which only runs when a progress bar
     * is attached.
     */
    private long totalTime = 0;
    /**
     * Progress value at the last time-text update, used to limit updates to about one per second.
     */
    private long lastTime = 0;
    
    /**
     * Shows the page of the first record without starting audio or the sync timer. Only pdfpage
     * and whiteboard records are handled, and a malformed record is logged and ignored.
     */
    public void firstView(SlideSwitcher switcher, String folderPath, ArrayList<RecorderUtils.RecordTrackItem> recordTracks, ArrayList<RecorderUtils.RecordItem> records, int screenW, int screenH){
    	// Negative sizes become 0 so that the fallback chain in getView can move past them.
    	mScreenWidth = screenW <= 0 ? 0 : screenW;
		mScreenHeight = screenH <= 0 ? 0 : screenH;
    	
		setResources(switcher, folderPath, recordTracks, records);
    	
		setupSwitcher();
		if(mRecords != null && mRecords.size() > 0){
            RecorderUtils.RecordItem item = mRecords.get(0);
            JSONObject json = null;
            try {
                json = new JSONObject(item.mJSONString);
                String sortid = json.getString("sortid");
    			
                // A pdfpage sets the page state directly and installs a fresh assistant, so no
                // strokes are saved into or recorded in WBPathBuffer here.
                if(sortid.equals("pdfpage")){
                    String pagename = json.getString("pagename");
                    int width = 0;
                    int height = 0;
                    if(!json.isNull("screen_width")){
                    	width = Integer.valueOf(json.getString("screen_width"));
                    }
                    if(!json.isNull("screen_height")){
                    	height = Integer.valueOf(json.getString("screen_height"));
                    }
                    mPageScale = (float) json.optDouble("scale", 1.0);
                    mIsWhiteboard = false;
                    mNewPageName = pagename;
                    mPageWidth = width;
                    mPageHeight = height;
                    MyAssistant assistant = new MyAssistant(); 
        			mSwitcher.setAssistant(assistant);
                }else if(sortid.equals("whiteboard")){
                	String pagename = null;
                	int width = 0;
                	int height = 0;
                	long pageid = json.optLong("pageid");
                	if(!json.isNull("pagename")){
                		pagename = json.getString("pagename");
                	}
                	if(!json.isNull("screen_width")){
                    	width = Integer.valueOf(json.getString("screen_width"));
                    }
                	if(!json.isNull("screen_height")){
                    	height = Integer.valueOf(json.getString("screen_height"));
                    }
    				// Unlike screen_width and screen_height, direction is read without a null
    				// check, so a record without it throws and is caught below.
    				int direction = Integer.valueOf(json.getString("direction"));
                	mPageScale = (float) json.optDouble("scale", 1.0);

    				handlerRecordWhiteboard(pagename, direction, width, height, pageid);
                    mNewPageName = pagename;
                    mIsWhiteboard = true;
                    mPageWidth = width;
                    mPageHeight = height;
                    MyAssistant assistant = new MyAssistant(); 
        			mSwitcher.setAssistant(assistant);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
    }

    /**
     * Acts only while a track is marked as playing, so calling it after the final completion does
     * nothing.
     */
    public void stop() {
        if (mIsTrackPlaying) {
            player.stop();
            stopPlayingSyncTimer();
            mIsTrackPlaying = false;
            if(mPlayerBtn != null){
    			mPlayerBtn.setImageResource(android.R.drawable.ic_media_play);
    		}
    		if(mPlayerBtnBig != null){
    			mPlayerBtnBig.setVisibility(View.VISIBLE);
    		}
        }
    }
    
    /**
     * Needs a player already created by playTrack. The sync timer is cancelled, so no records are
     * dispatched while paused.
     */
    public void pause() {
        if (player.isPlaying()) {
            player.pause();
            stopPlayingSyncTimer();
            if(mPlayerBtn != null){
        		mPlayerBtn.setImageResource(android.R.drawable.ic_media_play);
        	}
            if(mPlayerBtnBig != null){
        		mPlayerBtnBig.setVisibility(View.VISIBLE);
        	}
        }
    }
    
    /**
     * Restarts the sync timer for the current track; mCurrentRecordIndex is kept, so dispatching
     * carries on from the last record applied.
     */
    public void resume() {
        if (!player.isPlaying()) {
            player.start();
            if (mRecordTracks != null && mRecordTracks.size() > 0) {
                startPlayingSyncTimer(mCurrentTrackName);
            }
            if(mPlayerBtn != null){
        		mPlayerBtn.setImageResource(android.R.drawable.ic_media_pause);
        	}
            if(mPlayerBtnBig != null){
        		mPlayerBtnBig.setVisibility(View.GONE);
        	}
        }
    }
    
    public void setPlayButton(ImageView btn) {
        this.mPlayerBtn = btn;
    }
    
    public void setBigPlayButton(ImageView btn) {
        this.mPlayerBtnBig = btn;
    }
    
    
    public void setPlayTime(TextView time) {
        this.mPlayerTime = time;
    }
    
    /**
     * A track that is marked as playing but whose MediaPlayer is not running counts as paused; any
     * other state counts as stopped.
     */
    public int getPlayerStatus(){
    	if (mIsTrackPlaying) {
    		if(player.isPlaying()){
    			return STATUS_PLAY;
    		}
    		return STATUS_PAUSE;
    	}
    	return STATUS_STOP;
    }
    
    /**
     * folderPath must be non-null, because endsWith is called on it.
     */
    private void setResources(SlideSwitcher switcher, String folderPath, ArrayList<RecorderUtils.RecordTrackItem> recordTracks, ArrayList<RecorderUtils.RecordItem> records) {
    	mRecordFolderPath = folderPath;
    	mSwitcher = switcher;
        mRecordTracks = recordTracks;
        mRecords = records;
        // A trailing separator is ensured so that track and page file names can be appended
        // directly.
        if (!mRecordFolderPath.endsWith(File.separator)) {
            mRecordFolderPath += File.separator;
        }
    }

    /**
     * Missing track files, and track files that cannot be prepared, are skipped by recursing to the
     * next id. In that case this call returns false even if a later track starts.
     */
    private boolean playTrack(int id) {
        if (mRecordTracks.size() <= 0) {
            return false;
        }
        if (id >= mRecordTracks.size() || id < 0) {
            return false;
        }

        // The id is stored before the existence check, so a skipped track still moves the id
        // forward for the recursive call.
        mCurrentTrackId = id;
        // Only one MediaPlayer is kept at a time; the previous one is released before a new one is
        // built.
        if (player != null) {
            player.release();
            player = null;
        }

        // A track's mTitle is its file name inside the record folder.
        mCurrentTrackName = mRecordTracks.get(mCurrentTrackId).mTitle;
        String url = mRecordFolderPath + mCurrentTrackName;
        if (!new File(url).exists()) {
            playTrack(mCurrentTrackId + 1);
            return false;
        }

        Uri myUri = Uri.parse(url);
        player = new MediaPlayer();
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        boolean prepared = false;
        try {
        	player.setDataSource(mContext, myUri);
    		player.prepare();
    		prepared = true;
    		// When the measured duration differs from the stored one, the stored value is replaced
    		// and the progress maximum is summed again, so the bar covers the real audio length.
    		int duration = player.getDuration();
    		if (mRecordTracks.get(mCurrentTrackId).mDuration != duration){
        		mRecordTracks.get(mCurrentTrackId).mDuration = duration;
        		setPlayerMax();
        	}
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when any of the caught exceptions was thrown; the half-built player is released
        // before the next track is tried.
        if (!prepared) {
            player.release();
            player = null;
            playTrack(mCurrentTrackId + 1);
            return false;
        }
        player.start();
    	
        // Each track gets its own timer bound to its name, so it only dispatches records of that
        // track.
        if (mRecordTracks != null && mRecordTracks.size() > 0) {
            startPlayingSyncTimer(mCurrentTrackName);
        }

        mIsTrackPlaying = true;
        if(mPlayerBtn != null){
    		mPlayerBtn.setImageResource(android.R.drawable.ic_media_pause);
    	}
        if(mPlayerBtnBig != null){
    		mPlayerBtnBig.setVisibility(View.GONE);
    	}

        // Chaining happens here: the next track starts from this callback, and only after the last
        // index does playbackCompletion run.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mIsTrackPlaying = false;
                stopPlayingSyncTimer();
                // The finished player is reset before playTrack releases it and builds the next
                // one.
                player.reset();

                // An intent with a fixed action is broadcast after each track, not only after the
                // last one.
                Intent intent = new Intent("cn.com.example.completion");//创建Intent对象
                mContext.sendBroadcast(intent);//将intent广播出去

                // For example, with three tracks, ids 0 and 1 start the next track, and id 2 ends
                // playback.
                if (mCurrentTrackId < mRecordTracks.size() - 1) {
                    mCurrentTrackId = mCurrentTrackId + 1;
                    playTrack(mCurrentTrackId);
                } else {
                    playbackCompletion();
                }

                
            }
        });
        
        // Rebuilds a MediaPlayer on the same track and, once it is prepared, starts it from the
        // beginning. Returning false lets MediaPlayer also invoke the completion listener of the
        // failed player.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				if(Player.this.player != null){
        			Player.this.player.release();
                	Player.this.player = null;
        		}
        		Uri myUri = Uri.parse(mRecordFolderPath + mRecordTracks.get(mCurrentTrackId).mTitle);
        		Player.this.player = new MediaPlayer();
        		Player.this.player.reset();
        		Player.this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        		try {
        			Player.this.player.setDataSource(mContext, myUri);
					Player.this.player.prepare();
					Player.this.player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mIsTrackPlaying = true;
				return false;
			}
		});

        return true;
    }

    /**
     * Runs after the last track. It sets the bar and the time text to the total, and shows it as
     * total/total.
     */
    private void playbackCompletion() {
        mIsTrackPlaying = false;

        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this, mRecordFolderPath);
        }
        if(mPgrBar != null){
        	// totalTime stays 0 unless setPlayerMax has run, which needs a progress bar.
        	mPgrBar.setProgress((int) totalTime);
		}
		if(mPlayerTime != null){
			String time = null;
	    	// 60 * 60 * 1000 ms is one hour; recordings of that length or longer use
	    	// Utils.getDateFormat, shorter ones use getDateFormat2.
	    	if(totalTime >= 60 * 60 * 1000){
				time = Utils.getDateFormat(totalTime)+"/"+Utils.getDateFormat(totalTime);
			}else{
				time =  Utils.getDateFormat2(totalTime)+"/"+Utils.getDateFormat2(totalTime);
			}
			mTimeTextHandler.sendMessage(mTimeTextHandler.obtainMessage(1, time));
		}
    }

    /**
     * Built with no Looper argument, so it is bound to the thread that constructs Player; the
     * timer thread sends text here instead of setting the TextView itself.
     */
    Handler mTimeTextHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				mPlayerTime.setText((String) msg.obj);
			}
		}
	};
    
    /**
     * Counts the image files in the record folder into mPages. If the folder is missing or cannot
     * be listed, the previous count is kept.
     */
    private void setupSwitcher() {
        File file = new File(mRecordFolderPath);
        File[] pages = null;
        if (file.exists()) {
            pages = file.listFiles(new StorageUtil.ImageFilter());
        }
        if (pages != null) {
            mPages = pages.length;
        }
        
    }

    /**
     * Supplies the page view to the SlideSwitcher; the image comes from the shared fields that the
     * page handlers set just before a switch.
     */
    private class MyAssistant extends SlideSwitcher.BaseAssistant {
    	@Override
    	public int getCount() {
    		// -1 and a null item mean no fixed page list; every view is built from the current
    		// shared state.
    		return -1;
    	}

    	@Override
    	public Object getItem(int position) {
    		return null;
    	}

    	/**
    	 * A recycled TouchView is reused when one is passed in, and a new one is made otherwise.
    	 */
    	@Override
    	public View getView(int position, View convertView) {
    		TouchView tv = (TouchView) convertView;
	    	if (tv == null) {
	            tv = new TouchView(mContext);
	    	}

	    	Bitmap oldBmp = tv.getImageBitmap();
	    	Bitmap bmp = null;
	    	float ratio = 1.0f;
	    	// The bitmap is loaded to fit the screen width. The ratio compares the loaded width
	    	// with the file's full width; for example, a 2000 px image loaded at 1000 px gives
	    	// 0.5.
	    	if (mNewPageName != null) {
	        	String path = mRecordFolderPath +mNewPageName;
	        	bmp = Utils.loadBitmap(path, mScreenWidth, 0, 0);
	        	if (bmp != null) {
	        		BitmapFactory.Options options = Utils.loadBitmapOptions(path);
	            	if (options != null && options.outWidth > 0) {
	            		ratio = (float)bmp.getWidth() / (float)options.outWidth;
	            	}
	        	}
	        	// Cleared so that a later getView call without a new page record does not load the
	        	// same image again.
	        	mNewPageName = null;
	    	}

	    	if (mIsWhiteboard) {
	    		tv.setBackgroundColor(Color.WHITE);
	    	} else {
	    		tv.setBackgroundColor(Color.TRANSPARENT);
	    	}
	    	tv.setImageBitmap(bmp, ratio);
	    	if (bmp != null) {
	    		tv.setImageBitmap(bmp, ratio);
	    	} else if (mIsWhiteboard){
	    		// The whiteboard size falls back in order: recorded page size, then switcher size,
	    		// then screen size, and each is used only if it is positive.
	    		int w = mPageWidth;
	    		int h = mPageHeight;
	    		if (w <= 0) {
	    			w = mSwitcher.getWidth();
	    		}
	    		if (w <= 0) {
	    			w = mScreenWidth;
	    		}
	    		if (h <= 0) {
	    			h = mSwitcher.getHeight();
	    		}
	    		if (h <= 0) {
	    			h = mScreenHeight;
	    		}

	            tv.setImageBitmapWidthAndHeight(w, h);
	    	}

	    	// The earlier bitmap is recycled only after the view has a new one, so the view never
	    	// draws a recycled bitmap.
	    	if (oldBmp != null && !oldBmp.isRecycled()) {
	    		oldBmp.recycle();
	    	}

    		return tv;
    	}
    }

    /**
     * Applies one record on mHandler's thread. It uses mLastJson, the record applied before it, to
     * decide how pen points are drawn, and any JSONException is logged and leaves mLastJson
     * unchanged.
     */
    private void actionRecordItemByIndex(int index) {
        // An index past the end is ignored and does nothing.
        if (mRecords == null || index >= mRecords.size()) {
            return;
        }

        RecorderUtils.RecordItem item = mRecords.get(index);
        JSONObject json = null;
		try {
			json = new JSONObject(item.mJSONString);
			String sortid = json.getString("sortid");
			
			if(sortid.equals("pdfpage")){
				String pagename = json.getString("pagename");
				int width = 0;
                int height = 0;
				// pdfpage records here read direction without a null check, while firstView does
				// not read it at all.
				int direction = Integer.valueOf(json.getString("direction"));
				long pageid = json.optLong("pageid");
				if(!json.isNull("screen_width")){
                	width = Integer.valueOf(json.getString("screen_width"));
                }
                if(!json.isNull("screen_height")){
                	height = Integer.valueOf(json.getString("screen_height"));
                }
                
                mPageScale = (float) json.optDouble("scale", 1.0);
    			handlerRecordPdfPage(pagename, direction, width, height, pageid);
            }else if(sortid.equals("whiteboard")){
            	String pagename = null;
            	int width = 0;
            	int height = 0;
            	long pageid = json.optLong("pageid");
            	if(!json.isNull("pagename")){
            		pagename = json.getString("pagename");
            	}
            	if(!json.isNull("screen_width")){
                	width = Integer.valueOf(json.getString("screen_width"));
                }
            	if(!json.isNull("screen_height")){
                	height = Integer.valueOf(json.getString("screen_height"));
                }
				int direction = Integer.valueOf(json.getString("direction"));
                mPageScale = (float) json.optDouble("scale", 1.0);

				handlerRecordWhiteboard(pagename, direction, width, height, pageid);
            } else if(sortid.equals("handscale")){
    			// The zoom centre is the first point of scalepoint, given in relative coordinates.
    			float scale = Float.valueOf(json.getString("handscale"));
    			JSONArray location =json.getJSONArray("scalepoint");
    			float x = Float.valueOf(location.getJSONObject(0).getString("relativex"));//得到当前坐标
    			float y = Float.valueOf(location.getJSONObject(0).getString("relativey")); 
    			zoomPage(scale, x, y);
    		} else if(sortid.equals("startpen")){
    			// Sets the pen that the following freepen points use until endpen resets it.
    			mPathIndex = Integer.valueOf(json.getString("penindex"));
    			mPenWidth = Float.valueOf(json.getString("penwidth"));

				// The stored colour packs RGB in bits 8 to 31 and alpha in the low byte; it is
				// rearranged to ARGB. For example, 0xFF0000FF gives rgb 0xFF0000 and alpha 0xFF,
				// which makes 0xFFFF0000.
				long lcolor = Long.valueOf(json.getString("pencolor"));
    			int rgb = (int) ((lcolor >> 8) & 0xffffff);
				mPenColor = (int) (lcolor & 0xff);
				mPenColor = (mPenColor<<24) | rgb;
    		}else if(sortid.equals("endpen")){
				JSONArray location = null;
    			// A closing point is drawn only when the record before it was a freepen, and it
    			// reuses that record's last point with action 1.
    			if(mLastJson.getString("sortid").equals("freepen")){
    				location = mLastJson.getJSONArray("freepen");
    				int action = 1;
    				float x = Float.valueOf(location.getJSONObject(0).getString("relativex"));//得到当前坐标
			    	float y = Float.valueOf(location.getJSONObject(0).getString("relativey")); 
			    	// A pen that is exactly opaque white is drawn in mode 4; otherwise mode 1 is
			    	// used when the record has mode 1, and mode 2 in every other case.
			    	if(mPenColor == Color.WHITE){
			    		drawPaintView(4, action, x, y, mPenColor, (int) mPenWidth, mPathIndex);
			    	}else if(json.has("mode") && json.getInt("mode") == 1){
			    		drawPaintView(1, action, x, y, mPenColor, (int) mPenWidth, mPathIndex);
			    	}else{
			    		drawPaintView(2, action, x, y, mPenColor, (int) mPenWidth, mPathIndex);
			    	}
    			}
    			// Width 2 and index -1 are put back after each stroke.
    			mPenWidth = 2;
    			mPathIndex = -1;
    		}else if(sortid.equals("freepen")){
    			// Points are skipped while the pen width is 0 or less.
    			if(mPenWidth > 0){
    				int action = 2;
    				JSONArray location = json.getJSONArray("freepen");
    				float x = Float.valueOf(location.getJSONObject(0).getString("relativex"));//得到当前坐标
			    	float y = Float.valueOf(location.getJSONObject(0).getString("relativey")); 
			    	// The first point right after startpen is sent with action 0; later points in
			    	// the stroke use action 2.
			    	if(mLastJson.getString("sortid").equals("startpen")){
			    		action = 0;
			    	}
			    	if(mPenColor == Color.WHITE){
			    		drawPaintView(4, action, x, y, mPenColor, (int) mPenWidth, mPathIndex);
			    	}else if(json.has("mode") && json.getInt("mode") == 1){
			    		drawPaintView(1, action, x, y, mPenColor, (int) mPenWidth, mPathIndex);
			    	}else{
			    		drawPaintView(2, action, x, y, mPenColor, (int) mPenWidth, mPathIndex);
			    	}
    			}
    		}else if(sortid.equals("penshow")){
    			// Shows or hides one stored path; any value other than "yes" hides it.
    			int pathIndex = Integer.valueOf(json.getString("penindex"));
    			String isShow = json.getString("penshow");
    			TouchView tv = getCurrentTouchView();
    			tv.setPathShow("0", pathIndex, isShow.equals("yes"));
    		}else if(sortid.equals("laser")){
    			handlerLaser(json);		
    		}else if (sortid.equals("penclear")) {
    			clearView();
    		}
    		// Kept so that the next record can tell whether a stroke has just started or ended.
    		mLastJson = json;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Record applied most recently, read by the endpen and freepen branches.
     */
    private JSONObject mLastJson;
    
    /**
     * Order matters: the current page's strokes are saved to WBPathBuffer before the switch, and
     * recording starts on the new current view after it. The fields are set first because the
     * assistant's getView reads them during the switch.
     */
    private void handlerRecordPdfPage(String pageName, int direction, int pageWidth, int pageHeight, long pageid) {
    	mIsWhiteboard = false;
    	mNewPageName = pageName;
        mPageWidth = pageWidth;
        mPageHeight = pageHeight;

        // The view saved here is the one that is current before the switch.
        WBPathBuffer.instance().saveRecordPath(getCurrentTouchView());

        // PAGE_BEGIN rebuilds the switcher with a fresh assistant, PAGE_TURNTO_NEXT moves forward,
        // and any other value moves back.
        if (direction == RecorderUtils.PAGE_BEGIN) {
	        MyAssistant assistant = new MyAssistant(); 
			mSwitcher.setAssistant(assistant);
    	} else if (direction == RecorderUtils.PAGE_TURNTO_NEXT) {
    		mSwitcher.switchToNext(null);
    	} else {
	        mSwitcher.switchToPrevious(null);
    	}
        // pageid is narrowed from long to int for the buffer.
        WBPathBuffer.instance().record(pageName, getCurrentTouchView(), (int)pageid);
    }

    /**
     * Same sequence as handlerRecordPdfPage, but it marks the page as a whiteboard, which gives a
     * white background and lets penclear drop its image.
     */
    private void handlerRecordWhiteboard(String pageName, int direction, int pageWidth, int pageHeight, long pageid) {
    	mNewPageName = pageName;
    	mIsWhiteboard = true;
        mPageWidth = pageWidth;
        mPageHeight = pageHeight;

        WBPathBuffer.instance().saveRecordPath(getCurrentTouchView());

        if (direction == RecorderUtils.PAGE_BEGIN) {
	        MyAssistant assistant = new MyAssistant(); 
			mSwitcher.setAssistant(assistant);
    	} else if (direction == RecorderUtils.PAGE_TURNTO_NEXT) {
    		mSwitcher.switchToNext(null);
    	} else {
	        mSwitcher.switchToPrevious(null);
    	}

        WBPathBuffer.instance().record(pageName, getCurrentTouchView(), (int)pageid);
    }
    /**
     * The TouchView is captured now, but the zoom is applied later on mHandler's thread.
     */
    private void zoomPage(final float scale, final float x , final float y){
    	final TouchView tv = getCurrentTouchView();
    	if(mLastScale != scale){
    		mLastScale = scale;
    	}
    	// mContext must be an Activity, because of the cast. Nothing is done once that Activity is
    	// finishing.
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(!((Activity) mContext).isFinishing()){
					// Retries every 10 ms until the view has finished inflating, so a zoom that
					// arrives just after a page switch is not lost.
					if(!tv.isFinishInflate()){
						mHandler.postDelayed(this, 10);
					}else{	
			    		 tv.zoomTo(mLastScale);	 
			    		 initScale(tv, x, y);
					}
				}
			}
    	});
    }
    
    private void initScale(TouchView tv, float x, float y){
  	  	
 	    RectF rt = tv.getCurrentBitmapRect();
 	    
 	    float rscX;  //缩放中心坐标
 	    float rscY;
 	    
 	    //计算缩放中心坐标
 	    float origin_disp_ratio = tv.getBitmapOriginScale();
 	  	rscX = tv.getWidth()/2 - x * origin_disp_ratio;
 	  	rscY = tv.getHeight()/2 - y * origin_disp_ratio;
 	  	float deltaX = rscX - rt.left;
 	  	float deltaY = rscY - rt.top;
  }
   
    /**
     * Converts one recorded point into a WBPathInfo and passes it to the current TouchView, if
     * there is one.
     */
    private void drawPaintView(int mode, int action, float x, float y, int color, int width, int pathIndex){
    	WBPathInfo path = new WBPathInfo();
    	path.mode = (byte) mode;
    	// Coordinates are cast to short and width to byte, so fractions are dropped.
    	path.x = (short) x;
    	path.y = (short) y;
    	// The ip "0" matches the id that penshow uses, so replayed paths are stored under the same
    	// id that is later shown or hidden.
    	path.scale = mPageScale;
    	path.mScreenWidth = 0;
    	path.mScreenHeight = 0;
    	path.color = color;
    	path.ip = "0";
    	path.action = (byte) action;
    	path.width = (byte) width;
    	TouchView tv = getCurrentTouchView();
    	if(tv != null){
    		tv.userTouchEvent(path, pathIndex);
    	}
    }

    /**
     * Sends a mode 8 path with index -1 to the view.
     */
    private void clearView() {
        WBPathInfo path = new WBPathInfo();
        path.mode = 8;
        path.ip = "0";
    	TouchView tv = getCurrentTouchView();
    	if (tv != null) {
    		tv.userTouchEvent(path, -1);

    		// On a whiteboard the background image is also removed, and its bitmap is recycled
    		// after it is detached.
    		if (mIsWhiteboard) {
	        	Bitmap oldBmp = tv.getImageBitmap();
	        	tv.setImageBitmap(null, 1.0f);
	        	if (oldBmp != null && !oldBmp.isRecycled()) {
	        		oldBmp.recycle();
	        	}
    		}
    	}
    }
    
    /**
     * Mode 5 with colour 0 and width 0; show "yes" sends action 0, and anything else sends action
     * 1.
     */
    private void handlerLaser(JSONObject json){
    	try {
    		JSONArray location =json.getJSONArray("laser");
			float x = Float.valueOf(location.getJSONObject(0).getString("relativex"));//得到当前坐标
	    	float y = Float.valueOf(location.getJSONObject(0).getString("relativey")); 
	    	if(json.getString("show").equals("yes")){
	    		drawPaintView(5, 0, x, y, 0, 0, -1);
	    	}else{
	    		drawPaintView(5, 1, x, y, 0, 0, -1);	
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * The switcher's current view must be a RelativeLayout. Its first child is returned only if
     * that child is a TouchView, and null is returned otherwise.
     */
    private TouchView getCurrentTouchView() {
    	RelativeLayout rl = (RelativeLayout) mSwitcher.getCurrentView();
    	View v = rl.getChildAt(0);
    	if (v != null && v instanceof TouchView) {
    		return (TouchView) v;
    	} 

        return null;
    }
    
    /**
     * Returns the next record index if it is due, mCurrentRecordIndex if it is not due yet, or -1
     * if nothing more can be dispatched on this track. It also updates the progress display as a
     * side effect.
     */
    private int getRecordIndex(String trackName) {
        int index = mCurrentRecordIndex + 1;
        // While paused or stopped, no records are due and the progress is not moved.
        if (player == null || !player.isPlaying()) {
            return -1;
        }
        int currentTime = player.getCurrentPosition();
        int duration = player.getDuration();
        // The position is not written to the progress bar once it has reached the duration.
        if(currentTime<duration){
        	setPlayerCurrentPosition(currentTime);
        }
        // Also -1 when the record list is exhausted.
        if (mRecords == null || index >= mRecords.size()) {
            return -1;
        }

        RecorderUtils.RecordItem item = mRecords.get(index);
        // A record tied to a different track stops dispatch here; it waits for the timer of its
        // own track.
        if (item.mTrackName == null || !item.mTrackName.equals(trackName)) {
            return -1;
        }
    	
    	// A record is due only when its start time is strictly before the current position. For
    	// example, with index 4 applied and record 5 starting at 12000: at 12040 this returns 5,
    	// and at 11980 it returns 4, which ends the dispatch loop.
    	if (item.mStartTime >= currentTime) {
    		index = mCurrentRecordIndex;
    	}

        return index;
    }
    
    /**
     * The first tick runs at once, then every 40 ms, about 25 checks a second.
     */
    private void startPlayingSyncTimer(String trackName) {
        mPlayingTimer = new Timer();

        mPlayingTimer.scheduleAtFixedRate(new PlayingSyncTimerTask(trackName, mPlayingTimer), 0, 40);
    }

    /**
     * Cancelling stops future ticks, and nulling the field lets later calls tell that no timer is
     * running.
     */
    private void stopPlayingSyncTimer() {
        if (mPlayingTimer != null) {
            mPlayingTimer.cancel();
            mPlayingTimer = null;
        }
    }

    /**
     * Timer job bound to one track name; on each tick it dispatches every record that has fallen
     * due since the last tick.
     */
    private class PlayingSyncTimerTask extends TimerTask {

        @Override
        public void run() {
            int recordIndex = getRecordIndex(mTrackName);
            // The loop runs while the next record is due, so a tick after a long gap posts all
            // overdue records in order.
            while (mRecords != null && recordIndex > mCurrentRecordIndex) {
                RecorderUtils.RecordItem item = mRecords.get(recordIndex);
                if (item.mTrackName == null || !item.mTrackName.equals(mTrackName)) {
                	if (mTimer != null) {
                		mTimer.cancel();
                		mTimer = null;
                		if (mTimer == mPlayingTimer) {
                			mPlayingTimer = null;
                		}
                	}
                	continue;
                }

                // The index moves forward here, on the timer thread, before the action runs, so
                // the next getRecordIndex call looks at the following record.
                mCurrentRecordIndex = recordIndex;

                final int actionIndex = recordIndex;
                // Each record is applied on mHandler's thread in the order posted; actionIndex is
                // a final copy for the runnable.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        actionRecordItemByIndex(actionIndex);
                    }
                });

                recordIndex = getRecordIndex(mTrackName);
            }
        }
        
        /**
         * Track whose records this task dispatches; getRecordIndex compares it with each record's
         * mTrackName.
         */
        String mTrackName = null;
        /**
         * The Timer that runs this task.
         */
        Timer mTimer = null;

        public PlayingSyncTimerTask(String trackName, Timer timer) {
            mTrackName = trackName;
            mTimer = timer;
        }
    }
    
    /**
     * Does nothing without a progress bar. Otherwise it sets the bar maximum and totalTime to the
     * sum of the stored track durations, and shows 0/total.
     */
    private void setPlayerMax(){
    	if(mPgrBar != null){
			int max = 0;
			// For example, tracks of 30000 and 45000 ms give a maximum of 75000.
			for(int i = 0;i < mRecordTracks.size();i++){
				max += mRecordTracks.get(i).mDuration;
			}
			mPgrBar.setMax(max);
			totalTime = max;
			if (mPlayerTime != null) {
				String time = null;
				if(totalTime >= 60 * 60 * 1000){
					time = Utils.getDateFormat(0)+"/"+Utils.getDateFormat(totalTime);
				}else{
					time = Utils.getDateFormat2(0)+"/"+Utils.getDateFormat2(totalTime);
				}

				mTimeTextHandler.sendMessage(mTimeTextHandler.obtainMessage(1, time));
			}
		}
    }
    /**
     * Turns a position within the current track into a position across the whole recording. It is
     * called from the timer thread through getRecordIndex.
     */
    private void setPlayerCurrentPosition(int currentPosition){
    	if(mPgrBar != null){
			int max = 0;
			max += currentPosition;
			// Adds the durations of all earlier tracks; for example, with tracks of 30000 and
			// 45000 ms, position 5000 on track 1 gives 35000.
			for(int i = 0;i < mRecordTracks.size() && i < mCurrentTrackId;i++){
				max += mRecordTracks.get(i).mDuration;
			}
			mPgrBar.setProgress(max);
			if(mPlayerTime != null){
				// The text is refreshed only after at least 1000 ms of progress since the last
				// refresh, while the bar is updated on every tick.
				if(max - lastTime >= 1000){
					lastTime = max;
					String time = null;
					if(totalTime >= 60 * 60 * 1000){
						time = Utils.getDateFormat(max)+"/"+Utils.getDateFormat(totalTime);
					}else{
						time =  Utils.getDateFormat2(max)+"/"+Utils.getDateFormat2(totalTime);
					}
					mTimeTextHandler.sendMessage(mTimeTextHandler.obtainMessage(1, time));
				}
			}
		}
    }

	/**
	 * Must be set for setPlayerMax and setPlayerCurrentPosition to update anything, including the
	 * time text.
	 */
	public void setProgressBar(ProgressBar pgrBar) {
		mPgrBar = pgrBar;
	}

	/**
	 * Replaces the folder path as given, without the trailing separator that setResources adds.
	 */
	public void setmRecordFolderPath(String mRecordFolderPath) {
		this.mRecordFolderPath = mRecordFolderPath;
	}
}
