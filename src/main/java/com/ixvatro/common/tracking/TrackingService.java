/*
 * Android service that records a movement track. The first start command shows an ongoing
 * notification, fixes a file name from the start time and starts a thread that adds a
 * RecordingStep every 3000 ms. Each step copies the action and line ID last passed through intent
 * extras, the current location when the current Odv has valid coordinates, altitude from the
 * pressure sensor and connectivity state. Each step is broadcast with the first step's timestamp
 * and the step count. Whenever the step count is a multiple of 20, and when recording stops, all
 * steps are rewritten as an XML sensor-data file in the public Downloads folder. Recording stops
 * in onDestroy or when the task is removed, and binding returns a LocalBinder that gives direct
 * access to the service.
 */
package com.ixvatro.common.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.ixvatro.common.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TrackingService extends Service implements MainLoop.HeartbeatListener, SensorEventListener
{

    public static final String TRACKING_ACTION = "Action";
    public static final String TRACKING_LINE_ID = "LineID";
    /**
     * Shared by showNotification, stopRecordingPosition and onDestroy so they all post and cancel
     * the same notification.
     */
    private static int NOTIFICATION_ID = 1337;

    /**
     * Updated from onStartCommand extras and copied into every later step.
     */
    private String currentAction = "unknown";
    private String currentLineID = null;
    private boolean isRecording = false;
    private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent contentIntent;
    /**
     * Guarded by the service lock: steps are added in synchronized addTrackingStep and written
     * inside synchronized blocks.
     */
    private List<RecordingStep> recordedPoints = new ArrayList<>();
    /**
     * Start time of the current recording; it is used only to build trackFilename.
     */
    private long timestamp = -1;
    private String trackFilename;
    private Sensor pressureSensor;
    private float currentPressure;
    private int currentPressureAccuracy;

    private IBinder binder = new LocalBinder();

    @Override
    public void onHeartbeat(long sinceLastHeartbeat) {
        MDVLogger.d("TrackingService", "TRACK");
    }

    public synchronized void addTrackingStep() {
        addTrackingStep(currentAction);
    }

    /**
     * Does nothing unless recording. Position stays 0 with a null source when there is no current
     * Odv, no location, or the Odv lacks valid coordinates. The action is stored only while
     * currentAction is non-null.
     */
    public synchronized void addTrackingStep(String action) {

        if(isRecording) {
            RecordingStep r = new RecordingStep();
            r.longitude = 0;
            r.latitude = 0;
            r.positionAccuracy = 0;
            if(currentAction != null) {
                r.action = action;
            }
            if(currentLineID != null) {
                r.lineID = currentLineID;
            }

            Odv odv = GlobalDataManager.getInstance().getCurrentOdv();
            if(odv != null) {
                Location l = GlobalDataManager.getInstance().getCurrentLocation();
                if(odv.hasValidCoordinates() && l != null) {
                    r.longitude = l.getLongitude();
                    r.latitude = l.getLatitude();
                    r.positionAccuracy = l.getAccuracy();
                    // The source is FINE when the Odv tags contain "FINE", otherwise COARSE.
                    r.positionSource = odv.getTags().contains("FINE") ? "FINE" : "COARSE";
                }
            }
            if(pressureSensor != null) {
                // Converts the last pressure reading from onSensorChanged to an altitude relative
                // to standard sea-level pressure.
                r.altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, currentPressure);
                // An accuracy code outside these four leaves altitudeAccuracy null, which appears
                // as "null" in the log line and the file.
                if (currentPressureAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                    r.altitudeAccuracy = "unreliable";
                } else if (currentPressureAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                    r.altitudeAccuracy = "low";
                } else if (currentPressureAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                    r.altitudeAccuracy = "medium";
                } else if (currentPressureAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                    r.altitudeAccuracy = "high";
                }
            } else {
                r.altitude = 0;
            }
            ConnectivityManager connMgr = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Also true while a network is still connecting.
            r.hasInternet = (networkInfo != null && networkInfo.isConnectedOrConnecting());

            recordedPoints.add(r);

            // Steps are appended in time order, so index 0 holds the recording's start time for
            // TRACKING_SINCE.
            RecordingStep f = recordedPoints.get(0);

            // setPackage limits delivery of the step broadcast to this app's own receivers.
            Intent i = new Intent("com.ixvatro.tracking.TRACKING_STEP");
            i.setPackage(getPackageName());
            i.putExtra("STEP", r);
            i.putExtra("TRACKING_SINCE", f.timestamp);
            i.putExtra("NUMBER_OF_STEPS", recordedPoints.size());
            getBaseContext().sendBroadcast(i);
            MDVLogger.d("TrackingService", "TRACK: " + r.toString());

        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int val) {
        // Cached and applied to the next step's altitudeAccuracy.
        currentPressureAccuracy = val;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For the pressure sensor, values[0] is the pressure reading that addTrackingStep converts
        // to altitude.
        currentPressure = event.values[0];
    }

    /**
     * A null intent changes nothing. Extras update the action and line even during a recording.
     * The first start begins recording, and later starts add a step at once with the new values.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent == null)
            return super.onStartCommand(intent, flags, startId);

        if(intent.hasExtra(TRACKING_ACTION)) {
            currentAction = intent.getStringExtra(TRACKING_ACTION);
        }
        if(intent.hasExtra(TRACKING_LINE_ID)) {
            currentLineID = intent.getStringExtra(TRACKING_LINE_ID);
        }

        if(!isRecording) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            showNotification();
            timestamp = DateTimeHelper.now();
            // The name stays fixed for the whole recording, so the periodic and final writes
            // overwrite the same file.
            trackFilename = "track_" + DateTimeHelper.getDateAsInt(timestamp) + "_" + DateTimeHelper.getTimeAsInt(timestamp) + ".xml";
            startRecordingPosition(3000);
        } else {
            addTrackingStep();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if(isRecording) {
            stopRecordingPosition();
        }
        // Only set once the service has been started, not when it was only bound
        if(notificationManager != null) {
            // notificationManager is only set in onStartCommand, so a service that was only bound
            // skips this.
            notificationManager.cancel(NOTIFICATION_ID);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    /**
     * Discards any previous steps and registers for pressure updates only if the device has a
     * pressure sensor. isRecording is set before the thread starts, so its first loop check sees
     * true.
     */
    public synchronized void startRecordingPosition(final long interval) {
        recordedPoints.clear();
        // Initialize altitude sensor
        SensorManager sensorManager =  (SensorManager)getBaseContext().getSystemService(SENSOR_SERVICE);
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressureSensor != null) {
            sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                while(isRecording) {
                    addTrackingStep();
                    synchronized (TrackingService.this) {
                        // Rewrites the whole file after the 20th, 40th and later steps; at a 3000
                        // ms interval that is about once a minute.
                        if(recordedPoints.size() % 20 == 0) {
                            writeTrackingFile(trackFilename);
                        }
                    }
                    try {
                        // Interruption is ignored, so the thread ends only after isRecording is
                        // cleared, within one interval.
                        Thread.sleep(interval);
                    } catch (InterruptedException ignored) {

                    }
                }
            }
        });
        isRecording = true;
        th.start();
    }

    /**
     * Returns false if not recording. Otherwise it clears isRecording so the thread loop ends,
     * cancels the notification, orders the steps, stops pressure updates and writes the final
     * file. The stop broadcast with file name and step count is sent only if the write succeeded.
     */
    private synchronized boolean stopRecordingPosition() {
        if(isRecording == false)
            return false;
        isRecording = false;
        notificationManager.cancel(NOTIFICATION_ID);

        // Sort recorded points
        Collections.sort(recordedPoints, new Comparator<RecordingStep>() {
            @Override
            public int compare(RecordingStep lhs, RecordingStep rhs) {
                // Orders the steps by timestamp, oldest first.
                return (int)(lhs.timestamp - rhs.timestamp);
            }
        });

        // Unregister altitude sensor
        if (pressureSensor != null) {
            SensorManager sensorManager =  (SensorManager)getBaseContext().getSystemService(SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
        }

        boolean writeSuccess = writeTrackingFile(trackFilename);

        if(writeSuccess) {
            Intent i = new Intent("com.ixvatro.tracking.TRACKING_STOPPED");
            i.setPackage(getPackageName());
            i.putExtra("TRACK_FILE", trackFilename);
            i.putExtra("NUMBER_OF_STEPS", recordedPoints.size());
            getBaseContext().sendBroadcast(i);
        }
        return writeSuccess;
    }

    // Escapes characters that would break an XML attribute value
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first so the ampersands produced by the other entities are not escaped
        // again; a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Overwrites the file with a header, one GpsData element per step and a trailer, and returns
     * false if any write throws IOException. Both callers hold the service lock, so recordedPoints
     * does not change during the write.
     */
    private boolean writeTrackingFile(String filename) {
        File publicFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!publicFolderPath.exists()) {
            publicFolderPath.mkdirs();
        }

        File trackFile = new File(publicFolderPath, filename);
        FileWriter writer = null;
        try {
            writer = new FileWriter(trackFile, false);
            // Write header
            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            writer.write("<WindowsPhoneEmulator xmlns=\"http://schemas.microsoft.com/windowsPhoneEmulator/2009/08/SensorData\">\n");
            writer.write("<SensorData>\n");
            writer.write("<Header version=\"1\" mapmode=\"1\" speedmode=\"0\" profiletype=\"Pin-Punkt\" simulatorseed=\"0\" />\n");

            // Times include milliseconds and the zone offset.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            for(RecordingStep r : recordedPoints) {
                String line = "<GpsData time=\"" + dateFormat.format(new Date(r.timestamp)) + "\" ";
                if(r.action != null)
                    line += "currentTask=\"" + escapeXml(r.action) + "\" ";
                // Numbers and booleans are written as Java prints them, and an unset
                // positionSource or altitudeAccuracy appears as the text null. The action and
                // lineID attributes are left out when null.
                line += "latitude=\"" + r.latitude + "\" longitude=\"" + r.longitude +
                        "\" accuracy=\"" + r.positionAccuracy + "\" positionSource=\"" + r.positionSource +
                        "\" altitude=\"" + r.altitude + "\" altitudeAccuracy=\"" + r.altitudeAccuracy + "\" ";
                if (r.lineID != null) {
                    line += "lineID=\"" + escapeXml(r.lineID) + "\" ";
                }
                line += "hasInternet=\"" + r.hasInternet + "\" ";
                line += " />\n";
                writer.write(line);
            }


            // Write trailer
            writer.write("</SensorData>\n");
            writer.write("</WindowsPhoneEmulator>");
            writer.flush();
        } catch (IOException e) {
            MDVLogger.e("TrackingService", "Writing track failed: " + e.toString());
            return false;
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        MDVLogger.d("TrackingService", "Wrote track " + trackFilename);
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Finishes the recording and writes the file when the app's task is removed; the service
        // itself is not stopped here.
        stopRecordingPosition();
    }

    /**
     * Lets in-process clients call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public TrackingService getService() { return TrackingService.this; }
    }

    /**
     * Posts an ongoing notification that opens the app's launch activity, with single-top and
     * new-task flags. The PendingIntent is created once and reused, and FLAG_NO_CLEAR with
     * FLAG_ONGOING_EVENT keep the user from dismissing the notification.
     */
    private void showNotification() {

        String pkgName = getApplication().getPackageName();
        Intent i;
        i = getPackageManager().getLaunchIntentForPackage(pkgName);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        if(contentIntent == null) {
            contentIntent = PendingIntent.getActivity(this, 0, i, 0);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.tracking);
        builder.setTicker(getString(R.string.tracking));
        builder.setWhen(DateTimeHelper.now());
        builder.setContentTitle(getString(R.string.tracking));

        builder.setContentIntent(contentIntent);

        notification = builder.build();

        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(NOTIFICATION_ID, notification);
    }


}
