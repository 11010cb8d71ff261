// Replacement for sun-security-android's android.sun.security.x509.X500Name (not served by the registries here):
// a small replacement with only the members AdbKeyStore calls; it holds a distinguished name such as "CN=TV BOX Companion".
package android.sun.security.x509;

public class X500Name {
    final String name;

    public X500Name(String name) {
        this.name = name;
    }
}
