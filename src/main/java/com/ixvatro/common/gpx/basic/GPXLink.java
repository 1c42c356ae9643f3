package com.ixvatro.common.gpx.basic;

import java.io.Serializable;

/**
 * A GPX link: the address (href) with an optional text and MIME type.
 */
public class GPXLink implements Serializable {
    private final String href;
    private final String text;
    private final String type;

    public GPXLink(String href, String text, String type) {
        this.href = href;
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }
}
