/*
 * Stand-in for the Google Play in-app billing helper (this part: the result of an operation).
 * Written from the callers only.
 */
package android.util.a;

/** Result of a billing operation: a response code (0 = success) and a message. */
public class e {
    private final int response;
    private final String message;

    e(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** The response code: 0 success, 1 user cancelled, 6 error, 7 already owned, 8 not owned, -1005 user cancelled. */
    public int a() {
        return response;
    }

    /** The message. */
    public String b() {
        return message;
    }

    /** True when the response code is 0. */
    public boolean c() {
        return response == 0;
    }

    /** True when the response code is not 0. */
    public boolean d() {
        return !c();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
