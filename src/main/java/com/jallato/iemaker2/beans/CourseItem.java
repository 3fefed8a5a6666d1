/*
 * Describes one course, which is either a local course folder on disk or a course fetched from the
 * server. isLocalCourse decides which one applies, and the thumbnail path and courseware are
 * derived from the folder only in the local case. The courseware is read from the folder on first
 * request and cached in the object.
 */
package com.jallato.iemaker2.beans;

import com.jallato.iemaker2.record.xml.BinaryReader;
import com.jallato.iemaker2.record.xml.Courseware;
import com.jallato.iemaker2.webservice.data.Course;

import java.io.File;
import java.io.Serializable;

public class CourseItem implements Serializable {
    private String courseName;
    private File localCourseFile;
    private Courseware localCourseware;
    private Course course;  // 服务端拉下来的课程
    private String courseShareUrl;
    /**
     * Plain flag that only the setter changes; nothing in this class derives it.
     */
    private boolean isCourseUploaded;

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public File getLocalCourseFile() {
        return localCourseFile;
    }

    public void setLocalCourseFile(File localCourseFile) {
        this.localCourseFile = localCourseFile;
    }

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    /**
     * An item with both a server course and a local folder counts as remote, so the local
     * thumbnail path and courseware are not given for it.
     */
    public boolean isLocalCourse() {
        return course == null && localCourseFile != null;
    }

    public boolean isCourseUploaded() {
        return isCourseUploaded;
    }

    public void setCourseUploaded(boolean courseUploaded) {
        isCourseUploaded = courseUploaded;
    }

    public String getLocalCourseImagePath() {
        if (isLocalCourse()) {
            // For a local folder named c1 this returns the path of c1 followed by the separator
            // and thumbnail.jpg; the file's existence is not checked.
            return localCourseFile.getAbsolutePath() + File.separator + "thumbnail.jpg";
        } else {
            return null;
        }
    }

    public String getCourseShareUrl() {
        return courseShareUrl;
    }

    public void setCourseShareUrl(String courseShareUrl) {
        this.courseShareUrl = courseShareUrl;
    }

    public Courseware getLocalCourseware() {
        // video.ini is read from the course folder only once, while the cache is empty; if
        // BinaryReader returns null, the read is tried again on the next call.
        if (localCourseware == null && isLocalCourse()) {
            localCourseware = BinaryReader.getIni(localCourseFile.getAbsolutePath() + File.separator + "video.ini");
        }
        return localCourseware;
    }
}
