/*
 * Keeps a device-side copy of remote imprints: a JSON list in an app preference plus one
 * downloaded HTML file per imprint in the app's private files directory. updateRemoteImprints
 * compares the delivered imprints with the stored list by key. A background task then deletes
 * outdated files and downloads new or newer ones, and the resulting list is written back on the
 * main thread. The working lists are instance fields shared between the sync method and its task.
 */
package com.ixvatro.common.util.config;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.RemoteImprint;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class RemoteImprintManager {
	
	/**
	 * Preference key under which the imprint list is stored as JSON.
	 */
	public final String REMOTE_SAVED_IMPRINT = "REMOTE_SAVED_IMPRINT";
	private Context context;
	private ArrayList<RemoteImprint> remoteImprintToUpdate;
	private ArrayList<RemoteImprint> remoteImprintToSave;
	private ArrayList<RemoteImprint> remoteImprintToKeep;
	private ArrayList<RemoteImprint> removedRemoteImprints;
	
	public RemoteImprintManager(Context context) {
		this.context = context;
	}
	
	//syncs the stored imprints with the delivered ones: downloads new or changed imprints, deletes the others
	public void updateRemoteImprints(ArrayList<RemoteImprint> remoteImprints) {
		remoteImprintToSave = new ArrayList<RemoteImprint>();
		remoteImprintToUpdate = new ArrayList<RemoteImprint>(); 
		remoteImprintToKeep = new ArrayList<RemoteImprint>();
		ArrayList<RemoteImprint> savedRemoteImprints = loadStoredRemoteImprints();
		// This is the same list object as savedRemoteImprints, so removing matched entries also
		// shrinks the loaded list. The stored imprints that remain have their files deleted.
		removedRemoteImprints = savedRemoteImprints;
		
		//check for new and updated imprints
		for(RemoteImprint newImprint : remoteImprints) {
			boolean isNetworkPlanExist = false;
			for(RemoteImprint oldImprint : savedRemoteImprints) {
				// Keys match case-insensitively. Example: stored A@5 and B@3, delivered A@7 and C.
				// A@7 and C are downloaded, nothing is kept, and the files of A and B are deleted
				// before the downloads.
				if(newImprint.key.equalsIgnoreCase(oldImprint.key) && newImprint.modificationStamp > oldImprint.modificationStamp) {
					isNetworkPlanExist = true;
					remoteImprintToSave.add(newImprint);
					break;
				}
				else if(newImprint.key.equalsIgnoreCase(oldImprint.key)) {
					isNetworkPlanExist = true;
					remoteImprintToKeep.add(oldImprint);
					removedRemoteImprints.remove(oldImprint);
					break;
				} 
			}
			
			if(isNetworkPlanExist == false) {
				remoteImprintToSave.add(newImprint);	
			}
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				//remove the stored files of all imprints that are not kept unchanged
				for(RemoteImprint imprintToRemove :removedRemoteImprints) {
					deleteImprintInterStorage(imprintToRemove.key);
				}
				
				ArrayList<RemoteImprint> notDownloadedAndSavedImprints = new ArrayList<RemoteImprint>();
				//download and save New imprints to the internal Storage
				for(RemoteImprint newImprint : remoteImprintToSave) {
					boolean isDownloadedAndSaved = DownloadHtml(newImprint);
					if(isDownloadedAndSaved == false) {
						notDownloadedAndSavedImprints.add(newImprint);
					}
				}
				
				// Imprints whose download failed are left out of the saved list.
				for(RemoteImprint newImprint : notDownloadedAndSavedImprints) {
					remoteImprintToSave.remove(newImprint);
				}
				
				remoteImprintToSave.addAll(remoteImprintToKeep);
				return null;
			}
			@Override 
			protected void onPostExecute(Void result) {  
				// Runs on the main thread after the background work; the saved list holds the
				// downloaded imprints followed by the kept ones.
				saveRemoteImprints(remoteImprintToSave); // jsonify
			}
		}.execute();
	}
	
	//Serialize the list and store it as app preference
	private void saveRemoteImprints(ArrayList<RemoteImprint> remoteImprintToSave) {
		Gson gson = new Gson();
		String json = gson.toJson(remoteImprintToSave);
		ProfileManager.getInstance().setAppPreference(REMOTE_SAVED_IMPRINT, json);
	}
	
	// Save the html imprints to the internal Storage
	private boolean DownloadHtml(RemoteImprint newImprint) {
		boolean isDownloadedAndSaved = false;
		try {
			// The file name is the key plus ".html". Any exception makes the method return false
			// and leaves the imprint not marked as downloaded.
			FileOutputStream outputStream = context.openFileOutput(newImprint.key + ".html", Context.MODE_PRIVATE);
			URL url = new URL(newImprint.downloadUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = in.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}	
			outputStream.close();
			isDownloadedAndSaved = true;
			newImprint.setDownloaded(true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isDownloadedAndSaved;
	}
	
	private boolean deleteImprintInterStorage(String key) {
		File dir = context.getFilesDir();
		File file = new File (dir, key + ".html");
		try {
			String dirPath = dir.getCanonicalPath();
			// Returns false without deleting when the key resolves outside the files directory,
			// for example a key containing "../".
			if (!file.getCanonicalPath().startsWith(dirPath + File.separator)) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		boolean isDeleted = file.delete();
		return isDeleted;
	}
	
	/**
	 * Keeps the entry in the stored list but marks it as not downloaded and removes its file; the
	 * list is rewritten even when no key matches.
	 */
	public void deleteRemoteImprintFromDevice(RemoteImprint remoteImprint) {
		ArrayList<RemoteImprint> remoteImprints = loadStoredRemoteImprints();
		for (RemoteImprint np : remoteImprints) {
			if(np.key.equalsIgnoreCase(remoteImprint.key)) {
				np.setDownloaded(false);
				deleteImprintInterStorage(remoteImprint.key);
				break;
			}	
		}
		saveRemoteImprints(remoteImprints);
	}
	
	public ArrayList<RemoteImprint> loadStoredRemoteImprints() {
		ArrayList<RemoteImprint> loadedRemoteImprint;
		String savedNetworkArrayJson = ProfileManager.getInstance().getAppPreference(REMOTE_SAVED_IMPRINT, "");
		//deserialize the savedNetworkJson to a remoteImprintList
		if ("".equalsIgnoreCase(savedNetworkArrayJson)) {
			loadedRemoteImprint =  new ArrayList<RemoteImprint>();
		} else {
			Type type = new TypeToken<ArrayList<RemoteImprint>>(){}.getType();
			Gson gson = new Gson();
			loadedRemoteImprint = gson.fromJson(savedNetworkArrayJson, type);
		}
		return loadedRemoteImprint;
	}
}
