/*
 * Plain event holding one public flag, isSuccess, which defaults to false.
 */
package com.jallato.iemaker2.event;

public class EventDownloadMaterialSuccess {

    public boolean isSuccess;
}
