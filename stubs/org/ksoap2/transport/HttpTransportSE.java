// Replacement for the ksoap2 SOAP client (not served by a registry): only what this library calls.
package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** SOAP 1.1 over HTTP: posts the envelope and reads the reply (a Fault comes with HTTP 500). */
public class HttpTransportSE
{
    protected final String url;
    protected final int timeout;
    public boolean debug;
    public String requestDump;

    public HttpTransportSE( String url, int timeout )
    {
        this.url = url;
        this.timeout = timeout;
    }

    public void call( String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers ) throws IOException, XmlPullParserException
    {
        SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
        byte[] request = env.createRequest().getBytes( StandardCharsets.UTF_8 );
        // Only the request is kept; with debug set, ksoap2 also keeps the reply in responseDump,
        // which this stub lacks.
        if ( debug )
            requestDump = new String( request, StandardCharsets.UTF_8 );

        HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
        connection.setConnectTimeout( timeout );
        connection.setReadTimeout( timeout );
        connection.setDoOutput( true );
        connection.setRequestMethod( "POST" );
        connection.setRequestProperty( "SOAPAction", "\"" + soapAction + "\"" );
        connection.setRequestProperty( "Content-Type", "text/xml;charset=utf-8" );
        if ( headers != null )
        {
            for ( HeaderProperty h : headers )
                connection.setRequestProperty( h.getKey(), h.getValue() );
        }
        try ( OutputStream out = connection.getOutputStream() )
        {
            out.write( request );
        }

        int code = connection.getResponseCode();
        if ( code != 200 && code != 500 )
            throw new HttpResponseException( "HTTP request failed, HTTP status: " + code, code );
        try ( InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream() )
        {
            env.parseResponse( in );
        }
    }
}
