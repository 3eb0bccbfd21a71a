package eft.com.global.platform;

import android.content.pm.PackageManager;
import android.os.Build;

import eft.com.Mal;

/**
 * What the terminal's card readers support, as the device reports it.
 */
public class EFTPLatform
{
    /** The chip reader comes with the card terminal's own hardware. */
    public static boolean hasEMV()
    {
        return "PAX".equalsIgnoreCase( Build.MANUFACTURER );
    }

    public static boolean hasCTLS()
    {
        return Mal.getInstance().getMalContext().getPackageManager().hasSystemFeature( PackageManager.FEATURE_NFC );
    }
}
