// Replacement for sun-security-android's android.sun.security.x509.AlgorithmId (not served by the registries here):
// a small replacement with only the members AdbKeyStore calls; it names a signature algorithm.
package android.sun.security.x509;

public class AlgorithmId {
    final String name;

    private AlgorithmId(String name) {
        this.name = name;
    }

    public static AlgorithmId get(String name) {
        return new AlgorithmId(name);
    }
}
