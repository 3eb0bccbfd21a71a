/*
 * Performs one blocking HTTP or HTTPS GET and keeps its status code and body for the caller. The
 * constructor starts a worker thread that runs doGet, then polls the shared volatile responseCode
 * every 500 ms until it leaves 0. doGet stores the body in responseData first and sets
 * responseCode last, so once the constructor returns both getters hold the outcome. A failure
 * inside doGet sets responseCode to -1, which also ends the wait.
 */
package eft.com.eftservicelib.downloader.upload;

import eft.com.Mal;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Get
{
    @SuppressWarnings("FieldCanBeLocal")
    private final int CONNECT_TIMEOUT = 60000;
    private URL getURL;
    /**
     * 0 means the request is still running. The success path stores the HTTP status and the catch
     * stores -1, and either value ends the constructor's wait.
     */
    volatile int responseCode = 0;
    /**
     * Null until doGet reaches the read. After a failure it may be null or hold only part of the
     * body.
     */
    StringBuffer responseData;

    public Get ( String url,byte[] data )
    {
        // The calling thread blocks in this constructor until the worker finishes, so it stalls
        // for the whole request, up to the connect timeout and beyond.
        Thread gThread = new Thread( new _Get( url ) );
        gThread.start();
        while ( responseCode == 0 )
        {
            Mal.getInstance().getHardware().sleepMS( 500 );
        }
    }

    public void doGet( String url, String data )
    {
        try
        {
            getURL = new URL(url);

            boolean isSSL = false;
            String protocol = getURL.getProtocol();

            if ( ("https").equalsIgnoreCase( protocol ) )
            {
                isSSL = true;
            }
            HttpURLConnection urlConnection;
            // The connection is cast to HTTPS so the custom socket factory below can be set before
            // connect().
            if ( isSSL )
            {
                urlConnection = (HttpsURLConnection) getURL.openConnection();
            }
            else
            {
               urlConnection = (HttpURLConnection) getURL.openConnection();
            }

            //add request header
            urlConnection.setRequestMethod("GET");

            urlConnection.setDoInput( true );
            urlConnection.setDoOutput( false );


            if ( isSSL )
            {
                // For HTTPS, TLS uses the socket factory of a context that the Mal comms layer
                // builds from the named PEM file. It must be set before connect().
                SSLContext ssl = Mal.getInstance().getComms().createMalConnection ().createSSLContext ( "liquidtms.pem" );
                ((HttpsURLConnection)urlConnection).setSSLSocketFactory ( ssl.getSocketFactory() );
            }

            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.connect();
            System.out.println("\nSending 'GET' request to URL : " + getURL.toString());
            System.out.println("Response Code : " + urlConnection.getResponseCode());

            // an error status has its body, if any, in the error stream
            InputStream body = urlConnection.getResponseCode() < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            // If the error stream is null, meaning there is no body, an empty stream is read
            // instead, so the loop ends at once and responseData stays empty.
            BufferedReader in = new BufferedReader( new InputStreamReader(body != null ? body : new ByteArrayInputStream(new byte[0])));

            String inputLine;
            responseData = new StringBuffer();

            // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
            while ((inputLine = in.readLine()) != null)
            {
                responseData.append ( inputLine );
            }
            in.close ();

            // Written after responseData, so the constructor, which is watching this volatile
            // field, sees the finished body.
            responseCode = urlConnection.getResponseCode();

            System.out.println ( responseData.toString () );
        }
        catch(Exception ex)
        {
            // -1 marks failure and ends the constructor's polling loop.
            responseCode = -1;

            ex.printStackTrace();
        }

    }

    private class _Get implements Runnable
    {
        String url;
        public _Get( String iurl )
        {
            url = iurl;
        }
        public void run()
        {
            doGet ( url,null );
        }
    }

    public int getResponseCode ()
    {
        return responseCode;
    }

    public  StringBuffer getResponseData ()
    {
        return responseData;
    }

    public URL getGetURL ()
    {
        return getURL;
    }
}
