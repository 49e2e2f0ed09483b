/*
 * Holds a billing outcome's code and text; getMessage joins them, so "OK" with 0 gives "OK
 * (response: 0)".
 */
package mx.zentarix.playmlite.android.billing;

/** The outcome of a billing operation: its response code and a message. */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message + " (response: " + response + ")";
    }
}
