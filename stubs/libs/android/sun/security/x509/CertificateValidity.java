// Replacement for sun-security-android's android.sun.security.x509.CertificateValidity (not served by the registries here):
// a small replacement with only the members AdbKeyStore calls; it holds notBefore / notAfter.
package android.sun.security.x509;

import java.util.Date;

public class CertificateValidity {
    final Date notBefore;
    final Date notAfter;

    public CertificateValidity(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }
}
