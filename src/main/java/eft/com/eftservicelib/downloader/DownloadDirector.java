/*
 * Sends two broadcasts. One shows or hides a progress dialog with a title and message; the other
 * reports that an update ended, whether it succeeded and whether the configuration changed.
 */
package eft.com.eftservicelib.downloader;

import android.content.Context;
import android.content.Intent;

import eft.com.Mal;
import eft.com.eftservicelib.messages.IMessages;

/**
 * Tells the EFT service app how a download is going and how it ended.
 */
public class DownloadDirector
{
    public static void newProgressDialog( Context ctx, String title, String message, boolean show )
    {
        Intent intent = new Intent( IMessages.APP_SVC_PROGRESS_DIALOG );
        intent.putExtra( "Title", title );
        intent.putExtra( "Message", message );
        intent.putExtra( "Show", show );
        ctx.sendBroadcast( intent );
    }

    public static void updateComplete( boolean success, boolean configUpdated )
    {
        Intent intent = new Intent( IMessages.APP_UPDATE_COMPLETE_EVENT );
        intent.putExtra( "Success", success );
        intent.putExtra( "ConfigUpdated", configUpdated );
        // Goes through Mal's stored context, so Mal must have been initialised with one before
        // this is called.
        Mal.getInstance().getMalContext().sendBroadcast( intent );
    }
}
