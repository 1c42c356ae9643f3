/*
 * Receives the authorization result, page load errors and load progress from S3DWebView and its
 * helper clients.
 */
package de.norlalin.htd.android.lib.s3d;

public interface AuthorizationListener {

    public void onAuthorizationResult(String md, String pares, String returnUrl);

    public void onError(int errorCode, String description, String failingUrl);

    public void onProgress(int progress);
}
