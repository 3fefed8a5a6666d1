/*
 * Marker event with no fields: its type alone carries the message.
 */
package com.jallato.iemaker2.event;

public class EventUpdateCourseList {
    public EventUpdateCourseList() {

    }
}
