package com.jallato.iemaker2.webservice.response;

/**
 * Reply to the single-course request; nothing in it is read.
 */
public class CourseResponse extends BaseResponse {
}
