/*
 * Handles the course upload reply. Success toasts, saves the server's course URL against the
 * course folder path, and posts EventUpdateCourseList so course lists reload; failure only toasts
 * the network error.
 */
package com.jallato.iemaker2.activity;

import android.widget.Toast;

import com.jallato.iemaker2.IEMakerApp;
import com.jallato.iemaker2.event.EventUpdateCourseList;
import com.jallato.iemaker2.utils.FileUtils;
import com.jallato.iemaker2.utils.NetworkErrorUtil;
import com.jallato.iemaker2.webservice.WebServiceClient;
import com.jallato.iemaker2.webservice.response.UploadCourseResponse;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;

class UploadCallback implements WebServiceClient.WebServiceCallback<UploadCourseResponse>{

	final MainActivity activity;
	final String courseFilePath;
	
	/**
	 * Holds the course folder path whose uploaded state is saved once the server replies.
	 */
	UploadCallback(MainActivity activity, String courseFilePath) {
		this.activity = activity;
		this.courseFilePath = courseFilePath;
	}

	@Override
	public void success(UploadCourseResponse response) {
	    Toast.makeText(IEMakerApp.getApp(), "上传成功",
				Toast.LENGTH_SHORT).show();
	    FileUtils.saveCourseUploadedState(courseFilePath, response.getCourseUrl());
		EventBus.getDefault().post(new EventUpdateCourseList());
	}

	@Override
	public void failure(RetrofitError error, String msg) {
	    NetworkErrorUtil.toastNetworkError(error, msg);
	}
}
