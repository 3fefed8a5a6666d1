/*
 * Holds the state of one level of the material browser: the folder ID, the server's list response
 * for it, and a saved list position with its vertical offset. The constructors fill different
 * subsets, and any position not given stays 0. hasMaterialListData tells whether the response
 * holds any rows, so callers can choose between showing the data and loading it again.
 */
package com.jallato.iemaker2.beans;

import com.jallato.iemaker2.webservice.response.MaterialListResponse;

public class MaterialList {
    /**
     * An Integer rather than an int, so it can be null; the constructor that takes only a response
     * leaves it null.
     */
    private Integer currentFolderId;
    private MaterialListResponse materialList;
    /**
     * Both position fields start at 0, the top of the list, unless given to the constructor or a
     * setter.
     */
    private int listPosition = 0;
    private int listPositionOffsetY = 0;

    public MaterialList(Integer currentFolderId) {
        this.currentFolderId = currentFolderId;
    }

    public MaterialList(Integer currentFolderId, int listPosition, int listPositionOffsetY) {
        this.currentFolderId = currentFolderId;
        this.listPosition = listPosition;
        this.listPositionOffsetY = listPositionOffsetY;
    }

    public MaterialList(MaterialListResponse materialList) {
        this.materialList = materialList;
    }

    public MaterialList(Integer currentFolderId, MaterialListResponse materialList) {
        this.currentFolderId = currentFolderId;
        this.materialList = materialList;
    }

    public boolean hasMaterialListData() {
        // True when the response exists and at least one row list is non-empty; a null list counts
        // as empty. For example, 0 file rows and 2 folder rows gives true, while a response whose
        // two lists are both null gives false.
        return materialList != null
                && ((materialList.getFile_rows() != null && materialList.getFile_rows().size() > 0)
                || (materialList.getFolder_rows() != null && materialList.getFolder_rows().size() > 0));
    }

    public Integer getCurrentFolderId() {
        return currentFolderId;
    }

    public void setCurrentFolderId(Integer currentFolderId) {
        this.currentFolderId = currentFolderId;
    }

    public MaterialListResponse getMaterialList() {
        return materialList;
    }

    public void setMaterialList(MaterialListResponse materialList) {
        this.materialList = materialList;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    public int getListPositionOffsetY() {
        return listPositionOffsetY;
    }

    public void setListPositionOffsetY(int listPositionOffsetY) {
        this.listPositionOffsetY = listPositionOffsetY;
    }
}
