package com.brabenia;

/**
 * The id and name of a Google Drive file that DriveServiceHelper created or uploaded.
 */
public class GFileHolder {
    private String id;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
