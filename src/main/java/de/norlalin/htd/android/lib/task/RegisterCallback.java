/*
 * Reports the outcome of RegisterTask: success with a billing type, a failure flagged in the
 * parsed response, or an error message.
 */
package de.norlalin.htd.android.lib.task;

public interface RegisterCallback {
	  public void onSuccess(String billingType);
	  public void onFailure();
	  public void onError(String error);
}
