/*
 * Wraps another HostnameVerifier and adds public-key pinning. verify first asks the delegate, and
 * only if it accepts are the peer's certificates checked against a fixed list of Base64 SHA-256
 * hashes. Hosts whose name is empty or lacks the pinned substring skip the pin check and pass on
 * the delegate's result alone.
 */
package com.solderia.rippleeffectmaker.security;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class PinningHostnameVerifier implements HostnameVerifier {

    private final HostnameVerifier delegate;
    private ArrayList<String> pins;

    public PinningHostnameVerifier(final HostnameVerifier delegate) {
        this.delegate = delegate;
        pins = new ArrayList<>();
        // Accepted pins, each a Base64 SHA-256 digest of a certificate's encoded public key,
        // compared as exact strings.
        pins.add("4XNNQulfb78LgTt5kul/Q6Omt4qg+AABYDQcZpPZ2Qg=");
        pins.add("++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=");
        pins.add("f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=");
        pins.add("47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=");
    }

    public boolean verifyPins(X509Certificate[] chain, String hostname) throws SSLException {
        // Only the pinned host is checked against the public key hashes
        if (TextUtils.isEmpty(hostname) || !hostname.contains("pinned-host.example"))
            return true;
        MessageDigest sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
            String chainInfo = "";
            for (X509Certificate cert : chain) {
                byte[] publickey = cert.getPublicKey().getEncoded();
                sha256.update(publickey, 0, publickey.length);
                // digest() resets the digest, so each certificate's key is hashed on its own; one
                // matching certificate anywhere in the chain accepts, and none gives false.
                String pin = Base64.encodeToString(sha256.digest(), Base64.NO_WRAP);
                chainInfo = chainInfo + "    sha256/" + pin + " : " + cert.getSubjectDN().toString() + "\n";
                if (pins.contains(pin)) return true;
            }

        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }

        return false;
    }

    @Override
    public boolean verify(String s, SSLSession sslSession) {
        if (delegate.verify(s, sslSession)) {
            try {
                // A missing SHA-256 algorithm surfaces as an unchecked RuntimeException, since
                // verify cannot throw checked exceptions.
                return verifyPins((X509Certificate[]) sslSession.getPeerCertificates(), s);
            } catch (SSLException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }
}
