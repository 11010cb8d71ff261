// Replacement for sun-security-android's android.sun.security.x509.X509CertInfo (not served by the registries here):
// a small replacement with only the members AdbKeyStore calls; it collects the fields X509CertImpl signs.
package android.sun.security.x509;

import java.util.HashMap;
import java.util.Map;

public class X509CertInfo {
    public static final String VERSION = "version";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String ALGORITHM_ID = "algorithmID";
    public static final String SUBJECT = "subject";
    public static final String ISSUER = "issuer";
    public static final String VALIDITY = "validity";
    public static final String KEY = "key";

    final Map<String, Object> fields = new HashMap<>();

    public void set(String name, Object value) {
        fields.put(name, value);
    }
}
