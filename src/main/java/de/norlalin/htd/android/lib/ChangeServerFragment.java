/*
 * Shows the active server URL and lets the user add URLs or pick one. onStart looks up the views
 * after creation and fills the list. The add button stores the typed text through AppController.
 * Tapping a row saves that row's text, with '/portals/dataportal' appended, as the active URL.
 * After each change, refreshServerList rebuilds the display from AppController's stored list and
 * current URL.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Show the current server URL, and allow to change it
 */
public class ChangeServerFragment extends BaseFragment implements
    View.OnClickListener,
    AdapterView.OnItemClickListener {

  private EditText      serverInput;
  private Button        addButton;
  private ListView      serverList;
  private TextView      currentServer;

  /**
   * Builds a new adapter on every call, so the list mirrors AppController's list at that moment.
   * It needs the views assigned in onStart.
   */
  private void refreshServerList() {
    currentServer.setText(AppController.getServerUrl());
    List<String> serverUrlList = AppController.getServerUrlList();
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.change_server_row, serverUrlList);
    serverList.setAdapter(adapter);
    serverList.setOnItemClickListener(this);
  }

  @Override
  protected String getLogTag() {
    return null;
  }

  @Override
  public void onClick(View view) {
    // Clicks from any view other than the add button are ignored.
    if (view == addButton) {
      // add current inputs
      AppController.addServerUrl(serverInput.getText().toString());
      // refresh the server list
      refreshServerList();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    return inflater.inflate(R.layout.change_server_frag, container, false);
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // Rows come from R.layout.change_server_row. A row view that is not a TextView saves nothing
    // and triggers no refresh.
    if (view instanceof TextView) {
      String url = ((TextView)view).getText().toString();
      // append second part
      url = url.concat("/portals/dataportal");
      // save this url to use it
      AppController.saveServerUrl(url);
      // update display
      refreshServerList();

    }

  }

  /**
   * onStart is called after the view was created.
   */
  @Override
  public void onStart() {
    super.onStart();
    // Views are looked up here, not in onCreateView, so the listeners and refreshServerList can
    // only work after onStart has run.
    currentServer     = (TextView)findView(R.id.current_server);
    serverInput      = (EditText)findView(R.id.server_input);
    addButton         = (Button) findView(R.id.btn_add_server);
    addButton.setVisibility(View.VISIBLE);
    addButton.setOnClickListener(this);
    serverList = (ListView)findView(R.id.server_list);
    refreshServerList();
  }
}
