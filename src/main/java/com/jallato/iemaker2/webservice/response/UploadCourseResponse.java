package com.jallato.iemaker2.webservice.response;

/**
 * Reply to pad.uploadCourseware: the URL that serves the uploaded course.
 */
public class UploadCourseResponse extends BaseResponse {
    private String courseUrl;

    public String getCourseUrl() {
        return courseUrl;
    }
}
