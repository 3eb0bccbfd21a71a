/*
 * Copies a file into Mal's install folder under its own name, replacing any file of that name.
 * Reports RES_INSTALLED, or RES_UNKNOWN when any exception occurs; the single instance is made on
 * first use.
 */
package eft.com.eftservicelib.downloader.download;

import eft.com.Mal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Places a downloaded or generated file in Mal's install folder, from where
 * Messages.sendAppUpdateRequest hands it to the installer app.
 */
public class ResourceInstaller
{
    public enum INSTALL_RESULT
    {
        RES_INSTALLED,
        RES_UNKNOWN
    }

    private static ResourceInstaller instance = null;

    public static ResourceInstaller getInstance()
    {
        if ( instance == null )
        {
            instance = new ResourceInstaller();
        }
        return instance;
    }

    public INSTALL_RESULT installResource( String path )
    {
        try
        {
            File src = new File( path );
            // A source /cache/app.apk becomes install/app.apk; getInstallDir creates the folder
            // first if it is needed.
            Files.copy( src.toPath(), new File( Mal.getInstance().getFile().getInstallDir(), src.getName() ).toPath(), StandardCopyOption.REPLACE_EXISTING );
            return INSTALL_RESULT.RES_INSTALLED;
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            return INSTALL_RESULT.RES_UNKNOWN;
        }
    }
}
