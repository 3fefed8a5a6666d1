/*
 * Holds the page-turn constants and two public data holders for recorded audio tracks and their
 * records; neither holder contains any logic.
 */
package com.jallato.iemaker2.record;

public class RecorderUtils {
	// 从头开始
	public static final int PAGE_BEGIN = 0;
	// 下一页
	public static final int PAGE_TURNTO_NEXT = 2;
	// 上一页
	public static final int PAGE_TURNTO_PREVIOUS = 1;

	public static class RecordTrackItem {
		// 标题
		public String mTitle;

		// 音轨长度
		public long mDuration;

		// 开始的记录索引
		public int mBeginRecordIndex;
	}

	public static class RecordItem {
		// 音轨名称
		public String mTrackName;

		// 开始时间
		public long mStartTime;

		// 结束时间
		public long mEndTime;

		// 记录
		public String mJSONString;

		/**
		 * Starts with null strings and zero times until the caller fills in the fields.
		 */
		public RecordItem() {
			mTrackName = null;
			mStartTime = 0;
			mEndTime = 0;
			mJSONString = null;
		}
	}
}
