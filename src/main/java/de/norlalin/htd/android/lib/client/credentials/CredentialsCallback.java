/*
 * Single-method callback that CredentialsController invokes to signal that credentials are ready.
 */
package de.norlalin.htd.android.lib.client.credentials;

public interface CredentialsCallback {
    void onCredentialsReady();
}
