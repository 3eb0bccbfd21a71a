// Replacement for the ksoap2 SOAP client (not served by a registry): only what this library calls.
package org.ksoap2.transport;

import java.io.IOException;

/** An HTTP answer that is neither 200 nor a SOAP Fault's 500. */
public class HttpResponseException extends IOException
{
    public final int statusCode;

    public HttpResponseException( String message, int statusCode )
    {
        super( message );
        this.statusCode = statusCode;
    }
}
