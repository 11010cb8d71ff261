// Replacement for sun-security-android's android.sun.security.x509.CertificateX509Key (not served by the registries here):
// a small replacement with only the members AdbKeyStore calls; it holds the certificate's public key.
package android.sun.security.x509;

import java.security.PublicKey;

public class CertificateX509Key {
    final PublicKey key;

    public CertificateX509Key(PublicKey key) {
        this.key = key;
    }
}
