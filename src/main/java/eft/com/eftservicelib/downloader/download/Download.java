/*
 * Fetches one URL into the app's cache folder on a background thread, naming the file after the
 * last part of the URL path. Callers poll getDownload_status and getDownloadProgress. Only the
 * download thread writes these two fields, and they are volatile so the polling thread sees each
 * new value. Status goes from DOWNLOAD_INIT to DOWNLOAD_IN_PROGRESS and ends as DOWNLOAD_COMPLETE,
 * DOWNLOAD_FAILED or DOWNLOAD_FAILED_COMMS.
 */
package eft.com.eftservicelib.downloader.download;

import eft.com.Mal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a local file on its own thread.
 */
public class Download
{
    @SuppressWarnings("FieldCanBeLocal")
    private final int CONNECT_TIMEOUT = 60000;

    public enum DOWNLOAD_STATUS
    {
        DOWNLOAD_INIT,
        DOWNLOAD_IN_PROGRESS,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_FAILED,
        DOWNLOAD_FAILED_COMMS
    }

    private URL downloadURL;
    private String localFilePath;
    private Thread downloadThread;

    private volatile DOWNLOAD_STATUS download_status = DOWNLOAD_STATUS.DOWNLOAD_INIT;
    private volatile int downloadProgress = 0;

    public Download ( String url )
    {
        try
        {
            downloadURL = new URL ( url );
            // getPath drops any query, so a URL path /files/app.apk becomes app.apk in the cache
            // folder. A malformed URL leaves both fields null.
            localFilePath = new File ( Mal.getInstance ().getMalContext ().getCacheDir (), new File ( downloadURL.getPath () ).getName () ).getPath ();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace ();
        }
    }

    /**
     * @param overwrite : delete a file already at the local path before downloading
     */
    public void startDownload ( boolean overwrite )
    {
        // A call while the thread is still running is ignored; once that thread has terminated, a
        // new thread starts the download again.
        if ( downloadThread != null && downloadThread.getState () != Thread.State.TERMINATED )
        {
            return;
        }

        if ( overwrite )
        {
            // Opening the output stream below truncates the file anyway; this delete also matters
            // when the request fails before that point.
            new File ( localFilePath ).delete ();
        }

        // Set before the thread starts, so a caller polling straight after this method sees
        // IN_PROGRESS rather than an earlier final state.
        download_status = DOWNLOAD_STATUS.DOWNLOAD_IN_PROGRESS;
        downloadThread = new Thread ( new Runnable ()
        {
            @Override
            public void run ()
            {
                try
                {
                    HttpURLConnection urlConnection = (HttpURLConnection) downloadURL.openConnection ();
                    urlConnection.setConnectTimeout ( CONNECT_TIMEOUT );

                    // getResponseCode makes the connection, so connect errors end as
                    // DOWNLOAD_FAILED. Any status other than 200, 206 and 404 alike, ends as
                    // DOWNLOAD_FAILED_COMMS with nothing written.
                    if ( urlConnection.getResponseCode () != 200 )
                    {
                        download_status = DOWNLOAD_STATUS.DOWNLOAD_FAILED_COMMS;
                        return;
                    }

                    // Returns -1 when the server sends no length; progress then stays where it was
                    // until completion.
                    long total = urlConnection.getContentLengthLong ();
                    long done = 0;
                    byte[] buff = new byte[4096];
                    int nLen;

                    try ( InputStream in = urlConnection.getInputStream (); OutputStream out = new FileOutputStream ( localFilePath ) )
                    {
                        while ( ( nLen = in.read ( buff ) ) > 0 )
                        {
                            out.write ( buff, 0, nLen );
                            done += nLen;
                            if ( total > 0 )
                            {
                                // Capped at 99 so that only the completed stream reports 100; 2048
                                // of 4096 bytes gives 50.
                                downloadProgress = (int) Math.min ( 99, done * 100 / total );
                            }
                        }
                    }

                    // complete before progress reaches 100, so a caller waiting on progress sees the status
                    download_status = DOWNLOAD_STATUS.DOWNLOAD_COMPLETE;
                    downloadProgress = 100;
                }
                catch ( Exception ex )
                {
                    ex.printStackTrace ();
                    // A failure mid-stream leaves a partial file at localFilePath.
                    download_status = DOWNLOAD_STATUS.DOWNLOAD_FAILED;
                }
            }
        } );
        downloadThread.start ();
    }

    public int getDownloadProgress ()
    {
        return downloadProgress;
    }

    public boolean isCancelled ()
    {
        return downloadThread != null && downloadThread.isInterrupted ();
    }

    public DOWNLOAD_STATUS getDownload_status ()
    {
        return download_status;
    }

    public String getLocalFilePath ()
    {
        return localFilePath;
    }
}
