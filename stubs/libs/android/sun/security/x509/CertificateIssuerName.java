// Replacement for sun-security-android's android.sun.security.x509.CertificateIssuerName (not served by the registries here):
// a small replacement with only the members AdbKeyStore calls; it holds the issuer's X500Name.
package android.sun.security.x509;

public class CertificateIssuerName {
    final X500Name name;

    public CertificateIssuerName(X500Name name) {
        this.name = name;
    }
}
