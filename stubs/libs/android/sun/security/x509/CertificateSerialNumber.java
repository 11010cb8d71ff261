// Replacement for sun-security-android's android.sun.security.x509.CertificateSerialNumber (not served by the registries here):
// a small replacement with only the members AdbKeyStore calls; it holds the serial number.
package android.sun.security.x509;

public class CertificateSerialNumber {
    final int serial;

    public CertificateSerialNumber(int serial) {
        this.serial = serial;
    }
}
