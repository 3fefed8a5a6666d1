package com.jallato.iemaker2.webservice.response;

import java.util.List;

/**
 * Reply to pad.getMaterialFileIndex: absolute URLs of a material's page images, in page order.
 */
public class MaterialFileListResponse extends BaseResponse {
    private List<String> list;

    public List<String> getList() {
        return list;
    }
}
