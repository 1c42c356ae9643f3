/*
 * A WebView client that loads ordinary links in the same view and hands links ending in ".pdf" to
 * another app. If exactly one app matches the bare URL, it first asks the user in an OK/Cancel
 * dialog. It stores the view and intent until the user answers, and this client is itself the
 * dialog's click listener. When a finished page URL contains '#', it tells the registered
 * fragment. It only logs HTTP auth requests and load errors.
 */
package de.norlalin.htd.android.lib.util;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.WebViewFragment;

import java.util.List;

public class HtdWebViewClient extends WebViewClient implements
		DialogInterface.OnClickListener {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.endsWith(".pdf")) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "application/pdf");
			PackageManager pkgManager = view.getContext().getPackageManager();
			List<ResolveInfo> apps = pkgManager.queryIntentActivities(intent, 0);
			// Some app accepts the URL with the PDF MIME type, so it is started straight away.
			if (apps.size() > 0) {
				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();

					Toast.makeText(view.getContext(),
							view.getContext().getText(R.string.err_kein_pdf_viewer),
							Toast.LENGTH_LONG).show();
				}
			} else {
				// setData also clears the type set above, so this second query matches apps by URL
				// alone.
				intent.setData(Uri.parse(url));
				apps = pkgManager.queryIntentActivities(intent, 0);
				if (apps.size() == 1) {
					// exactly one handler found - let the user confirm
					// before opening it
					this.pendingView = view;
					this.pendingIntent = intent;

					dialog = HtdDialog.createOkCancelDialog(view.getContext(),
							R.string.title_open_night_timetable,
							R.string.msg_open_night_timetable,
							R.string.polish_command_ok, this, true);
				} else {
					// Reached with zero or several matching apps. With zero apps, startActivity
					// throws and the user sees the no-viewer toast.
					try {
						view.getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(view.getContext(),
								view.getContext().getText(R.string.err_kein_pdf_viewer),
								Toast.LENGTH_LONG).show();
					}
				}
			}

		} else {
			view.loadUrl(url);
		}
		// Returning true tells the WebView that every URL was handled here, including non-PDF ones
		// loaded by the loadUrl call above.
		return true;
	}

	/**
	 * Filled in only when a confirmation dialog is shown, and cleared after the user presses OK.
	 */
	private View pendingView;
	private Intent pendingIntent;
	private HtdDialog dialog;

	private WebViewFragment pageListener;

	public void setPageListener(WebViewFragment listener) {
		pageListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Acts only for the dialog this client created itself. The pending view and intent are
		// cleared only on the positive button.
		if (dialog == this.dialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (pendingView != null && pendingIntent != null) {
					try {
						pendingView.getContext().startActivity(pendingIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();

						Toast.makeText(pendingView.getContext(),
								pendingView.getContext().getText(R.string.err_kein_pdf_viewer),
								Toast.LENGTH_LONG).show();
					}
				}

				pendingView = null;
				pendingIntent = null;
			}
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
			String host, String realm) {
		Log.i("HtdWebViewClient", host);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Log.i("HtdWebViewClient", failingUrl);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		// Fires only for URLs that have a fragment part and only after setPageListener has
		// supplied a listener.
		if (url.contains("#")
				&& pageListener != null)
			pageListener.notifyHost();
	}
}
