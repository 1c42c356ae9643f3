package com.ixvatro.common.gpx.basic;

import java.io.Serializable;

/**
 * The metadata of a GPX file: its name and description.
 */
public class GPXMetaData implements Serializable {
    private final String name;
    private final String description;

    public GPXMetaData(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
