/*
 * Sends each message to the Android log at info level under the given tag.
 */
package eft.com.local.logger;

import android.util.Log;

public class MalLog
{
    public static void log( String tag, String msg )
    {
        Log.i( tag, msg );
    }
}
