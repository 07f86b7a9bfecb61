// Stand-in for the Google Play billing helper's Base64 encoder (PaymentView encodes its payload with it).
package android.util.a;

import java.util.Base64;

public class a_2 {
    public static String a(byte[] source) {
        return Base64.getEncoder().encodeToString(source);
    }
}
