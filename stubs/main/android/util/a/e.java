// Stand-in for the Google Play billing helper's result (a response code and its message); see d.
package android.util.a;

public class e {
    private final int response;
    private final String message;

    public e(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** The response code: 0 is success, -1005 a purchase flow the user left unpaid. */
    public int a() {
        return response;
    }

    public String b() {
        return message;
    }

    /** Success. */
    public boolean c() {
        return response == d.OK;
    }

    /** Failure. */
    public boolean d() {
        return !c();
    }

    @Override
    public String toString() {
        return "billing result " + response + ": " + message;
    }
}
