/*
 * Holds one folder entry of the server's material tree as Gson fills it; MaterialListResponse
 * lists these ahead of the same page's materials.
 */
package com.jallato.iemaker2.webservice.data;

import java.io.Serializable;

/**
 * A folder in the server's material tree.
 */
public class MaterialFolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String create_time;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreate_time() {
        return create_time;
    }
}
