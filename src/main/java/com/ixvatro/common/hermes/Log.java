/*
 * Mirrors Android log calls into a daily text file on external storage when debugging mode is on,
 * and sends collected log files to a server. Each of d, e, i and w first appends a formatted line
 * through the synchronized log method, then forwards to android.util.Log and returns its result.
 * uploadLogFiles zips the loose .log files into a zips folder and deletes the originals. It then
 * posts every zip in that folder and deletes those the server accepts.
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Log {

    static DateFormat df = new SimpleDateFormat("MM-dd");
    /**
     * The file name is set once, when the class loads, from month and day (for example
     * hermes_03-05.log), so a process still running after midnight keeps writing to the earlier
     * day's file.
     */
    static File file = new File(Environment.getExternalStorageDirectory(),
            "/HERMES/hermes_" + df.format(new Date()) + ".log");
    static String lineSeparator = System.getProperty("line.separator");
    static DateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss");

    public static int d(String tag, String msg) {
        log("D", tag, msg);
        return android.util.Log.d(tag, msg);
    }

    /**
     * Deletes children depth-first before the directory itself; it stops at the first failure,
     * which can leave part of the tree behind.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * @return  true if successful
     */
    public static boolean deleteLogDir() {
        boolean success = false;
        try {
            File dir =  new File(Environment.getExternalStorageDirectory(), "/HERMES");
            success = deleteDir(dir);
        } catch( Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    public static int e(String tag, String msg) {
        log("E", tag, msg);
        return android.util.Log.e(tag, msg);
    }

    public static int i(String tag, String msg) {
        log("I", tag, msg);
        return android.util.Log.i(tag, msg);
    }

    static long lastExceptionTimestamp = 0;

    /**
     * Does nothing unless HermesControl.DEBUGGING_MODE_ENABLED is set. Being synchronized keeps
     * lines from different threads whole and also guards the shared date formatter and the error
     * timestamp.
     */
    private static synchronized void log(String key, String tag, String msg) {
        if (HermesControl.DEBUGGING_MODE_ENABLED) {

            try {
                // Index 4 skips the frames of the stack-trace calls, this method and the d/e/i/w
                // wrapper. An extra call layer between the caller and log would change which
                // method is named.
                String callerMethodName = Thread.currentThread().getStackTrace()[4].getMethodName();

                StringBuilder sb = new StringBuilder();
                sb.append("[").append(logTimeFormat.format(new Date()));
                sb.append(" ").append(tag).append("#").append(callerMethodName).append("]");
                sb.append("(").append(Thread.currentThread().getId()).append(")");
                // Produces lines such as "[14:03:22 Tag#onResume](12) D: text", with the thread id
                // in parentheses.
                sb.append(" ").append(key).append(": ").append(msg).append(lineSeparator);

                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }

                if (file != null && file.exists() && file.canWrite()) {
                    FileWriter writer = new FileWriter(file, true);
                    writer.write(sb.toString());
                    writer.flush();
                    writer.close();
                }
            } catch (IOException e) {
                // Write failures are reported to logcat at most once every 300000 ms (5 minutes).
                // Because the timestamp starts at 0 and elapsedRealtime counts from boot, failures
                // in the first five minutes after boot are not reported.
                if (SystemClock.elapsedRealtime() - lastExceptionTimestamp >= 5 * 60 * 1000) {
                    lastExceptionTimestamp = SystemClock.elapsedRealtime();
                    try {
                        android.util.Log.e("Log", "Couldn't not write to: " + file.getCanonicalPath(), e);
                    } catch (IOException e1) {
                        android.util.Log.e("Log", "Couldn't not write to log file.");
                    }
                }
            }
        }
    }

    /**
     * Streams the file in one POST with a 90-second socket timeout and its name in the
     * FILENAME_STR header. Returns the server's status code, or 500 when the request throws.
     */
    public static int uploadLargeFile2Server(File filename) {
        int statusCode = 500;
        HttpPost httpPost = new HttpPost(AppConfig.getInstance().HERMES_LogUploadUrl);
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.socket.timeout", 90000);

        // chunked so the file is streamed instead of loaded into memory
        FileEntity fileEntity = new FileEntity(filename, "binary/octet-stream");
        fileEntity.setChunked(true);
        httpPost.setEntity(fileEntity);
        httpPost.addHeader("FILENAME_STR", filename.getName());

        try {
            HttpResponse response = httpClient.execute(httpPost);
            statusCode = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            MDVLogger.e("LogHermes", e.getMessage(), e);
        }

        return statusCode;
    }


    public static void uploadLogFiles(Context context) {

        File sd = Environment.getExternalStorageDirectory();

        // Picks up only .log files directly in the HERMES folder; if that folder can't be listed,
        // the method returns before anything is zipped or uploaded.
        FileFilter filter1 = new MyFileFilter();
        File[] files = new File(sd, "/HERMES").listFiles(filter1);
        if (files == null)
            return;

        File dir = new File(sd.getAbsolutePath() + "/HERMES/zips");
        if (!dir.exists())
            dir.mkdirs();

        Calendar cal = Calendar.getInstance();
        Random rand = new Random();
        int random = rand.nextInt(10000000);

        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        int secs = cal.get(Calendar.SECOND);
        // Calendar.MONTH is zero-based, so 5 March 14:07:09 with random 1234567 names the zip
        // "_5_2_14_7_9__1234567android.zip".
        String time = day + "_" + month + "_" + hours + "_" + minutes + "_" + secs + "_";

        File zipfile = new File(sd.getAbsolutePath() + "/HERMES/zips", "_" + time + "_" + random + "" + "android.zip");

        // Originals are deleted only when zipping finished without an IOException; on failure they
        // stay for the next run.
        try {
            zipFiles(files, zipfile);
            for (File file : files) {
                file.delete();
            }
        } catch (IOException e) {
            Log.e("Log", "Zipping failed: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // Uploads every zip in the folder, including ones left by earlier failed runs. Only a 200
        // reply deletes a zip, and the loop stops once more than five uploads have failed.
        files = new File(sd.getAbsolutePath() + "/HERMES/zips").listFiles();
        int errorCounter = 0;
        for (File file : files) {
            int result = uploadLargeFile2Server(file);
            if (result == 200) {
                file.delete();
            } else {
                Log.e("Log", "Couldn't upload zip file to server. ");
                errorCounter++;
            }
            if (errorCounter > 5)
                break;
        }

    }

    static class MyFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            // Excludes any path containing sent_data or zips, wherever those words appear in the
            // absolute path.
            return !pathname.getAbsolutePath().contains("sent_data") && !pathname.getAbsolutePath().contains("zips") && pathname.getAbsolutePath().endsWith(".log");
        }
    }

    public static int w(String tag, String msg) {
        log("W", tag, msg);
        return android.util.Log.w(tag, msg);
    }

    /**
     * Copies each file into a flat entry in 2048-byte chunks; entry names are lower-cased, and
     * four character sequences are replaced by the ASCII strings shown.
     */
    private static void zipFiles(File[] files, File zipFile) throws IOException {
        BufferedInputStream origin = null;
        FileOutputStream dest = new FileOutputStream(zipFile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        byte data[] = new byte[2048];

        for (int i = 0; i < files.length; i++) {
            d("Compress", "Adding: " + files[i]);
            FileInputStream fi = new FileInputStream(files[i]);
            origin = new BufferedInputStream(fi, 2048);

            String fileName = files[i].getName().toLowerCase().replaceAll("\u00c3\u00a4", "ae").replaceAll("\u00c3\u00b6", "oe").replaceAll("\u00c3\u00bc", "ue").replaceAll("\u00c3\u009f", "ss");
            ZipEntry entry = new ZipEntry(fileName);
            out.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, 2048)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
        }
        out.flush();
        out.close();
    }
}
