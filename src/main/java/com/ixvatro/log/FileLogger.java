/*
 * Appends timestamped text to a log file on external storage and offers to send that file by
 * e-mail. Both methods build the same path from the external storage directory and the configured
 * file name. The size limit and the recipient list also come from the app configuration.
 */
package com.ixvatro.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger{
  public static void logToFile(String text){ 
    if (text == null) return;
    // get file
    String fullPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + AppConfig.getInstance().Logfile_Name;

    File logfile = new File(fullPath);
    // file does not exist -> create
    if (!logfile.exists()){
      try{
        logfile.createNewFile();
      }
      catch (IOException e){
        e.printStackTrace();
      }
    }
    // max size -> return
    if (logfile.length() >= AppConfig.getInstance().Logfile_Max_Size) return;
    // append string
    try{
      // The size limit is checked before writing, so the file can pass the limit by one entry,
      // after which all further text is dropped without notice.
      BufferedWriter buf = new BufferedWriter(new FileWriter(logfile, true)); 
      // Each entry starts with a line break, so the file begins with an empty line and no two
      // entries share a line.
      buf.newLine();
      buf.append(DateTimeHelper.getDateString(DateTimeHelper.now(), null, false) + " "+ DateTimeHelper.getTimeString(DateTimeHelper.now(), true, "HH:mm:ss.SSS") + ": " + text);
      buf.close();
    } catch (IOException e){
      e.printStackTrace();
    }

  }
  
  public static void sendLogAsMail(Context context){
    if (context == null) return;
    
    // The method quietly does nothing when there is no context, no recipient, or no readable log
    // file.
    if (AppConfig.getInstance().Logfile_eMails.size() == 0) return;
    
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("text/plain");

    emailIntent.putExtra(Intent.EXTRA_EMAIL, AppConfig.getInstance().Logfile_eMails.toArray(new String[0]));

    // start the mail activity in a new task
    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
    
    File logfile = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + AppConfig.getInstance().Logfile_Name);
    if (!logfile.exists() || !logfile.canRead()) return;
    
    // The log file is attached through a file URI built from its absolute path.
    Uri uri = Uri.parse("file://" + logfile);
    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
    
    context.startActivity(emailIntent);

  }

}
