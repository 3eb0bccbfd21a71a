// Replacement for the ksoap2 SOAP client (not served by a registry): only what this library calls.
package org.ksoap2.transport;

/** SOAP over HTTPS, through the process's default HTTPS socket factory and hostname verifier. */
public class HttpsTransportSE extends HttpTransportSE
{
    public HttpsTransportSE( String host, int port, String file, int timeout )
    {
        super( "https://" + host + ":" + port + file, timeout );
    }
}
