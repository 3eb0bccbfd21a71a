/*
 * Runs the OptoTMS jobs end to end under Robolectric against a TmsStandIn server loaded from a
 * JSON data file, with OptoSoapCfg pointed at its host. The jobs report by broadcast, so helpers
 * filter the application's broadcast intents by action and read the last completion event or
 * progress-dialog text. EnvCfg values and files in the install and common folders show what was
 * saved. AsyncTask work runs inline, and the main looper is idled after each job so its results
 * are in place before the assertions. setUp resets statics and starts with Wi-Fi off; in that
 * state a check installs the config but no software apk.
 */
package eft.com.eftservicelib.optomanyTMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import eft.com.Mal;
import eft.com.eftservicelib.messages.IMessages;
import eft.com.global.config.EnvCfg;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import tms.TmsStandIn;

/** The TMS jobs (activation, download check, software download, deactivation, environment) against the TMS stand-in, as the service app runs them. */
@RunWith(RobolectricTestRunner.class)
public class TmsJobsTest
{
    /**
     * Store id sent with every activation and expected back as the merchant store id.
     */
    static final String STORE = "183611";

    final Application app = RuntimeEnvironment.getApplication();
    TmsStandIn tms;

    /** Each test has its own files dir and preferences, while these classes keep theirs in statics. */
    @Before
    public void setUp() throws Exception
    {
        Mal.initialise().intitialiseUI( app, null );
        clearStatic( OptoCfgDB.class, "instance" );
        // FileProvider keeps its path strategies in the static sCache map; clearing it makes them
        // be rebuilt for this test's files dir instead of reusing paths from an earlier test.
        Field cache = FileProvider.class.getDeclaredField( "sCache" );
        cache.setAccessible( true );
        ( (Map<?, ?>) cache.get( null ) ).clear();
        // Background work of AsyncTasks runs on the calling thread, leaving only the main-looper
        // callbacks, which activate and check flush with idle().
        ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
        setWifi( false );

        tms = new TmsStandIn( new File( "stubs/tms/tms-data.json" ) );
        // Must follow the TmsStandIn construction, since it takes the host from tms.
        pointAtStandIn();
    }

    @After
    public void tearDown()
    {
        tms.stop();
    }

    /**
     * The field must be static, because Field.set is given a null object here.
     */
    static void clearStatic( Class<?> c, String name ) throws Exception
    {
        Field f = c.getDeclaredField( name );
        f.setAccessible( true );
        f.set( null, null );
    }

    void pointAtStandIn()
    {
        // Sets the QA environment, then overrides its URL with the server's host; tests call this
        // again after activation or deactivation before reading OptoSoapCfg.getInstance().
        OptoSoapCfg.selectTMS( OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA );
        OptoSoapCfg.getInstance().setTmsUrl( tms.getHost() );
    }

    void setWifi( boolean connected )
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE );
        // Both the detailed and the coarse state follow connected; the subtype is 0 and the
        // network is marked available.
        shadowOf( cm ).setNetworkInfo( ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED ) );
    }

    /**
     * Broadcasts come back in the order the application sent them, so the last match is the
     * newest.
     */
    List<Intent> broadcasts( String action )
    {
        List<Intent> found = new ArrayList<>();
        for ( Intent i : shadowOf( app ).getBroadcastIntents() )
            if ( action.equals( i.getAction() ) )
                found.add( i );
        return found;
    }

    Intent lastComplete()
    {
        List<Intent> done = broadcasts( IMessages.APP_UPDATE_COMPLETE_EVENT );
        // With no completion broadcast, get(-1) throws and fails the test.
        return done.get( done.size() - 1 );
    }

    String lastResult()
    {
        List<Intent> dialogs = broadcasts( IMessages.APP_SVC_PROGRESS_DIALOG );
        Intent last = dialogs.get( dialogs.size() - 1 );
        // Reads as "Title: Message", for example "Download Success: Config Downloaded".
        return last.getStringExtra( "Title" ) + ": " + last.getStringExtra( "Message" );
    }

    void activate()
    {
        // performActivation returns true when the job starts and false while another job runs;
        // idling the main looper delivers its results and broadcasts.
        assertTrue( OptoTMS.performActivation( app, STORE, "4521", "QA_LICENCE_KEY", "QA_STORE_KEY" ) );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    void check( boolean forced )
    {
        // Clearing earlier broadcasts makes lastResult and lastComplete report this check, not the
        // activation or an earlier check.
        shadowOf( app ).clearBroadcastIntents();
        assertTrue( OptoTMS.performDownloadCheck( forced ) );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    File installed( String name )
    {
        // Resolves a name in the install folder that Mal's file helper reports.
        return new File( Mal.getInstance().getFile().getInstallDir(), name );
    }

    /**
     * Follows a slash-separated path of tag names, taking the first descendant with each name, so
     * "userList/user/name" reads the first user's name; a missing tag ends in a
     * NullPointerException.
     */
    static String text( Element parent, String path )
    {
        Element e = parent;
        for ( String name : path.split( "/" ) )
            e = (Element) e.getElementsByTagName( name ).item( 0 );
        return e.getTextContent();
    }

    @Test
    public void activationSavesTheIssuedConfig()
    {
        activate();

        assertTrue( lastComplete().getBooleanExtra( "Success", false ) );
        // Points the config at the server again before reading what activation saved.
        pointAtStandIn();
        OptoSoapCfg cfg = OptoSoapCfg.getInstance();
        assertTrue( cfg.isActiavted() );
        assertEquals( "7940", cfg.getPaymentGatewayId() );
        assertEquals( STORE, cfg.getMerchantStoreId() );
        assertEquals( "5001", cfg.getMerchantId() );
        assertEquals( 35, cfg.getInstallationId().length() );
        assertNotEquals( cfg.getDefaultMerchantSignatureKey(), cfg.getMerchantStoreSignatureKey() );
    }

    @Test
    public void downloadCheckInstallsPaymentConfigFromTheTmsData() throws Exception
    {
        activate();
        check( false );

        Intent complete = lastComplete();
        assertTrue( complete.getBooleanExtra( "Success", false ) );
        assertTrue( complete.getBooleanExtra( "ConfigUpdated", false ) );
        assertEquals( "Download Success: Config Downloaded", lastResult() );
        // Config digest 3 is stored, while the software digest stays empty because Wi-Fi is off
        // and no apk is fetched.
        assertEquals( "3", EnvCfg.getInstance().readValue( "dmgr.SysDigestOpto" ) );
        assertEquals( "", EnvCfg.getInstance().readValue( "dmgr.SysDigestSofOpto" ) );
        assertEquals( "Success", EnvCfg.getInstance().readValue( "dmgr.LastDownloadResult" ) );
        assertTrue( installed( "downloadmanager" ).exists() );
        assertFalse( installed( "eftservice-2.4.0.apk" ).exists() );

        // Parses the payment config that the check generated in the install folder.
        Element cfg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( installed( "liquidpayment" ) ).getDocumentElement();
        assertEquals( "QA-TERM-0001", text( cfg, "stid" ) );
        assertEquals( "GBP", text( cfg, "currencyCode" ) );
        assertEquals( "826", text( cfg, "currencyNum" ) );
        assertEquals( "21234567", text( cfg, "mid" ) );
        assertEquals( "7940", text( cfg, "Optomany/paymentChannel" ) );
        assertEquals( "https://upgrade.tms-qa.example/entry", text( cfg, "Optomany/UpgradeServiceEntryPoint" ) );
        assertEquals( "Alice Cashier", text( cfg, "userList/user/name" ) );
        assertEquals( "Y", text( cfg, "userList/user/pinbypassEnabled" ) );
        assertEquals( "22160001", text( cfg, "userList/user/terminalIdentifer" ) );
        assertEquals( "DC4000A800", text( cfg, "tacList/tac/tacDefault" ) );
        assertEquals( "10000", text( cfg, "ctlsLimits/limit/contactlessMax" ) );
        assertEquals( "4500", text( cfg, "ctlsLimits/limit/contactlessCVM" ) );
        assertEquals( "100.00", text( cfg, "optoMap/mapItem/floorLimit" ) );
        assertEquals( "250.00", text( cfg, "limits/limit/amount" ) );
        assertEquals( "QA Test Store", text( cfg, "receipt/merchant/line0" ) );
        assertEquals( "Y", text( cfg, "purchase" ) );
        assertEquals( "N", text( cfg, "cashback" ) );
        // The branding image from the TMS data is written as header.png in the common folder.
        assertTrue( new File( Mal.getInstance().getFile().getCommonDir(), "header.png" ).exists() );

        NodeList cards = cfg.getElementsByTagName( "cardProduct" );
        // Four card products are generated; the first merges two ranges and two PAN lengths, and
        // each list ends with a comma.
        assertEquals( 4, cards.getLength() );
        Element visa = (Element) cards.item( 0 );
        assertEquals( "Visa", text( visa, "name" ) );
        assertEquals( "400000-499999,450000-459999,", text( visa, "iinRange" ) );
        assertEquals( "16,19,", text( visa, "panLength" ) );
        assertEquals( "3", text( visa, "acquirerId" ) );
        assertEquals( "Y", text( visa, "contactlessSupported" ) );
        assertEquals( "410000-419999,", text( (Element) cards.item( 1 ), "iinRange" ) );
        assertEquals( "Y", text( (Element) cards.item( 1 ), "parent" ) );
        assertEquals( "A", text( (Element) cards.item( 3 ), "servicesAllowed/cashback" ) );
    }

    @Test
    public void softwareOnWifiIsDownloadedInstalledAndHandedToTheInstaller() throws Exception
    {
        // With Wi-Fi on, the check also fetches software 2.4.0, and its apk content is compared
        // byte for byte.
        setWifi( true );
        activate();
        check( false );

        assertEquals( "Download Success: Software + Config Downloaded", lastResult() );
        assertTrue( lastComplete().getBooleanExtra( "Success", false ) );
        assertEquals( "terminal software 2.4.0", new String( Files.readAllBytes( installed( "eftservice-2.4.0.apk" ).toPath() ) ) );
        assertEquals( "2.4.0", EnvCfg.getInstance().readValue( "dmgr.SysDigestSofOpto" ) );

        // The downloaded files reach the installer activity as three stream URIs in a single
        // APP_UPDATE_EVENT intent.
        Intent update = shadowOf( app ).getNextStartedActivity();
        assertEquals( IMessages.APP_UPDATE_EVENT, update.getAction() );
        assertEquals( "eft.com.eftinstaller.MainActivity", update.getComponent().getClassName() );
        List<Uri> files = update.getParcelableArrayListExtra( Intent.EXTRA_STREAM );
        assertEquals( 3, files.size() );
    }

    @Test
    public void aSecondCheckFindsNothingAndAForcedOneDownloadsAgain()
    {
        activate();
        check( false );
        // Deleting the config shows whether a later check writes it again.
        installed( "liquidpayment" ).delete();

        // With digest 3 already stored, an unforced check finds nothing and does not restore the
        // file.
        check( false );
        assertEquals( "Download OK: Nothing to Download", lastResult() );
        assertFalse( installed( "liquidpayment" ).exists() );

        // A forced check downloads the config again even though its digest is unchanged.
        check( true );
        assertEquals( "Download Success: Config Downloaded", lastResult() );
        assertTrue( installed( "liquidpayment" ).exists() );
        assertEquals( "3", EnvCfg.getInstance().readValue( "dmgr.SysDigestOpto" ) );
    }

    @Test
    public void aCheckIsRefusedWhileOneIsInProgress()
    {
        activate();
        // With the looper not yet idled, the first check is still running, so a second check and
        // an activation are both refused.
        assertTrue( OptoTMS.performDownloadCheck( false ) );
        assertFalse( OptoTMS.performDownloadCheck( false ) );
        assertFalse( OptoTMS.performActivation( app, STORE, "4521", "QA_LICENCE_KEY", "QA_STORE_KEY" ) );
        // Once the looper is idle, the job has ended and a new check is accepted.
        shadowOf( Looper.getMainLooper() ).idle();
        check( false );
    }

    @Test
    public void aPaymentConfigThatCannotBeGeneratedIsAFailedDownload() throws Exception
    {
        JSONObject data = new JSONObject( new String( Files.readAllBytes( new File( "stubs/tms/tms-data.json" ).toPath() ) ) );
        // A copy of the TMS data with the first branding image's data set to JSON null, served by
        // a restarted server, makes the config impossible to generate.
        data.getJSONObject( "Tables" ).getJSONArray( "BrandingImage" ).getJSONObject( 0 ).put( "ImageData", JSONObject.NULL );
        File file = new File( app.getCacheDir(), "tms-data.json" );
        Files.write( file.toPath(), data.toString().getBytes() );
        tms.stop();
        tms = new TmsStandIn( file );
        pointAtStandIn();

        activate();
        check( false );
        assertEquals( "Download Failed: Config Incomplete", lastResult() );
        assertFalse( lastComplete().getBooleanExtra( "Success", true ) );
        // No config digest is recorded for the failed download.
        assertEquals( "", EnvCfg.getInstance().readValue( "dmgr.SysDigestOpto" ) );
    }

    @Test
    public void aWrongKeyOrNoNetworkEndsInAReportedFailure()
    {
        activate();
        // A store key that differs from the issued one makes the check fail; the failure is stored
        // as "Fail" and no config is written.
        OptoSoapCfg.getInstance().setMerchantStoreSignatureKey( "not-the-issued-key" );
        check( false );
        assertFalse( lastComplete().getBooleanExtra( "Success", true ) );
        assertEquals( "Fail", EnvCfg.getInstance().readValue( "dmgr.LastDownloadResult" ) );
        assertFalse( installed( "liquidpayment" ).exists() );

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE );
        // Without an active network, the check ends with the message "No Network" and no success.
        shadowOf( cm ).setActiveNetworkInfo( null );
        check( false );
        assertEquals( "Download Fail: No Network", lastResult() );
        assertFalse( lastComplete().getBooleanExtra( "Success", true ) );
    }

    @Test
    public void deactivationBothWays()
    {
        activate();
        String first = OptoSoapCfg.getInstance().getInstallationId();
        // First way: an OptoActivation given the store and current installation id, run with
        // performRequest(true), leaves the config not activated, and download checks then return
        // null.
        OptoActivation deactivation = new OptoActivation();
        deactivation.setStoreId( STORE );
        deactivation.setInstallationId( first );
        assertTrue( deactivation.performRequest( true ) );
        pointAtStandIn();
        assertFalse( OptoSoapCfg.getInstance().isActiavted() );
        assertNull( new OptoDownloadCheck().performRequest() );

        // re-activation is signed with the key the TMS issued to the store
        activate();
        pointAtStandIn();
        assertEquals( "7940", OptoSoapCfg.getInstance().getPaymentGatewayId() );
        // Re-activation brings a new installation id, and download checks work again.
        assertNotEquals( first, OptoSoapCfg.getInstance().getInstallationId() );
        assertNotNull( new OptoDownloadCheck().performRequest() );

        // Second way: OptoDeactivate also stops download checks, and an OptoActivation given no
        // ids then fails.
        new OptoDeactivate().performRequest();
        assertNull( new OptoDownloadCheck().performRequest() );
        assertFalse( new OptoActivation().performRequest( true ) );
    }

    @Test
    public void selectedEnvironmentAndSavedConfigSurviveAReload()
    {
        OptoSoapCfg.selectTMS( OptoSoapCfg.TMS_ENVIRONMENT.TMS_PREPROD );
        OptoSoapCfg cfg = OptoSoapCfg.getInstance();
        // Preprod has its own host and default store id 71104.
        assertEquals( "tms-preprod.example", cfg.getTmsUrl() );
        assertEquals( "71104", cfg.getDefaultMerchStoreID() );
        cfg.setPaymentGatewayId( "42" );
        cfg.setMerchantStoreId( "71104" );
        cfg.setMerchantStoreSignatureKeyId( "7" );
        cfg.setMerchantStoreSignatureKey( "store-key" );
        cfg.saveConfig();

        OptoSoapCfg reloaded = new OptoSoapCfg();
        // The selected environment is kept in the static currentEnvironment, while the other
        // values come back from the saved config.
        assertEquals( OptoSoapCfg.TMS_ENVIRONMENT.TMS_PREPROD, OptoSoapCfg.currentEnvironment );
        assertTrue( reloaded.isActiavted() );
        assertEquals( "71104", reloaded.getMerchantStoreId() );
        // The signature key id set for the store is also returned as the merchant signature key
        // id.
        assertEquals( "7", reloaded.getMerchantSignatureKeyId() );
        assertEquals( "7", reloaded.getMerchantStoreSignatureKeyId() );
        assertEquals( "store-key", reloaded.getMerchantStoreSignatureKey() );

        cfg.setPaymentGatewayId( "5" );
        cfg.saveConfig();
        // Saving gateway id 5 instead of 42 makes a reloaded config report not activated.
        assertFalse( new OptoSoapCfg().isActiavted() );
    }

    @Test
    public void downloadStatusSerializesAndIsMergedBeforeTheServerIsTold()
    {
        OptoDownloadCheck check = new OptoDownloadCheck();
        // An empty string yields null, not an empty list.
        assertNull( check.unserializeDownloadItems( "" ) );
        // Records are separated by CRLF and every field ends with tab-colon; serializing drops the
        // leading CRLF, hence substring(2).
        String stored = "\r\n1\t:Configuration\t:a\t:b\t:\t:\r\n2.0\t:Software\t:a\t:b\t:u\t:\r\n";
        ArrayList<OptoDownloadCheck.DownloadItem> items = check.unserializeDownloadItems( stored );
        assertEquals( 2, items.size() );
        // An empty field reads back as null, so the first item has no URL while the second has
        // "u".
        assertNull( items.get( 0 ).getProperty( items.get( 0 ).URL ) );
        assertEquals( "u", items.get( 1 ).getProperty( items.get( 1 ).URL ) );
        assertEquals( stored.substring( 2 ), check.serializeDownloadItems( items ) );
        check.setStoredStatus( items );

        activate();
        check.updateServerWithResults( check.unserializeDownloadItems( "3\t:Configuration\t:\r\n2.4.0\t:Software\t:\r\n" ), false, true, true, true );
        // After the merge, the Configuration item keeps its stored fields at version 1, while
        // Software takes the new version 2.4.0 and loses its old fields.
        assertEquals( "1\t:Configuration\t:a\t:b\t:\t:\r\n2.4.0\t:Software\t:\t:\t:\t:\r\n", check.serializeDownloadItems( check.getStoredStatus() ) );
        // The following request returns the one item still lacking, Configuration, whose property
        // 2 is its type and property 6 is 3.
        ArrayList<OptoDownloadCheck.DownloadItem> lacking = check.performRequest();
        assertEquals( 1, lacking.size() );
        assertEquals( "Configuration", lacking.get( 0 ).getProperty( 2 ) );
        assertEquals( "3", lacking.get( 0 ).getProperty( 6 ) );
    }
}
