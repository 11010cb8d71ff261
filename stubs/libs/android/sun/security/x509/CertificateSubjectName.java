// Replacement for sun-security-android's android.sun.security.x509.CertificateSubjectName (not served by the registries here):
// a small replacement with only the members AdbKeyStore calls; it holds the subject's X500Name.
package android.sun.security.x509;

public class CertificateSubjectName {
    final X500Name name;

    public CertificateSubjectName(X500Name name) {
        this.name = name;
    }
}
