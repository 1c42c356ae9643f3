package de.norlalin.htd.android.lib.ui;

/**
 * Both callbacks are optional for the fragment, which checks for null.
 */
interface RequestPinCallback {
    /**
     * Called after the PIN is sent to a phone
     */
    void onPinSent();

    /**
     * Called with the phone number once the PIN request has been answered
     */
    void onPhoneNumberSent(String number);
}
