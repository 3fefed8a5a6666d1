package com.jallato.iemaker2.webservice.response;

import com.jallato.iemaker2.webservice.data.Course;

import java.util.List;

/**
 * Reply to the course list request.
 */
public class CourseListResponse extends BaseResponse {
    private List<Course> result;

    public List<Course> getResult() {
        return result;
    }
}
