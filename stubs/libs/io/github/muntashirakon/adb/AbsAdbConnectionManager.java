// Replacement for libadb-android's AbsAdbConnectionManager (not served by the registries here): a small
// replacement with only the members the app calls. connect() and openStream() speak the ADB wire protocol
// through com.tananaev:adblib, authenticating with the app's own key pair; pair() is a plain exchange with
// the TV box stand-in (ADB pairing, TLS + SPAKE2, has no served package): one line
// "PAIR <code> <base64 public key>" out, one line "OK" or "FAIL <reason>" back.
package io.github.muntashirakon.adb;

import com.tananaev.adblib.AdbAuthenticationFailedException;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

public abstract class AbsAdbConnectionManager {
    private int api;
    private boolean throwOnUnauthorised;
    private long timeoutMillis = TimeUnit.SECONDS.toMillis(60);
    private AdbConnection connection;
    private volatile boolean connected;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    public void setApi(int api) {
        this.api = api;
    }

    public void setThrowOnUnauthorised(boolean throwOnUnauthorised) {
        this.throwOnUnauthorised = throwOnUnauthorised;
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        timeoutMillis = unit.toMillis(timeout);
    }

    /**
     * Opens TCP to host:port and waits for the device's CNXN. A refused TCP connect throws its own
     * ConnectException; a device that never sends CNXN (it closes after our AUTH, rejects the signature
     * or lets the timeout pass) throws an IOException saying the key was rejected (unauthorized).
     */
    public boolean connect(String host, int port) throws IOException, InterruptedException {
        disconnect();
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), (int) Math.min(timeoutMillis, Integer.MAX_VALUE));
        KeyPair keyPair = new KeyPair(getCertificate().getPublicKey(), getPrivateKey());
        AdbCrypto crypto = AdbCrypto.loadAdbKeyPair(data -> Base64.getEncoder().encodeToString(data), keyPair);
        AdbConnection adb = AdbConnection.create(socket, crypto);
        boolean ok;
        try {
            ok = adb.connect(timeoutMillis, TimeUnit.MILLISECONDS, throwOnUnauthorised);
        } catch (AdbAuthenticationFailedException | IOException e) {
            adb.close();
            throw new IOException("ADB authentication failed: key rejected by peer (unauthorized) at "
                    + host + ":" + port, e);
        }
        if (!ok) {
            adb.close();
            throw new IOException("ADB authentication timed out: key not accepted (unauthorized) at "
                    + host + ":" + port);
        }
        connection = adb;
        connected = true;
        return true;
    }

    public boolean isConnected() {
        AdbConnection adb = connection;
        if (!connected || adb == null) return false;
        try {
            // adblib answers at once while its reader runs, and throws once the device has gone.
            adb.getMaxData();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void disconnect() throws IOException {
        connected = false;
        AdbConnection adb = connection;
        connection = null;
        if (adb != null) adb.close();
    }

    public AdbStream openStream(String service) throws IOException, InterruptedException {
        AdbConnection adb = connection;
        if (adb == null) throw new IOException("ADB not connected");
        return new AdbStream(adb.open(service));
    }

    public boolean pair(String host, int port, String pairingCode) throws IOException {
        String publicKey = Base64.getEncoder().encodeToString(getCertificate().getPublicKey().getEncoded());
        try (Socket socket = new Socket()) {
            int timeout = (int) Math.min(timeoutMillis, Integer.MAX_VALUE);
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            OutputStream out = socket.getOutputStream();
            out.write(("PAIR " + pairingCode + " " + publicKey + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                    .readLine();
            if (answer == null) throw new IOException("Pairing failed: no answer from " + host + ":" + port);
            answer = answer.trim();
            if (answer.equals("OK")) return true;
            if (answer.startsWith("FAIL")) throw new IOException("Pairing failed: " + answer.substring(4).trim());
            throw new IOException("Pairing failed: unexpected answer " + answer);
        }
    }
}
