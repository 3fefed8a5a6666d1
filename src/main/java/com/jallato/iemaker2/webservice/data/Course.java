package com.jallato.iemaker2.webservice.data;

import java.io.Serializable;

/**
 * A course stored on the server.
 */
public class Course implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    /** Cover image URL. */
    private String img;
    /** Duration in ms. */
    private long time_long;
    private String created_at;

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public long getTime_long() {
        return time_long;
    }

    public String getCreated_at() {
        return created_at;
    }
}
