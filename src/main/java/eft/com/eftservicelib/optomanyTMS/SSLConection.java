/*
 * Sends SOAP envelopes to the TMS update service through ksoap2, over plain HTTP for the QA
 * environment and over HTTPS on port 443 otherwise. doTrans reads OptoSoapCfg.currentEnvironment
 * to choose the transport and retries the chosen path up to three times. Each attempt reports only
 * whether the call finished without an exception. Before each HTTPS attempt, allowAllSSL replaces
 * the process-wide HttpsURLConnection hostname verifier and socket factory with ones backed by the
 * platform's default verifier and trust store.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SSLConection {
    /**
     * Built on the first allowAllSSL call that succeeds and reused after that; if construction
     * throws, it stays null and the next call tries again.
     */
    private static TrustManager[] trustManagers;

    /**
     * Captured at class load, before allowAllSSL replaces the default, so the wrapper installed
     * there delegates to the platform verifier rather than to itself.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Wraps the first X509TrustManager of the default factory and forwards each check to it, so
     * every certificate decision is the platform's.
     */
    private static class PlatformX509TrustManager implements
            X509TrustManager {
        private final X509TrustManager platformTrustManager;

        PlatformX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's installed CA certificates.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
            // Thrown as NoSuchAlgorithmException so that allowAllSSL's existing catch logs it.
            if (found == null) {
                throw new NoSuchAlgorithmException("No X509TrustManager available");
            }
            platformTrustManager = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            platformTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            platformTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platformTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Installs the platform's default hostname verifier and trust manager
     */
    public static void allowAllSSL() {

        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
            }
        });

        try {
            if (trustManagers == null) {
                trustManagers = new TrustManager[]{new PlatformX509TrustManager()};
            }
            // A new context is created on each call but reuses the cached trust managers; null key
            // managers mean no client certificate is presented.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context
                    .getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            // On failure the error is logged and the previous default socket factory stays
            // installed, although the hostname verifier has already been replaced by this point.
            Log.e("allowAllSSL", e.toString());
        } catch (KeyManagementException e) {
            Log.e("allowAllSSL", e.toString());
        } catch (KeyStoreException e) {
            Log.e("allowAllSSL", e.toString());
        }
    }

    /**
     * Used to contact the TMS server without using ssl
     *
     * @param SOAP_ACTION   SOAP action of the call
     * @param URL           server host
     * @param envelope      message to be sent to server
     * @return true if the call completed
     */
    private boolean doNonSSLComms(String SOAP_ACTION, String URL, SoapSerializationEnvelope envelope) {
        boolean result = false;

        final HttpTransportSE httpTransport = new HttpTransportSE("http://" + URL + "/UpdateServiceEntryPoint.svc/soap", 10000);
        // Debug mode makes the transport keep requestDump, which is logged after a successful
        // call.
        httpTransport.debug = true;
        ArrayList<HeaderProperty> headerProperty = new ArrayList<HeaderProperty>();
        headerProperty.add(new HeaderProperty("Host", URL));
        headerProperty.add(new HeaderProperty("POST", URL + " HTTP/1.1"));
        headerProperty.add(new HeaderProperty("Connection", "Close"));


        Logger.getLogger(HttpTransportSE.class.getName()).setLevel(Level.ALL);

        try {
            Log.i("IOLOG", "TIME BEFORE NON SSL:" + System.currentTimeMillis());
            // ksoap2 parses the reply into the envelope that was passed in, so callers read the
            // response from that envelope when this method returns true.
            httpTransport.call(SOAP_ACTION, envelope, headerProperty);
            Log.i("IOLOG", "TIME AFTER  NON SSL:" + System.currentTimeMillis());
            Log.i("REQUEST", httpTransport.requestDump);
            result  = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("IOLOG", "TIME AFTER  NON SSL:" + System.currentTimeMillis());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.i("IOLOG", "TIME AFTER  NON SSL:" + System.currentTimeMillis());
        }

        return result;
    }

    /**
     * Used for making connections to the server using ssl
     *
     * @param SOAP_ACTION SOAP action of the call
     * @param URL         server host
     * @param envelope    message sent to server
     * @return true if the call completed
     */
    private boolean doSSLComms(String SOAP_ACTION, String URL, SoapSerializationEnvelope envelope) {
        boolean result = false;
        final HttpsTransportSE httpTransport = new HttpsTransportSE(URL, 443, "/UpdateServiceEntryPoint.svc/soap", 10000);

        try {


            // Called on every attempt, so the default socket factory and verifier are in place
            // before the transport opens its connection.
            allowAllSSL();


            httpTransport.debug = true;
            ArrayList<HeaderProperty> headerProperty = new ArrayList<HeaderProperty>();
            headerProperty.add(new HeaderProperty("Host", URL));
            headerProperty.add(new HeaderProperty("POST", URL + " HTTP/1.1"));
            headerProperty.add(new HeaderProperty("Connection", "Keep-Alive"));


            Logger.getLogger(HttpTransportSE.class.getName()).setLevel(Level.ALL);


            Log.i("IOLOG", "TIME BEFORE SSL:" + System.currentTimeMillis());
            httpTransport.call(SOAP_ACTION, envelope, headerProperty);
            Log.i("IOLOG", "TIME AFTER  SSL:" + System.currentTimeMillis());

            Log.i("REQUEST", httpTransport.requestDump);
            result = true;
        } catch (HttpResponseException e){
            // String.valueOf turns a null exception message into "null", because Android's Log
            // methods throw when given a null message.
            Log.i("HTTPLOG",String.valueOf(e.getMessage()));
            Log.i("IOLOG", "TIME AFTER  SSL:" + System.currentTimeMillis());
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.i("IOLOG",String.valueOf(e.getMessage()));
            Log.i("IOLOG", "TIME AFTER  SSL:" + System.currentTimeMillis());
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            Log.i("XMLLOG",String.valueOf(e.getMessage()));
            Log.i("IOLOG", "TIME AFTER  SSL:" + System.currentTimeMillis());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends the envelope to the TMS, trying up to three times
     *
     * @param SOAP_ACTION   SOAP action of the call
     * @param URL           server host
     * @param envelope      msg sent to the server
     * @return true if one of the attempts completed
     */
    public boolean doTrans(String SOAP_ACTION, String URL, SoapSerializationEnvelope envelope) {
        int retries = 0;
        boolean result = false;
        boolean disableSSL = false;
        // Reads the static set by the latest OptoSoapCfg construction; if none has happened yet,
        // its initial TMS_QA applies and plain HTTP is used.
        if(OptoSoapCfg.currentEnvironment == OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA){
            disableSSL = true;
        }

        //trim memory
        System.gc();


        // Stops at the first attempt that returns true, so there are at most three calls; for
        // example, a timeout followed by a success makes two attempts and returns true.
        while (!result && retries < 3) {
            if (disableSSL) {
                result = doNonSSLComms(SOAP_ACTION, URL, envelope);
            } else {
                result = doSSLComms(SOAP_ACTION, URL, envelope);
            }
            retries++;
        }

        // After the loop, retries is between 1 and 3; it reaches 3 only when the first two
        // attempts failed, whatever the third returned.
        if (retries == 3) {
            Log.i("IOLOG", "Out of retries");
        }
        return result;
    }
}
