package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Liest aus der angegebenen gespeicherten Datei ein Text-Daten ein
     * 
     * @param filename
     *            Name der Datei
     * @return der Inhalt der Datei oder NULL im Fehlerfall
     */
    public static String readFileText(Context context, String filename){
      String fileContent = null;
      File inFile = getHtdlibFile(context, filename);
      // The htdlib file takes priority; the file in the root files dir is only used when no htdlib
      // copy exists.
      if(!inFile.exists())
          inFile = getRootFile(context, filename);
      
      if(inFile.exists() && inFile.canRead()) {    
        byte[] bytes = new byte[256];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream in = null;
        try {
          in = new FileInputStream(inFile);
          fileContent = "";
          int read;
          while((read = in.read(bytes)) > 0) {
            out.write(bytes, 0, read);
            bytes = new byte[256];
          }
          fileContent = new String(out.toByteArray());
        } catch (FileNotFoundException e1) {
          e1.printStackTrace();
          fileContent = null;
        } catch (IOException e) {
          e.printStackTrace();
          fileContent = null;
        } finally {
          try {
            if(in != null) {
            	in.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      
      return fileContent;
    }


    /**
     * Loescht das htdlib-Verzeichnis und alles, was es beinhaltet (ggf. auch Unterverzeichnisse).
     * @param context
     */
    public static void deleteHtdlibDir(Context context){
        deleteDir(new File(context.getFilesDir(), "htdlib"));
    }

    private static void deleteFile(File file) {
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Speichert Daten auf dem Geraet.
     *
     * @param filename
     *            der Name der zu speichernden Datei.
     * @param data
     *            die Daten die in der Datei gespeichert werden sollen.
     * @return true wenn das Speichern funktioniert hat, andernfalls false.
     */
    public static boolean writeFile(Context mainActivity, String filename, byte[] data) {
        boolean result = true;
        FileOutputStream out = null;
        // The old root copy is deleted so that later reads, which prefer htdlib, do not find two
        // versions.
        deleteRootFile(mainActivity, filename); // ggf. alte Datei löschen
        File myFile = createFreshFile(mainActivity, filename); // Datei neu anlegen
        try {
            out = new FileOutputStream(myFile);
            out.write(data);
            // If write throws, close is skipped and the stream stays open.
            out.close();
        } catch (FileNotFoundException e) {
            result = false;
            e.printStackTrace();
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Öffnet einen InputStream auf eine konfigurations-Datei.
     * Sucht zuerst im htdlib/ Verzeichnis und dann erst im Root-Verzeichnis ("home")
     * 
     * @param context
     * @param filename
     * @return der Input-Stream oder NULL
     */
    @SuppressWarnings("resource")
    public static FileInputStream openFileStream(Context context, String filename) throws FileNotFoundException {
      FileInputStream is = null;
      File inFile;
      inFile = getHtdlibFile(context, filename);
      if(inFile.exists() && inFile.canRead()) {
          is = new FileInputStream(inFile);
      } else {
        inFile = getRootFile(context, filename); // zweiter Versuch
        if(inFile.exists() && inFile.canRead()) {
            is = new FileInputStream(inFile);
        }
      }
      
      return is;
    }
    
  private static boolean deleteDir(File dir) {
    Log.i("FileUtil", "deleteDir(" + dir.getAbsolutePath() + ")");
      // This log call runs before the null check, so a null dir throws here.
      if (dir != null && dir.isDirectory()) {
          String[] children = dir.list();
          // list() returns null when the directory cannot be read, which would throw here.
          for (int i = 0; i < children.length; i++) {
              boolean success = deleteDir(new File(dir, children[i]));
              if (!success) {
                  // Stops at the first child that cannot be deleted, so the directory may be left
                  // partly emptied.
                  return false;
              }
            Log.i("FileUtil", "file deleted.");
          }
      }
      return dir.delete(); // das eigentliche Loeschen des Files, wenn die Kinder geloescht wurden
  }

  public static File getHtdlibFile(Context context, String filename) {
    File dir = new File(context.getFilesDir(), "htdlib");
    return new File(dir, filename);
  }
  
  public static void deleteStoredFile(Context context, String filename){
    deleteFile(getHtdlibFile(context, filename));
    deleteFile(getRootFile(context, filename));
  }

  public static void deleteFilesWithPrefix(Context context, String filenamePrefix){
    File dir = new File(context.getFilesDir(), "htdlib");
    if(dir != null && dir.isDirectory()){
      for(String filename : dir.list()){
        // Only the file name is lowercased, so a prefix containing uppercase letters never
        // matches.
        if(filename.toLowerCase().startsWith(filenamePrefix)){
          // Deletes the root copy with the same name as well.
          deleteStoredFile(context, filename);
          Log.i("FileUtil", "file deleted.");
        }
      }
    }
  }

    /**
     * Loescht eine Datei im HOME-Verzeichnis des Geraets
     * @param context
     * @param filename
     */
    private static void deleteRootFile(Context context, String filename) {
        deleteFile(getRootFile(context, filename));
    }

    private static File getRootFile(Context context, String filename) {
        return new File(context.getFilesDir(), filename);
    }

    /** Legt eine neue Datei im htdlib-Verzeichnis der App an und gibt sie zurueck. */
    private static File createFreshFile(Context mainActivity, String filename) {
        File dir = new File(mainActivity.getFilesDir(), "htdlib");
        // mkdir does not create parent directories; its result is ignored, and any failure only
        // shows later when the stream is opened.
        dir.mkdir();
        File myFile = new File(dir, filename);

        if (myFile.exists()) {
            myFile.delete();
            try {
                myFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return myFile;
    }
}
