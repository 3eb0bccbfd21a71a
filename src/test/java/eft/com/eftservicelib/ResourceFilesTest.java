/*
 * Robolectric tests for the file side of EFTServiceLib and for Messages.sendAppUpdateRequest. They
 * cover copying files given as content URIs, copying an asset only when sizes differ, starting and
 * uninstalling a resource app, and sharing the common and install folders through FileProvider
 * URIs. setUp points Mal and FileProvider at each test's files dir. drainAsyncTasks waits for
 * library work queued on AsyncTask before results are checked.
 */
package eft.com.eftservicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import eft.com.Mal;
import eft.com.eftservicelib.messages.IMessages;
import eft.com.eftservicelib.messages.Messages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResourceFilesTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test has its own files dir, while Mal and FileProvider keep theirs in statics. */
    @Before
    public void setUp() throws Exception
    {
        // Mal is a static singleton, so it must be given this test's application; otherwise it
        // would keep the previous test's context and folders.
        Mal.initialise().intitialiseUI( app, null );
        // FileProvider keeps parsed path settings per authority in the static sCache map; clearing
        // it makes URIs resolve against this test's files dir.
        Field cache = FileProvider.class.getDeclaredField( "sCache" );
        cache.setAccessible( true );
        ( (Map<?, ?>) cache.get( null ) ).clear();
    }

    /** Waits for the AsyncTask work queued so far, which then is seen by this thread. */
    static void drainAsyncTasks() throws Exception
    {
        FutureTask<Void> marker = new FutureTask<>( () -> null );
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this empty task has run,
        // every task queued before it has finished. get also makes their writes visible here, and
        // it fails with a timeout after 20 s.
        AsyncTask.SERIAL_EXECUTOR.execute( marker );
        marker.get( 20, TimeUnit.SECONDS );
    }

    static File write( String dir, String name, String text ) throws Exception
    {
        File f = new File( dir, name );
        Files.write( f.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
        return f;
    }

    static String read( File f ) throws Exception
    {
        return new String( Files.readAllBytes( f.toPath() ), StandardCharsets.UTF_8 );
    }

    /**
     * Reads through the content resolver, so this passes only if the URI resolves through the
     * FileProvider.
     */
    private String read( Uri uri ) throws Exception
    {
        try ( InputStream in = app.getContentResolver().openInputStream( uri ) )
        {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    private void install( String packageName )
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with the shadow package manager so the library finds it installed.
        shadowOf( app.getPackageManager() ).installPackage( info );
    }

    @Test
    public void copyResourcesCopiesContentUrisAndDeletesOriginalsWhenAsked() throws Exception
    {
        String common = Mal.getInstance().getFile().getCommonDir();
        File a = write( common, "a.txt", "alpha" );
        File b = write( common, "b.txt", "beta" );
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add( FileProvider.getUriForFile( app, "eft.com.eftservice", a ) );
        uris.add( FileProvider.getUriForFile( app, "eft.com.eftservice", b ) );
        Intent intent = new Intent().putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );
        File dest = new File( app.getFilesDir(), "copied" );
        dest.mkdirs();

        // With deletion off, each URI is copied into dest under its file name and the originals
        // stay.
        EFTServiceLib.copyResources( app, intent, dest.getPath(), false );
        assertEquals( "alpha", read( new File( dest, "a.txt" ) ) );
        assertEquals( "beta", read( new File( dest, "b.txt" ) ) );
        assertTrue( a.exists() );

        // a copy that fails keeps the originals, even when asked to delete them
        EFTServiceLib.copyResources( app, intent, new File( dest, "missing" ).getPath(), true );
        assertTrue( a.exists() );
        assertTrue( b.exists() );

        // Deleting one copy shows that the next call writes it again; after a successful copy with
        // deletion on, both originals are gone.
        new File( dest, "a.txt" ).delete();
        EFTServiceLib.copyResources( app, intent, dest.getPath(), true );
        assertEquals( "alpha", read( new File( dest, "a.txt" ) ) );
        assertFalse( a.exists() );
        assertFalse( b.exists() );
    }

    @Test
    public void copyFileFromAssetsSkipsAFileOfTheSameSize() throws Exception
    {
        String asset;
        try ( InputStream in = app.getAssets().open( "opto_cfg_upgrade.sql" ) )
        {
            asset = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
        File dest = new File( app.getFilesDir(), "upgrade.sql" );

        EFTServiceLib.copyFileFromAssets( app, "opto_cfg_upgrade.sql", dest.getPath() );
        assertEquals( asset, read( dest ) );
        // the mode is set by a chmod process: wait for its owner execute bit, then no one else may write
        for ( int i = 0; i < 250 && !Files.getPosixFilePermissions( dest.toPath() ).contains( PosixFilePermission.OWNER_EXECUTE ); i++ )
            Thread.sleep( 20 );
        // The wait above lasts at most 250 × 20 ms = 5 s before this check runs anyway.
        assertEquals( "rwxr--r--", PosixFilePermissions.toString( Files.getPosixFilePermissions( dest.toPath() ) ) );

        // Every non-space character becomes x, so for an ASCII asset the byte count is unchanged;
        // the library sees the same size and leaves this content in place.
        String sameSize = asset.replaceAll( "\\S", "x" );
        write( dest.getParent(), dest.getName(), sameSize );
        EFTServiceLib.copyFileFromAssets( app, "opto_cfg_upgrade.sql", dest.getPath() );
        assertEquals( sameSize, read( dest ) );

        // Five bytes differ from the asset's size, so the asset is copied over them.
        write( dest.getParent(), dest.getName(), "short" );
        EFTServiceLib.copyFileFromAssets( app, "opto_cfg_upgrade.sql", dest.getPath() );
        assertEquals( asset, read( dest ) );
    }

    @Test
    public void checkResourcesStartsTheResourceApp() throws Exception
    {
        // The package is not installed yet, so nothing is started and the call returns false.
        assertFalse( EFTServiceLib.checkResources( app, "eft.com.res", "my.app.Response" ) );
        install( "eft.com.res" );

        assertTrue( EFTServiceLib.checkResources( app, "eft.com.res", "my.app.Response" ) );
        // The activity is started from AsyncTask work, so that work is awaited before the started
        // intent is read.
        drainAsyncTasks();
        Intent started = shadowOf( app ).getNextStartedActivity();
        // The started class is the package name plus .MainActivity; the caller's response activity
        // travels as the RESPONSE_ACTIVITY extra.
        assertEquals( "eft.com.res.MainActivity", started.getComponent().getClassName() );
        assertEquals( "my.app.Response", started.getStringExtra( "RESPONSE_ACTIVITY" ) );
    }

    @Test
    public void removeResourcesUninstallsThroughMal() throws Exception
    {
        assertFalse( EFTServiceLib.removeResources( app, "eft.com.res" ) );
        install( "eft.com.res" );

        assertTrue( EFTServiceLib.removeResources( app, "eft.com.res" ) );
        drainAsyncTasks();
        // The shadow installer records the status receiver that Mal.Hardware.uninstallApp passes,
        // which shows that the uninstall went through Mal.
        assertNotNull( shadowOf( app.getPackageManager().getPackageInstaller() ).getLastUninstalledStatusReceiver( "eft.com.res" ) );
    }

    @Test
    public void sendResourcesBroadcastsTheCommonFolder() throws Exception
    {
        write( Mal.getInstance().getFile().getCommonDir(), "terminal.cfg", "cfg-data" );

        assertTrue( EFTServiceLib.sendResources( app ) );
        Intent sent = shadowOf( app ).getBroadcastIntents().get( 0 );
        assertEquals( IMessages.APP_SEND_EFT_FILES_EVENT, sent.getAction() );
        // The broadcast names its receiver component explicitly rather than relying on the action
        // alone.
        assertEquals( "eft.com.apay.eftservice.MessageReceiver", sent.getComponent().getClassName() );
        List<Uri> uris = sent.getParcelableArrayListExtra( Intent.EXTRA_STREAM );
        assertEquals( 1, uris.size() );
        assertEquals( "eft.com.eftservice", uris.get( 0 ).getAuthority() );
        // Reading the URI returns the file's text, so it points at terminal.cfg in the common
        // folder.
        assertEquals( "cfg-data", read( uris.get( 0 ) ) );
    }

    @Test
    public void appUpdateRequestHandsTheInstallFolderToTheInstaller() throws Exception
    {
        write( Mal.getInstance().getFile().getInstallDir(), "app.apk", "apk-bytes" );

        Messages.getInstance().sendAppUpdateRequest( app );
        // No drain is needed, because the installer activity is started before
        // sendAppUpdateRequest returns.
        Intent started = shadowOf( app ).getNextStartedActivity();
        assertEquals( IMessages.APP_UPDATE_EVENT, started.getAction() );
        assertEquals( "eft.com.eftinstaller", started.getComponent().getPackageName() );
        assertEquals( "eft.com.eftinstaller.MainActivity", started.getComponent().getClassName() );
        List<Uri> uris = started.getParcelableArrayListExtra( Intent.EXTRA_STREAM );
        assertNotNull( uris );
        assertEquals( "apk-bytes", read( uris.get( 0 ) ) );
    }
}
