package com.solderia.rippleeffectmaker.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinningHostnameVerifierTest {
    private static final String CERT = "MIIBXTCCAQOgAwIBAgIIZNtZ9ZhCjEAwCgYIKoZIzj0EAwIwIjEgMB4GA1UEAxMX"
            + "YXBpLnBpbm5lZC1ob3N0LmV4YW1wbGUwIBcNMjYxMjE1MjAxMTE5WhgPMjEyNjEx"
            + "MjEyMDExMTlaMCIxIDAeBgNVBAMTF2FwaS5waW5uZWQtaG9zdC5leGFtcGxlMFkw"
            + "EwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEZJa/KSRDNsMABtmUIGRISZTZETd5ZqxP"
            + "p4ZuoaeeL08wkRGzIGfP6zm3ZMBGHw1LaBYO9+QxeG+G7OX/12Kkf6MhMB8wHQYD"
            + "VR0OBBYEFKMrXs7hMLb2U3yDCByBnqkCpizaMAoGCCqGSM49BAMCA0gAMEUCIGS5"
            + "DqH/2mIxw0zEY4shhePhB+OllTbHtuDaHPnBM9eYAiEA5OF/4IVRGi+S7TJ4Ijws"
            + "sK8bCYZlfbRcrHo6Q7I2DW8=";

    @Test
    public void unpinnedHostsPassAndAnUnlistedKeyIsRefused() throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(CERT, Base64.DEFAULT)));
        HostnameVerifier accepting = (host, session) -> true;
        PinningHostnameVerifier verifier = new PinningHostnameVerifier(accepting);
        X509Certificate[] chain = {cert};

        assertTrue(verifier.verifyPins(chain, "api.example"));
        assertTrue(verifier.verifyPins(chain, ""));
        assertFalse(verifier.verifyPins(chain, "api.pinned-host.example"));
    }
}
