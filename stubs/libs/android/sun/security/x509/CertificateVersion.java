// Replacement for sun-security-android's android.sun.security.x509.CertificateVersion (not served by the registries here):
// a small replacement with only the members AdbKeyStore calls; X509CertImpl always writes version 3 (BouncyCastle's X509v3CertificateBuilder).
package android.sun.security.x509;

public class CertificateVersion {
    public static final int V3 = 2;

    final int version;

    public CertificateVersion(int version) {
        this.version = version;
    }
}
