package com.ixvatro.common.util.config;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.NetworkPlan;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Keeps the network plans of the remote configuration on the device, like RemoteImprintManager
 * does for imprints: the plan list is stored as an app preference, each plan as
 * &lt;filesDir&gt;/&lt;key&gt;.pdf with its thumbnail &lt;key&gt;.png. Plans of download type AUTO are
 * downloaded at once, ON_DEMAND ones when the user asks for them.
 */
public class RemoteNetworkplanManager {

	public final String REMOTE_SAVED_NETWORKPLANS = "REMOTE_SAVED_NETWORKPLANS";
	private Context context;
	private ArrayList<NetworkPlan> networkPlansToSave;
	private ArrayList<NetworkPlan> networkPlansToKeep;
	private ArrayList<NetworkPlan> removedNetworkPlans;

	public interface RemoteNetworkPlanDownloadProgressListener {
		public void setProgress(int progress);

		public void downloadComplete();

		public void downloadFailed();
	}

	public RemoteNetworkplanManager(Context context) {
		this.context = context;
	}

	//syncs the stored plans with the delivered ones: downloads new or changed plans, deletes the others
	public void updateNetworkPlans(ArrayList<NetworkPlan> networkPlans) {
		networkPlansToSave = new ArrayList<NetworkPlan>();
		networkPlansToKeep = new ArrayList<NetworkPlan>();
		ArrayList<NetworkPlan> savedNetworkPlans = loadStoredNetworkPlans();
		removedNetworkPlans = savedNetworkPlans;

		//check for new and updated plans
		for (NetworkPlan newPlan : networkPlans) {
			boolean isNetworkPlanExist = false;
			for (NetworkPlan oldPlan : savedNetworkPlans) {
				if (newPlan.key.equalsIgnoreCase(oldPlan.key) && newPlan.modificationStamp > oldPlan.modificationStamp) {
					isNetworkPlanExist = true;
					networkPlansToSave.add(newPlan);
					break;
				} else if (newPlan.key.equalsIgnoreCase(oldPlan.key)) {
					isNetworkPlanExist = true;
					networkPlansToKeep.add(oldPlan);
					removedNetworkPlans.remove(oldPlan);
					break;
				}
			}

			if (isNetworkPlanExist == false) {
				networkPlansToSave.add(newPlan);
			}
		}

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				//remove the stored files of all plans that are not kept unchanged
				for (NetworkPlan planToRemove : removedNetworkPlans) {
					deleteNetworkPlanInternalStorage(planToRemove.key);
				}

				//thumbnails for all new plans, the plan itself only for the automatic ones
				for (NetworkPlan newPlan : networkPlansToSave) {
					if (newPlan.thumbnailUrl != null) {
						download(newPlan.thumbnailUrl, newPlan.key + ".png", null);
					}
					if (NetworkPlan.DOWNLOAD_TYPE_AUTO.equals(newPlan.getDownloadType())) {
						newPlan.setDownloaded(download(newPlan.downloadUrl, newPlan.key + ".pdf", null));
					}
				}

				networkPlansToSave.addAll(networkPlansToKeep);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				saveNetworkPlans(networkPlansToSave);
			}
		}.execute();
	}

	/**
	 * Downloads one plan; the listener hears the progress (0-100) and the end on the UI thread.
	 */
	public void downloadNetworkPlan(final NetworkPlan plan, final RemoteNetworkPlanDownloadProgressListener listener) {
		new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return download(plan.downloadUrl, plan.key + ".pdf", new RemoteNetworkPlanDownloadProgressListener() {
					public void setProgress(int progress) {
						publishProgress(progress);
					}

					public void downloadComplete() {
					}

					public void downloadFailed() {
					}
				});
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				listener.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					ArrayList<NetworkPlan> storedPlans = loadStoredNetworkPlans();
					for (NetworkPlan np : storedPlans) {
						if (np.key.equalsIgnoreCase(plan.key)) {
							np.setDownloaded(true);
							np.setDownloadType(NetworkPlan.DOWNLOAD_TYPE_AUTO);
						}
					}
					saveNetworkPlans(storedPlans);
					listener.downloadComplete();
				} else {
					listener.downloadFailed();
				}
			}
		}.execute();
	}

	//Serialize the list and store it as app preference
	private void saveNetworkPlans(ArrayList<NetworkPlan> networkPlansToSave) {
		Gson gson = new Gson();
		String json = gson.toJson(networkPlansToSave);
		ProfileManager.getInstance().setAppPreference(REMOTE_SAVED_NETWORKPLANS, json);
	}

	// Save a downloaded file to the internal storage
	private boolean download(String downloadUrl, String fileName, RemoteNetworkPlanDownloadProgressListener progress) {
		boolean isDownloadedAndSaved = false;
		try {
			URL url = new URL(downloadUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024];
			int length = 0;
			long read = 0;
			while ((length = in.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
				read += length;
				if (progress != null && total > 0) {
					progress.setProgress((int) (read * 100 / total));
				}
			}
			outputStream.close();
			in.close();
			isDownloadedAndSaved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDownloadedAndSaved;
	}

	private void deleteNetworkPlanInternalStorage(String key) {
		File dir = context.getFilesDir();
		for (String fileName : new String[] { key + ".pdf", key + ".png" }) {
			File file = new File(dir, fileName);
			try {
				if (file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					file.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The plan's document is deleted; the plan stays in the list, marked not downloaded. */
	public void deleteNetworkPlanFromDevice(NetworkPlan networkPlan) {
		ArrayList<NetworkPlan> networkPlans = loadStoredNetworkPlans();
		for (NetworkPlan np : networkPlans) {
			if (np.key.equalsIgnoreCase(networkPlan.key)) {
				np.setDownloaded(false);
				new File(context.getFilesDir(), np.key + ".pdf").delete();
				break;
			}
		}
		saveNetworkPlans(networkPlans);
	}

	public ArrayList<NetworkPlan> loadStoredNetworkPlans() {
		ArrayList<NetworkPlan> loadedNetworkPlans;
		String savedNetworkArrayJson = ProfileManager.getInstance().getAppPreference(REMOTE_SAVED_NETWORKPLANS, "");
		//deserialize the saved json to a network plan list
		if ("".equalsIgnoreCase(savedNetworkArrayJson)) {
			loadedNetworkPlans = new ArrayList<NetworkPlan>();
		} else {
			Type type = new TypeToken<ArrayList<NetworkPlan>>() {}.getType();
			Gson gson = new Gson();
			loadedNetworkPlans = gson.fromJson(savedNetworkArrayJson, type);
		}
		return loadedNetworkPlans;
	}
}
