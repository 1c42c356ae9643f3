package de.norlalin.htd.android.lib.client.dao;

/** Response status with code and message
 *
 */
public class ResponseStatus {
    /**
     * Zero and an empty message are the defaults before any value is set.
     */
    protected int code = 0;
    protected String message = "";

    public int getCode() {
        return code;
    }


    public String getMessage() {
        return message;
    }
}
