/*
 * Deferred focus request that focuses the stored view only if the fragment is still added when the
 * task runs.
 */
package de.norlalin.htd.android.lib;

import android.view.View;

class FocusRequestTask implements Runnable {
  final ChangePersonalDataFragment fragment;
  final View focusView;

  FocusRequestTask(ChangePersonalDataFragment fragment, View focusView) {
    this.fragment = fragment;
    this.focusView = focusView;
  }

  @Override
  public void run() {
    if (fragment.isAdded()) {
      focusView.requestFocus();
    }
  }
}
