/*
 * Connects a Facebook session to a simple list of page posts. onCreate registers this fragment as
 * the activity's fbCallback and builds a UiLifecycleHelper around statusCallback. The login button
 * opens the session with that same callback, so every session change ends in
 * onSessionStateChanged. That method toggles the button, empties the list and, when logged in,
 * fetches the page feed asynchronously into the adapter. The lifecycle methods and onCallback only
 * forward to the helper, which needs them to finish a login.
 */
package com.ixvatro.socialmedia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.socialmedia.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Facebook tab of the social-media section: the posts of the configured Facebook page once the
 * user has logged in, with menu entries to switch to Twitter, share the page and log out. Facebook
 * login results come back through the activity's fbCallback.
 */
public class FacebookFragment extends MdvFragment implements Companion4Activity.SocialMediaCallback {

	public Companion4Activity.SocialMediaAcionbarCallback actionbarCallback;
	/**
	 * Recomputed on each onSessionStateChanged call: true only for a non-null session that is
	 * opened.
	 */
	public boolean isLoggedIn;

	private UiLifecycleHelper uiHelper;
	private ArrayAdapter<String> posts;
	private Button loginButton;

	/**
	 * Shared by the helper and the login button, so a session opened or closed by either route
	 * refreshes the same UI.
	 */
	private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChanged(session);
		}
	};

	public FacebookFragment() {
	}

	public FacebookFragment(SocialMediaFragment socialMediaFragment) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		((Companion4Activity) getActivity()).fbCallback = this;
		uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		loginButton = new Button(getActivity());
		loginButton.setText(I18n.get("Login"));
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session.openActiveSession(getActivity(), true, statusCallback);
			}
		});
		root.addView(loginButton);
		posts = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		ListView list = new ListView(getActivity());
		list.setAdapter(posts);
		root.addView(list);
		// Shows the current state at once, so a session that is already open skips the login
		// button. Before this view exists, onSessionStateChanged returns early after setting
		// isLoggedIn.
		onSessionStateChanged(Session.getActiveSession());
		return root;
	}

	private void onSessionStateChanged(Session session) {
		isLoggedIn = session != null && session.isOpened();
		if (loginButton == null) {
			return;
		}
		loginButton.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
		// Cleared on every change so that a logout or a second refresh does not keep or duplicate
		// old posts.
		posts.clear();
		if (isLoggedIn && AppConfig.getInstance().SocialMedia_FacebookPage_ID != null) {
			// Requests "<page id>/feed" only when a page id is configured. A response without a
			// graph object or without a "data" array adds nothing, and posts without a "message"
			// field are skipped.
			Request.newGraphPathRequest(session, AppConfig.getInstance().SocialMedia_FacebookPage_ID + "/feed", new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					GraphObject feed = response.getGraphObject();
					JSONArray data = feed != null ? feed.getInnerJSONObject().optJSONArray("data") : null;
					for (int i = 0; data != null && i < data.length(); i++) {
						JSONObject post = data.optJSONObject(i);
						if (post != null && post.has("message")) {
							posts.add(post.optString("message"));
						}
					}
				}
			}).executeAsync();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// These items carry no ids, so onOptionsItemSelected recognises them by comparing their
		// title with the same translated strings, ignoring case.
		menu.add(I18n.get("Twitter")).setIcon(R.drawable.ic_twitter).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(I18n.get("Share")).setIcon(R.drawable.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String title = String.valueOf(item.getTitle());
		if (I18n.get("Twitter").equalsIgnoreCase(title)) {
			actionbarCallback.changeFragment("T");
			return true;
		}
		if (I18n.get("Share").equalsIgnoreCase(title)) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// The shared text is the page's Facebook address built from the configured page id.
			share.putExtra(Intent.EXTRA_TEXT, "https://www.facebook.com/" + AppConfig.getInstance().SocialMedia_FacebookPage_ID);
			startActivity(Intent.createChooser(share, title));
			return true;
		}
		// After closing and clearing the token, the session is no longer open, so the refresh
		// shows the login button again and leaves the list empty.
		if (item.getItemId() == R.id.menu_logout) {
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			}
			onSessionStateChanged(session);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCallback(int requestCode, int resultCode, Intent data) {
		// Passes activity results on to the helper, which is how a login started by the button
		// completes.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
}
