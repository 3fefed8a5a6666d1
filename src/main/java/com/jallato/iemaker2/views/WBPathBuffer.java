/*
 * Keeps copies of WBPath lists in one map keyed by integer, so the strokes of a TouchView's
 * PaintView can be saved and later put back. recordWBPath stores the view's current paths under a
 * page index together with that page's type and path, and restorePath adds them back only while
 * the stored page still matches; otherwise it moves the stored entries one index up. record and
 * saveRecordPath work on a separate page id kept in mPageid: record loads the entry for that id
 * into the view, and saveRecordPath later overwrites it with the view's current paths. Both kinds
 * of key share the same map, and clear resets it along with both counters.
 */
package com.jallato.iemaker2.views;

import android.text.TextUtils;

import com.jallato.iemaker2.record.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WBPathBuffer {
	/**
	 * Set by every call to record, even one that returns early, and read by saveRecordPath; 0
	 * makes both methods do nothing.
	 */
	private int mPageid = 0;
	/**
	 * Highest index stored by recordWBPath or reached by shifting; restorePath's shift loop starts
	 * here and checks every index down to the requested one.
	 */
	private int mMaxIndex = 0;
	private static WBPathBuffer sWBPathBuffer = null;
	private Map<Integer, PagePathList> mMapPagePath = null;

	/**
	 * One stored page: its key, the page type and path it was recorded for, and its own list of
	 * strokes.
	 */
	private class PagePathList {
		int mIndex = 0;
		PageInfo.PAGE_TYPE mPageType;
		String mPath;

		List<WBPath> mPathList;

		public PagePathList(int idx, PageInfo info){
			setIndex(idx);
			assign(info);
			mPathList = new ArrayList<WBPath>();
		}

		/**
		 * A null info leaves the type and path unchanged, which is how saveRecordPath builds
		 * entries with both left null.
		 */
		public void assign(PageInfo info){
			if(info == null){
				return;
			}

			mPageType = info.getPageType();
			mPath = info.getPath();
		}

		public void setIndex(int index){
			mIndex = index;
		}

		public int getIndex(){
			return mIndex;
		}

		public void cleanPaths(){
			mPathList.clear();
		}

		/**
		 * Replaces rather than appends, so the entry holds exactly the given list; an empty list
		 * leaves it empty.
		 */
		public void addPaths(List<WBPath> lst){
			cleanPaths();
			mPathList.addAll(lst);
		}

		public List<WBPath> getList(){
			return mPathList;
		}

		public PageInfo.PAGE_TYPE getPageType(){
			return mPageType;
		}

		public String getPath(){
			return mPath;
		}

		/**
		 * Matches only when both the page type and the path string agree; TextUtils.equals counts
		 * two null paths as equal. info is dereferenced, so it must not be null.
		 */
		public boolean isSame(PageInfo info){
			if(info.getPageType() == this.getPageType() &&
					TextUtils.equals(info.getPath(), this.getPath()) ){
						return true;
			}

			return false;
		}
	}
	
	public static WBPathBuffer instance(){
		if(sWBPathBuffer == null){
			sWBPathBuffer = new WBPathBuffer();
		}

		return sWBPathBuffer;
	}
	
	public WBPathBuffer(){
		mMapPagePath = new HashMap<Integer, PagePathList>();
	}

	public void clear(){
		mPageid = 0;
		mMaxIndex = 0;
		mMapPagePath.clear();
	}

	public void recordWBPath(int index, PageInfo info, TouchView touchView){
		if( touchView == null || 
			info == null || 
			touchView.getPaintView() == null){
			return;
		}

		// Reuse the entry for this index and refresh its page type and path, or create and store a
		// new one.
		PagePathList ppl = mMapPagePath.get(index);
		if(ppl == null){
			ppl = new PagePathList(index, info);
			mMapPagePath.put(index, ppl);
		}
		else{
			ppl.assign(info);
		}
		// The view's list is copied into the entry, so later changes to the entry's list do not
		// add to or remove from the view's list.
		List<WBPath> lst = touchView.getPaintView().getPathList(false);
		if(lst.size() == 0){
			ppl.cleanPaths();
		}
		else{
			ppl.addPaths(lst);
		}
		// Track the top index so restorePath knows where shifting must begin.
		if(mMaxIndex < index){
			mMaxIndex = index;
		}
	}

	public void restorePath(int index, PageInfo info, TouchView touchView){
		if( touchView == null || touchView.getPaintView() == null){
			return;
		}

		PaintView pv = touchView.getPaintView();
		
		PagePathList ppl = mMapPagePath.get(index);

		if(ppl == null){
			return;
		}

		// If the stored page is still the same page, its paths go back into the view; nothing is
		// restored when it differs.
		if(ppl != null && ppl.isSame(info)){
			pv.addPaths(false, ppl.getList());
		}
		else{
			// the page at this index changed: shift the stored pages up by one
			for(int i = mMaxIndex; i >= index; --i){
				PagePathList tmp = mMapPagePath.get(i);
				if(tmp == null){
					continue;
				}
				tmp.setIndex(i+1);
				mMapPagePath.remove(i);
				mMapPagePath.put(tmp.getIndex(), tmp);
				if(mMaxIndex < tmp.getIndex()){
					mMaxIndex = tmp.getIndex();
				}
			}
		}
	}

	public void record(String url, TouchView touchView, int pageid){
		mPageid = pageid;
		// mPageid is stored before the check, so a pageid of 0 also turns a later saveRecordPath
		// into a no-op.
		if(mPageid == 0 || touchView == null || touchView.getPaintView() == null){
			return;
		}

		PaintView pv = touchView.getPaintView();

		PagePathList ppl = mMapPagePath.get(mPageid);
		
		if(ppl != null){
			// With no stored entry for this id the view is left as it is.
			pv.addPaths(true, ppl.getList());
		}
	}

	public void saveRecordPath(TouchView touchView){
		if(mPageid == 0 || touchView == null || touchView.getPaintView() == null){
			return;
		}

		List<WBPath> lst = touchView.getPaintView().getPathList(true);
		// A fresh entry replaces any earlier one under this id; its page type and path stay null
		// because no PageInfo is given.
		PagePathList ppl = new PagePathList(mPageid, null);
		ppl.addPaths(lst);
		mMapPagePath.put(ppl.getIndex(), ppl);
	}
}
