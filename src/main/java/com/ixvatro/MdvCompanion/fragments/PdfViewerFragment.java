/*
 * Opens a PDF in an external viewer app, taken either from a URL with a local cache in baseDir or
 * from an offline file that is copied to the public Downloads folder. initLayout picks the source:
 * a name set through setFilenameToLoad wins over one set through setOfflineFileToLoad, so a setter
 * has to be called before the view is created. For URLs, showPdfFromUrl reuses a cached copy and
 * starts a background download when there is none or it is older than 30 days; the download then
 * calls showPdfFromFile itself. showPdfFromFile runs on the UI thread, closes this fragment and
 * starts an ACTION_VIEW intent, or shows a toast when no app handles application/pdf. The previous
 * and next menu items are enabled from pageIndex and pageCount.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.MDVLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class PdfViewerFragment extends MdvFragment {

    public final static String TAB_TAG = "pdf_viewer";

    /**
     * Used as both the menu item id and its order, so previous sorts before next.
     */
    private static final int ACTION_PREVIOUS_PAGE = 0;
    private static final int ACTION_NEXT_PAGE = 1;

    public String actionBarTitle;

    /**
     * The no-argument constructor passes null here; a URL load needs a non-null directory because
     * getDownloadedFile and downloadFromUrl call methods on it.
     */
    private final File baseDir;
    private final String baseUrl;
    private final String label;
    /**
     * Path appended to baseUrl; only its last segment after "/" names the cached file.
     */
    private String fileNameToLoad;
    private String offlineFileName;

    private RelativeLayout rootView;

    /**
     * Sent as the request's Cookie header when not null.
     */
    private String cookie;

    /**
     * Read only by onPrepareOptionsMenu; with both at 0, both page items stay disabled.
     */
    private int pageCount;
    private int pageIndex;

    private String mFilePath;

    /**
     * When true, onPause deletes the file held in the file field.
     */
    private boolean deleteLocalFileUponExit = false;

    private File file;

    public PdfViewerFragment() {
        this(null, null, null, null);
    }

    public PdfViewerFragment(AppFragmentController appFragmentController,
                             File baseDir, String baseUrl, String label) {
        super(appFragmentController);
        this.sectionTag = TAB_TAG;

        this.baseDir = baseDir;
        this.baseUrl = baseUrl;
        this.label = label;
    }

    /**
     * The activity is captured before the thread starts, so the error callback uses the activity
     * attached at call time. The whole response is held in memory and then written to
     * baseDir/fileName, replacing any earlier copy.
     */
    protected void downloadFromUrl(final String urlString, final String fileName) {
        final Activity activity = getActivity();
        Runnable r = new Runnable() {
            public void run() {
                File file = null;
                try {
                    // mkdirs also creates any missing parent folders.
                    if (!baseDir.exists()) {
                        baseDir.mkdirs();
                    }
                    URL url = new URL(urlString);
                    file = new File(baseDir, fileName);

                    long startTime = System.currentTimeMillis();
                    MDVLogger.d("PdfViewFragment", "Download begining");
                    MDVLogger.d("PdfViewFragment", "Download url:" + url);
                    MDVLogger.d("PdfViewFragment", "Downloaded file name:" + fileName);

                    /* Open a connection to that URL. */
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // If cookie is set, use it in the request
                    if (cookie != null) {
                        conn.setRequestProperty("Cookie", cookie);
                    }

                    /*
                     * Define InputStreams to read from the URLConnection.
                     */
                    InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // 5000 is only the starting capacity; the buffer grows as bytes are appended.
                    ByteArrayBuffer baf = new ByteArrayBuffer(5000);

                    /*
                     * Read bytes to the Buffer until there is nothing more to read(-1).
                     */
                    int current = 0;
                    // Reads one byte per call; the BufferedInputStream keeps each read from
                    // reaching the connection.
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }

                    /* Write the bytes read to the file. */
                    FileOutputStream fos = new FileOutputStream(file);
                    // The file is opened only after the body has been fully read, so a failure
                    // while reading leaves an earlier cached copy as it was.
                    fos.write(baf.toByteArray());
                    fos.flush();
                    fos.close();

                    MDVLogger.d("PdfViewFragment", "Downloaded in"
                            + (System.currentTimeMillis() - startTime) + "ms");
                } catch (Exception e) {
                    // A failure (no network or an HTTP error status) is reported and nothing is
                    // shown, as the file is missing or an old copy; a page still open is left.
                    MDVLogger.e("PdfViewFragment", "Error: " + e);
                    // Clearing the reference skips the showPdfFromFile call below.
                    file = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, I18n.get("Error_Http0.Description"), Toast.LENGTH_LONG).show();
                            // Checked on the UI thread, since the fragment may have been removed
                            // while the download ran.
                            if (isAdded()) {
                                activity.onBackPressed();
                            }
                        }
                    });
                }
                if (file != null) {
                    if (isAdded()) {
                        showPdfFromFile(file);
                    }
                }
            }
        };

        // A plain thread that is not bound to the fragment lifecycle; the isAdded checks cover a
        // fragment that has gone away.
        Thread th = new Thread(r);
        th.start();
    }

    /**
     * Returns null when the folder or the file does not exist, which showPdfFromUrl takes as a
     * reason to download.
     */
    protected File getDownloadedFile(final String filename) {
        File file = null;
        if (baseDir.exists()) {
            file = new File(baseDir, filename);
            if (!file.exists()) {
                file = null;
            }
        }
        return file;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both items start with disabled icons; onPrepareOptionsMenu switches to the enabled icons
        // when paging is possible.
        menu.add(1, ACTION_PREVIOUS_PAGE, ACTION_PREVIOUS_PAGE, null)
                .setIcon(R.drawable.previous_disabled)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(1, ACTION_NEXT_PAGE, ACTION_NEXT_PAGE, null)
                .setIcon(R.drawable.next_disabled)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_pdf_viewer, container, false);

        this.initLayout();

        return this.rootView;
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(label);

        // The URL is baseUrl plus the name, e.g. "base/" and "plans/map.pdf" give
        // "base/plans/map.pdf" cached as "map.pdf"; with no baseUrl the name itself is the URL.
        if (this.fileNameToLoad != null) {
            String url = "";
            if (this.baseUrl != null) {
                url += this.baseUrl;
            }
            url += this.fileNameToLoad;

            String filename = this.fileNameToLoad;
            if (filename.contains("/")) {
                filename = filename.substring(filename.lastIndexOf("/") + 1);
            }
            this.showPdfFromUrl(url, filename);
        }
        else if(this.offlineFileName != null) {
            // The source is filesDir/<name>.pdf; the copy goes to the shared
            // Downloads/NetworkPlans folder, which other apps can read, unlike the app's private
            // files directory.
            String pdfFilePath = this.getActivity().getFilesDir() + "/" + offlineFileName + ".pdf";
            File pdfFile = new File(pdfFilePath);
            File externalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "NetworkPlans");
            try {
                this.showPdfFromFile(exportFile(pdfFile, externalFile, this.offlineFileName));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies src to dst/<name>.pdf, overwriting it. Returns null when the folder is missing and
     * cannot be made; mkdir creates only the last level. A missing src is caught, and the returned
     * path then points to a file that was never created.
     */
    private File exportFile(File src, File dst, String offlineFileName) throws IOException {
        // create the target folder if it does not exist
        File expFile = null;

        if (dst.exists() || dst.mkdir()) {
            expFile = new File(dst.getPath() + File.separator + offlineFileName + ".pdf");
            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(expFile).getChannel();
                // Copies from position 0 through the source's current size in one transferTo call.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                    // The finally block closes whichever channels were opened, even after a
                    // failure.
                    if (inChannel != null)
                        inChannel.close();
                    if (outChannel != null)
                        outChannel.close();
            }
        }
        return expFile;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stopProcessing = false;

        int id = item.getItemId();
        // Home closes this fragment the same way as the back key; every other item goes to the
        // superclass.
        if (id == android.R.id.home) {
            this.getActivity().onBackPressed();
            stopProcessing = true;
        }

        if (!stopProcessing) {
            stopProcessing = super.onOptionsItemSelected(item);
        }

        return stopProcessing;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both items are disabled first and then re-enabled as needed; e.g. pageCount 3 and
        // pageIndex 0 enable only next, and pageIndex 2 enables only previous.
        menu.findItem(ACTION_PREVIOUS_PAGE).setEnabled(false);
        menu.findItem(ACTION_NEXT_PAGE).setEnabled(false);

        if (pageIndex > 0) {
            menu.findItem(ACTION_PREVIOUS_PAGE).setEnabled(true);
            menu.findItem(ACTION_PREVIOUS_PAGE).setIcon(R.drawable.previous);
        }
        if (pageIndex < pageCount - 1) {
            menu.findItem(ACTION_NEXT_PAGE).setEnabled(true);
            menu.findItem(ACTION_NEXT_PAGE).setIcon(R.drawable.next);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // Runs on each pause, not only when the fragment is finally closed.
        if (this.deleteLocalFileUponExit && this.file != null) {
            this.file.delete();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This overload leaves any cookie set earlier in place.
     */
    public void setFilenameToLoad(String url) {
        this.fileNameToLoad = url;
    }
    public void setFilenameToLoad(String url, String cookie) {
        this.fileNameToLoad = url;
        this.cookie = cookie;
    }

    public void setOfflineFileToLoad(String fileName) {
        this.offlineFileName = fileName;
    }


    /**
     * The null check covers only posting the task; the task calls getActivity again when it runs.
     */
    protected void showPdfFromFile(final File file) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    PackageManager packageManager = getActivity().getPackageManager();
                    Intent testIntent = new Intent(Intent.ACTION_VIEW);
                    testIntent.setType("application/pdf");
                    // Asks the package manager for apps that handle the PDF type before launching,
                    // so the viewer intent is only started when one exists.
                    List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() > 0 && file.isFile()) {
                        // This fragment is closed first, so leaving the viewer returns to the
                        // screen before it.
                        getActivity().onBackPressed();
                        Uri path = Uri.fromFile(file);
                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        pdfIntent.setDataAndType(path, "application/pdf");
                        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(pdfIntent);
                    } else {
                        // no PDF reader is installed
                        Toast.makeText(getActivity(), R.string.no_pdf_reader_available, Toast.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    protected void showPdfFromUrl(final String url, final String filename) {

        // 30*24*60*60 = 2,592,000 fits in an int; multiplying by 1000L gives 2,592,000,000 as a
        // long, which is above the int maximum of 2,147,483,647.
        final long maxFileAge = 30 * 24 * 60 * 60 * 1000L;
        File file = getDownloadedFile(filename);
        if (file == null || !file.exists()
                || (System.currentTimeMillis() - file.lastModified()) > maxFileAge) {
            downloadFromUrl(url, filename);
        }

        // A cached copy, fresh or stale, opens right away; a download started above calls
        // showPdfFromFile again when it ends.
        if (file != null) {
            showPdfFromFile(file);
        }
    }

    protected void updateActionBarTitle() {
        String actionbarTitle = "";
        if (this.label != null) {
            // The label is followed by a space; with no label the title is empty.
            actionbarTitle += this.label + " ";
        }
        
        this.getAppFragmentController().setActionBarTitle(this, actionbarTitle);
    }

    public boolean isDeleteLocalFileUponExit() {
        return deleteLocalFileUponExit;
    }

    /**
     * Has to be set before onPause to take effect.
     */
    public void setDeleteLocalFileUponExit(boolean deleteLocalFileUponExit) {
        this.deleteLocalFileUponExit = deleteLocalFileUponExit;
    }

}
