/*
 * Sends a text body to a URL by HTTP or HTTPS POST on a background thread, and retries when the
 * server answers with a status other than 200. The constructor only parses the URL and keeps the
 * body. startPost launches a worker whose loop calls attemptPost until it succeeds, throws, or
 * uses up maxRetryCount attempts, then stores the result in post_status. Callers poll
 * getPost_status, which stays null until the worker ends.
 */
package eft.com.eftservicelib.downloader.upload;

import eft.com.Mal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Post
{
    @SuppressWarnings("FieldCanBeLocal")
    private final int CONNECT_TIMEOUT = 60000;

    /**
     * Of these values, this class assigns only POST_COMPLETE, POST_FAILED and POST_FAILED_COMMS to
     * post_status.
     */
    public enum POST_STATUS
    {
        POST_INIT,
        POST_COMPLETE,
        POST_IN_PROGRESS,
        POST_FAILED,
        POST_FAILED_COMMS,
        POST_STARTING,
        POST_COMMS_INITING,
        POST_COMMS_CANCELLED,
        POST_COMMS_CANCELLING
    }

    private URL postURL;
    private String postData;
    private Thread postThread;

    private POST_STATUS post_status;

    /**
     * Counts attempts across every run of startPost and is never reset. After a run that used
     * three attempts, a restart makes just one attempt (tryCount 4) before the loop condition
     * stops it.
     */
    private int tryCount = 0;
    private int maxRetryCount = 3;

    public Post ( String url, String postString )
    {
        try
        {
            // A malformed URL leaves postURL null. attemptPost then throws inside its try, and the
            // run ends with POST_FAILED.
            postURL = new URL ( url );
            postData = postString;
        }
        catch ( Exception ex )
        {
            ex.printStackTrace ();
        }
    }

    public void startPost ()
    {
        // A post that is still running is not started again. Once its thread has terminated, a new
        // run may start.
        if ( postThread != null && postThread.getState () != Thread.State.TERMINATED )
        {
            return;
        }

        postThread = new Thread ( new Runnable ()
        {
            // Makes one request. A thrown exception gives POST_FAILED, any status other than 200
            // gives POST_FAILED_COMMS (so 201 or 204 count as failures too), and 200 gives
            // POST_COMPLETE.
            private POST_STATUS attemptPost ()
            {

                try
                {
                    DataOutputStream out = null;

                    boolean isSSL = false;
                    String protocol = postURL.getProtocol ();

                    if ( ( "https" ).equalsIgnoreCase ( protocol ) )
                    {
                        isSSL = true;
                    }

                    HttpURLConnection urlConnection;
                    if (isSSL) {
                        urlConnection = (HttpsURLConnection) postURL.openConnection();
                    } else {
                        urlConnection = (HttpURLConnection) postURL.openConnection();
                    }

                    //add request header
                    urlConnection.setRequestMethod ( "POST" );
                    urlConnection.setDoInput ( true );
                    urlConnection.setDoOutput ( true );
                    // identity asks the server not to compress the reply, so the reader below can
                    // read it as plain text.
                    urlConnection.setRequestProperty ( "Accept-Encoding", "identity" );
                    urlConnection.setRequestProperty ( "Content-Type", "text/plain" );


                    if ( isSSL )
                    {
                        SSLContext ssl = Mal.getInstance ().getComms ().createMalConnection ().createSSLContext ( "liquid-ca.pem" );
                        ( (HttpsURLConnection) urlConnection ).setSSLSocketFactory ( ssl.getSocketFactory () );
                    }

                    urlConnection.setConnectTimeout ( CONNECT_TIMEOUT );
                    urlConnection.connect ();
                    out = new DataOutputStream ( urlConnection.getOutputStream () );


                    BufferedWriter writer = new BufferedWriter (
                            new OutputStreamWriter ( out, "UTF-8" ) );

                    // The body is encoded as UTF-8. Closing the writer ends the request body,
                    // which has to happen before getResponseCode reads the reply.
                    writer.write ( postData );

                    writer.flush ();

                    writer.close ();

                    int responseCode = urlConnection.getResponseCode ();
                    System.out.println ( "\nSending 'POST' request to URL : " + postURL.toString () );

                    System.out.println ( "Response Code : " + responseCode );

                    // an error status has its body, if any, in the error stream
                    InputStream body = responseCode < 400 ? urlConnection.getInputStream () : urlConnection.getErrorStream ();
                    // A null error stream is replaced by an empty one, so the read loop ends at
                    // once.
                    BufferedReader in = new BufferedReader (
                            new InputStreamReader ( body != null ? body : new ByteArrayInputStream ( new byte[0] ) ) );

                    String inputLine;
                    // The reply body is read only so it can be printed. Callers get just the
                    // status.
                    StringBuffer response = new StringBuffer ();

                    while ( ( inputLine = in.readLine () ) != null )
                    {
                        response.append ( inputLine );
                    }
                    in.close ();

                    System.out.println ( response.toString () );

                    out.close ();

                    if ( responseCode != 200 )
                    {
                        return POST_STATUS.POST_FAILED_COMMS;

                    }
                }
                catch ( Exception ex )
                {
                    ex.printStackTrace ();
                    return POST_STATUS.POST_FAILED;
                }

                return POST_STATUS.POST_COMPLETE;
            }

            @Override
            public void run ()
            {
                POST_STATUS status;

                do
                {
                    // With maxRetryCount 3 and a server that always answers 500, tryCount goes 1,
                    // 2, 3 and the loop stops with POST_FAILED_COMMS. An exception stops the loop
                    // after one attempt, since only POST_FAILED_COMMS repeats it.
                    tryCount++;
                    status = attemptPost ();

                } while ( status == POST_STATUS.POST_FAILED_COMMS && tryCount < maxRetryCount );

                // Set only once, after the loop, so readers see null while attempts are still
                // running.
                post_status = status;
            }
        } );
        postThread.start ();
    }

    public URL getPostURL ()
    {
        return postURL;
    }

    public POST_STATUS getPost_status ()
    {
        return post_status;
    }

    public int getTryCount ()
    {
        return tryCount;
    }

    public int getMaxRetryCount ()
    {
        return maxRetryCount;
    }

    /**
     * Read by the worker's loop condition. Because the loop is do-while, a value of 0 or less
     * still gives one attempt.
     */
    public void setMaxRetryCount ( int maxRetryCount )
    {
        this.maxRetryCount = maxRetryCount;
    }
}
