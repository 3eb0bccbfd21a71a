/*
 * Keeps one shared Mal that holds the application context, and exposes hardware, network, TLS and
 * folder helpers that read that context through the enclosing instance. initialise() creates the
 * instance, and intitialiseUI or intitialiseFiles stores the context; the folder, SSL and
 * uninstall helpers need that context before they are used. Each folder call reads the context's
 * files dir again, so replacing the context moves the folders with it.
 */
package eft.com;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Access to the terminal: its context, hardware, communications and file folders.
 * getInstance() is null until initialise() has run.
 */
public class Mal
{
    private static Mal instance = null;

    /**
     * Null until intitialiseUI runs; holding the application context rather than the given one
     * keeps an activity from being retained.
     */
    private Context context;
    private final Hardware hardware = new Hardware();
    private final Comms comms = new Comms();
    private final MalFile file = new MalFile();

    public static Mal getInstance()
    {
        return instance;
    }

    public static Mal initialise()
    {
        if ( instance == null )
        {
            instance = new Mal();
        }
        return instance;
    }

    /**
     * Each call replaces the stored context; the activity argument is not used.
     */
    public void intitialiseUI( Context ctx, Activity activity )
    {
        context = ctx.getApplicationContext();
    }

    /**
     * Initialises Mal with the context when needed; its folders are made when first asked for.
     */
    public static void intitialiseFiles( Context ctx )
    {
        // initialise() guarantees that the instance exists, and a context that is already set is
        // kept rather than replaced.
        if ( initialise().context == null )
        {
            instance.intitialiseUI( ctx, null );
        }
    }

    public Context getMalContext()
    {
        return context;
    }

    public Hardware getHardware()
    {
        return hardware;
    }

    public Comms getComms()
    {
        return comms;
    }

    public MalFile getFile()
    {
        return file;
    }

    public class Hardware
    {
        public void sleepMS( long ms )
        {
            try
            {
                Thread.sleep( ms );
            }
            catch ( InterruptedException e )
            {
                // Sleep clears the interrupt flag when it throws; setting the flag again lets
                // callers still see the interruption, while the sleep itself ends early.
                Thread.currentThread().interrupt();
            }
        }

        public String getSerialNumber()
        {
            return Build.SERIAL;
        }

        /**
         * Asks the package installer to remove the package; the result comes back to this app.
         */
        public boolean uninstallApp( String packageName )
        {
            try
            {
                // The installer reports the outcome by sending this broadcast back to this app's
                // own package.
                Intent result = new Intent( "eft.com.UNINSTALL_RESULT" ).setPackage( context.getPackageName() );
                PendingIntent sender = PendingIntent.getBroadcast( context, 0, result, PendingIntent.FLAG_IMMUTABLE );
                context.getPackageManager().getPackageInstaller().uninstall( packageName, sender.getIntentSender() );
                // True only means the request was handed to the installer; the removal itself
                // finishes later.
                return true;
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
                return false;
            }
        }
    }

    public class Comms
    {
        public boolean isWifiConnectedToNetwork( Context ctx )
        {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo wifi = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
            // getNetworkInfo returns null when the device has no Wi-Fi network type, and that
            // counts as not connected.
            return wifi != null && wifi.isConnected();
        }

        public MalConnection createMalConnection()
        {
            return new MalConnection();
        }
    }

    public class MalConnection
    {
        /**
         * An SSL context that trusts the PEM certificate of that name in the common folder.
         */
        public SSLContext createSSLContext( String pemName ) throws Exception
        {
            KeyStore keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
            // Loading with null creates an empty key store, so the PEM certificate below is its
            // only entry.
            keyStore.load( null, null );
            try ( InputStream in = new FileInputStream( new File( file.getCommonDir(), pemName ) ) )
            {
                // The certificate is stored with its file name as the alias; trust managers built
                // from this store accept only servers whose chain leads to it, not the system's
                // default authorities.
                keyStore.setCertificateEntry( pemName, CertificateFactory.getInstance( "X.509" ).generateCertificate( in ) );
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            tmf.init( keyStore );
            SSLContext ssl = SSLContext.getInstance( "TLS" );
            // No key managers are given, so no client certificate is offered; null randomness uses
            // the default source.
            ssl.init( null, tmf.getTrustManagers(), null );
            return ssl;
        }
    }

    public class MalFile
    {
        public String getCommonDir()
        {
            return folder( "common" );
        }

        public String getInstallDir()
        {
            return folder( "install" );
        }

        private String folder( String name )
        {
            File dir = new File( context.getFilesDir(), name );
            // The mkdirs result is not checked: an existing folder makes it return false, and that
            // case is still fine.
            dir.mkdirs();
            return dir.getPath();
        }
    }
}
