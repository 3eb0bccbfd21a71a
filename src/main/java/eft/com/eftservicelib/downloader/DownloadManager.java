/*
 * Records the end of a download as three EnvCfg values, and each call overwrites the previous
 * ones.
 */
package eft.com.eftservicelib.downloader;

import eft.com.global.config.EnvCfg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps the outcome of the last download with its date.
 */
public class DownloadManager
{
    public static void setLastDownloadDate( String result, String reason )
    {
        EnvCfg cfg = EnvCfg.getInstance();
        // Uses the local time zone and a 24-hour clock, to the second.
        cfg.storeValue( "dmgr.LastDownloadDate", new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() ) );
        cfg.storeValue( "dmgr.LastDownloadResult", result );
        cfg.storeValue( "dmgr.LastDownloadReason", reason );
    }
}
