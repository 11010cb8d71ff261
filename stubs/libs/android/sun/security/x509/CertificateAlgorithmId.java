// Replacement for sun-security-android's android.sun.security.x509.CertificateAlgorithmId (not served by the registries here):
// a small replacement with only the members AdbKeyStore calls; it holds the AlgorithmId for X509CertInfo.
package android.sun.security.x509;

public class CertificateAlgorithmId {
    final AlgorithmId algorithmId;

    public CertificateAlgorithmId(AlgorithmId algorithmId) {
        this.algorithmId = algorithmId;
    }
}
