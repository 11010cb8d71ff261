// Replacement for sun-security-android's android.sun.security.x509.X509CertImpl (not served by the registries here):
// a small replacement with only the members AdbKeyStore calls; sign() hands on to BouncyCastle (X509v3CertificateBuilder, JcaContentSignerBuilder)
// and the result is the real X.509 certificate CertificateFactory reads back.
package android.sun.security.x509;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class X509CertImpl extends Certificate {
    private final X509CertInfo info;
    private Certificate signed;

    public X509CertImpl(X509CertInfo info) {
        super("X.509");
        this.info = info;
    }

    /**
     * Unlike the library class, which encodes the version stored in info, this stub never reads
     * the VERSION or ALGORITHM_ID fields: X509v3CertificateBuilder always produces a version 3
     * certificate, and the signature follows only the algorithm argument.
     */
    public void sign(PrivateKey key, String algorithm) throws CertificateException, IOException {
        org.bouncycastle.asn1.x500.X500Name issuer =
                new org.bouncycastle.asn1.x500.X500Name(((CertificateIssuerName) info.fields.get(X509CertInfo.ISSUER)).name.name);
        org.bouncycastle.asn1.x500.X500Name subject =
                new org.bouncycastle.asn1.x500.X500Name(((CertificateSubjectName) info.fields.get(X509CertInfo.SUBJECT)).name.name);
        CertificateValidity validity = (CertificateValidity) info.fields.get(X509CertInfo.VALIDITY);
        int serial = ((CertificateSerialNumber) info.fields.get(X509CertInfo.SERIAL_NUMBER)).serial;
        PublicKey publicKey = ((CertificateX509Key) info.fields.get(X509CertInfo.KEY)).key;
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, BigInteger.valueOf(serial),
                validity.notBefore, validity.notAfter, subject, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        try {
            byte[] encoded = builder.build(new JcaContentSignerBuilder(algorithm).build(key)).getEncoded();
            signed = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (OperatorCreationException e) {
            throw new CertificateException(e);
        }
    }

    private Certificate signed() {
        if (signed == null) throw new IllegalStateException("X509CertImpl is not signed yet");
        return signed;
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return signed().getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        signed().verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        signed().verify(key, sigProvider);
    }

    @Override
    public PublicKey getPublicKey() {
        return ((CertificateX509Key) info.fields.get(X509CertInfo.KEY)).key;
    }

    @Override
    public String toString() {
        return signed == null ? "X509CertImpl (unsigned)" : signed.toString();
    }
}
