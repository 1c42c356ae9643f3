/*
 * One sample of a tracking recording: current action and line, position with accuracy and source,
 * barometric altitude with accuracy, connectivity and the sample time. It is Serializable so
 * TrackingService can send it as a broadcast Intent extra, and toString renders it as a single log
 * line.
 */
package com.ixvatro.common.tracking;

import com.ixvatro.common.util.DateTimeHelper;

import java.io.Serializable;

public class RecordingStep implements Serializable {
    public String action = null;
    //ID of the current line, else null
    public String lineID = null;
    public boolean hasInternet = true;
    public double latitude = 0;
    public double longitude = 0;
    public float positionAccuracy = 0;
    public String positionSource = null;
    public float altitude = 0;
    public String altitudeAccuracy;
    /**
     * Defaults to the moment the step object is created.
     */
    public long timestamp = DateTimeHelper.now();
    @Override
    public String toString() {
        String ret = DateTimeHelper.getDateString(timestamp, null) + " " + DateTimeHelper.getTimeString(timestamp, null);
        ret += " action=" + action;
        ret += " lat=" + latitude;
        ret += " long=" + longitude;
        ret += " acc=" + positionAccuracy;
        ret += " src=" + positionSource;
        ret += " alt=" + altitude;
        ret += " altAcc=" + altitudeAccuracy;
        ret += " lineID=" + lineID;
        ret += " hasInternet=" + hasInternet;
        return ret;
    }
}
