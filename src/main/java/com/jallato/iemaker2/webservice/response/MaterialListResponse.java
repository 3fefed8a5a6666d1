package com.jallato.iemaker2.webservice.response;

import com.jallato.iemaker2.webservice.data.MaterialFile;
import com.jallato.iemaker2.webservice.data.MaterialFolder;

import java.util.List;

/**
 * One page of a material folder: its sub-folders first, then its materials.
 */
public class MaterialListResponse extends BaseResponse {
    private List<MaterialFolder> folder_rows;
    private List<MaterialFile> file_rows;
    /** 1-based page number of this reply. */
    private int page;
    /** True when no item follows this page. */
    private boolean lastPage;

    public List<MaterialFolder> getFolder_rows() {
        return folder_rows;
    }

    public List<MaterialFile> getFile_rows() {
        return file_rows;
    }

    public int getPage() {
        return page;
    }

    public boolean isLastPage() {
        return lastPage;
    }
}
