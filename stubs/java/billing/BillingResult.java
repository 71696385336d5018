/*
 * Stand-in for the Google Play in-app billing helper (this part: the result of an operation).
 * Written from the callers only.
 */
package billing;

/** Result of a billing operation: a response code (0 = success) and a message. */
public class BillingResult {
    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** The response code: 0 success, 1 user cancelled, 6 error, 7 already owned, 8 not owned, -1005 user cancelled. */
    public int getResponse() {
        return response;
    }

    /** The message. */
    public String getMessage() {
        return message;
    }

    /** True when the response code is 0. */
    public boolean isSuccess() {
        return response == 0;
    }

    /** True when the response code is not 0. */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
