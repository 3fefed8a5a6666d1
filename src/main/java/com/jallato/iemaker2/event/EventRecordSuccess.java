/*
 * Event with a public flag. Receivers check only its type and mark a reload for their next resume.
 */
package com.jallato.iemaker2.event;

public class EventRecordSuccess {

    public boolean isSuccess;
}
