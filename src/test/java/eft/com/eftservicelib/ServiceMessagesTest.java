/*
 * Robolectric tests of the intents behind scheduled events, airplane mode, flight mode batch
 * upload and the fixed service requests. Each test reads the broadcasts recorded since it began,
 * oldest first. An index in sent() therefore matches the order of the calls made in that test.
 */
package eft.com.eftservicelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.pax.dal.ISys;
import com.pax.dal.entity.ENavigationKey;
import com.pax.neptunelite.api.NeptuneLiteUser;

import eft.com.eftservicelib.activities.AirplaneActivity;
import eft.com.eftservicelib.messages.IMessages;
import eft.com.eftservicelib.messages.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceMessagesTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> sent()
    {
        return shadowOf( app ).getBroadcastIntents();
    }

    @Test
    public void scheduledEventIsConfiguredUnpackedAndTriggered()
    {
        // An UPDATE event whose trigger broadcast will use the action my.app.NIGHTLY, with a
        // trigger time in milliseconds.
        EFTServiceScheduledEvent event = new EFTServiceScheduledEvent( EFTServiceScheduledEvent.EventType.UPDATE, "my.app.NIGHTLY", 1700000000000L );
        EFTServiceLib.configureScheduledEvent( app, event );

        // configureScheduledEvent sends exactly one broadcast, and unpackScheduledEventConfig
        // restores the type, action and trigger time from it.
        Intent config = sent().get( 0 );
        assertEquals( IMessages.APP_CFG_SCHEDULE_EVENT, config.getAction() );
        EFTServiceScheduledEvent unpacked = EFTServiceLib.unpackScheduledEventConfig( config );
        assertEquals( EFTServiceScheduledEvent.EventType.UPDATE, unpacked.getType() );
        assertEquals( "my.app.NIGHTLY", unpacked.getAction() );
        assertEquals( 1700000000000L, unpacked.getTriggerTime() );

        // The trigger goes out under the event's own action rather than under a library action.
        Messages.getInstance().sendScheduledEventTrigger( app, unpacked );
        assertEquals( "my.app.NIGHTLY", sent().get( 1 ).getAction() );

        // The action id is the sum of the action's bytes in the default charset; for "ab" that is
        // 97 + 98 = 195.
        int sum = 0;
        for ( byte b : "my.app.NIGHTLY".getBytes() )
            sum += b;
        assertEquals( sum, unpacked.getActionId() );

        // A null context sends nothing, so the count stays at the two broadcasts above.
        EFTServiceLib.configureScheduledEvent( null, event );
        assertEquals( 2, sent().size() );
    }

    @Test
    public void airplaneModeLoosensNavigationAndRestoresItOnReturn() throws Exception
    {
        // ISys gives the navigation key and navigation bar state that AirplaneActivity changes.
        ISys sys = NeptuneLiteUser.getInstance().getDal( app ).getSys();
        // HOME is enabled first, to check that it is still enabled after the activity restores the
        // keys.
        sys.enableNavigationKey( ENavigationKey.HOME, true );

        EFTServiceLib.setAirplaneMode( app );
        Intent start = shadowOf( app ).getNextStartedActivity();
        assertEquals( AirplaneActivity.class.getName(), start.getComponent().getClassName() );

        // setup() takes the activity through create, start and resume. By then it has enabled
        // BACK, shown the navigation bar and asked for the airplane mode settings screen with
        // request code 1.
        AirplaneActivity activity = Robolectric.buildActivity( AirplaneActivity.class, start ).setup().get();
        assertTrue( sys.isNavigationKeyEnabled( ENavigationKey.BACK ) );
        assertTrue( sys.isNavigationBarVisible() );

        ShadowActivity.IntentForResult settings = shadowOf( activity ).getNextStartedActivityForResult();
        assertEquals( Settings.ACTION_AIRPLANE_MODE_SETTINGS, settings.intent.getAction() );
        assertEquals( 1, settings.requestCode );

        // Returning RESULT_OK from settings disables BACK, hides the bar, keeps HOME as it was set
        // before, and finishes the activity.
        shadowOf( activity ).receiveResult( settings.intent, Activity.RESULT_OK, null );
        assertFalse( sys.isNavigationKeyEnabled( ENavigationKey.BACK ) );
        assertTrue( sys.isNavigationKeyEnabled( ENavigationKey.HOME ) );
        assertFalse( sys.isNavigationBarVisible() );
        assertTrue( activity.isFinishing() );
        // Undoes the HOME setting made at the start of this test.
        sys.enableNavigationKey( ENavigationKey.HOME, false );
    }

    @Test
    public void flightModeBatchUploadAndResult()
    {
        // Flight mode is read from Settings.Global.AIRPLANE_MODE_ON: unset reads false, 1 reads
        // true, and a null context gives false.
        assertFalse( EFTServiceLib.isFlightModeEnabled( app ) );
        Settings.Global.putInt( app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1 );
        assertTrue( EFTServiceLib.isFlightModeEnabled( app ) );
        assertFalse( EFTServiceLib.isFlightModeEnabled( null ) );

        EFTServiceLib.airplaneBatchUpload( app );
        assertEquals( IMessages.STANDARD_EVENT, sent().get( 0 ).getAction() );
        EFTServiceEvent event = sent().get( 0 ).getParcelableExtra( IMessages.SERVICE_EVENT );
        assertEquals( EFTServiceEvent.EventType.AIRPLANE_BATCH_UPLOAD, event.getType() );

        // The list arrives as a String array under Results. Of the five counts, the first is
        // AuthCount and the last is NotSentCount, here 1 and 3.
        Messages.getInstance().sendAirplaneResult( app, new ArrayList<>( Arrays.asList( "A1", "D2" ) ), 1, 1, 0, 0, 3 );
        Intent result = sent().get( 1 );
        assertEquals( IMessages.AIRPLANE_RESULT_EVENT, result.getAction() );
        assertArrayEquals( new String[]{ "A1", "D2" }, result.getStringArrayExtra( "Results" ) );
        assertEquals( 1, result.getIntExtra( "AuthCount", -1 ) );
        assertEquals( 3, result.getIntExtra( "NotSentCount", -1 ) );
    }

    @Test
    public void serviceMessagesCarryTheirActionsAndEvents()
    {
        Messages m = (Messages) Messages.getInstance();
        // Nine calls give nine broadcasts, which are checked below by index 0 to 8 in call order.
        m.sendAutoRecRequest( app );
        m.sendAutoRebootRequest( app );
        m.sendAutoStartRequest( app );
        m.sendBatchUploadRequest( app );
        m.sendAutoRecResponse( app );
        m.sendDownloadRequest( app, true );
        m.sendServiceStartRequest( app );
        m.sendConfigResponse( app, new Intent().putExtra( "Cfg", "x" ) );
        m.sendPaxStoreUpdateRequest( app );

        // The first four requests share the STANDARD_EVENT action, each carrying its own event
        // type with force start payment set.
        EFTServiceEvent.EventType[] types = { EFTServiceEvent.EventType.AUTO_REC, EFTServiceEvent.EventType.AUTO_REBOOT,
                EFTServiceEvent.EventType.AUTO_START, EFTServiceEvent.EventType.BATCH_UPLOAD };
        for ( int i = 0; i < types.length; i++ )
        {
            assertEquals( IMessages.STANDARD_EVENT, sent().get( i ).getAction() );
            EFTServiceEvent event = sent().get( i ).getParcelableExtra( IMessages.SERVICE_EVENT );
            assertEquals( types[i], event.getType() );
            assertTrue( event.isForceStartPayment() );
        }
        assertEquals( IMessages.APP_REC_PERFORMED_EVENT, sent().get( 4 ).getAction() );
        assertEquals( IMessages.APP_DOWNLOAD_EVENT, sent().get( 5 ).getAction() );
        // sendDownloadRequest passes its flag as isForce, and sendConfigResponse keeps the extras
        // of the given intent, such as Cfg.
        assertTrue( sent().get( 5 ).getBooleanExtra( "isForce", false ) );
        assertEquals( IMessages.SERVICE_START_EVENT, sent().get( 6 ).getAction() );
        assertEquals( IMessages.CONFIG_RESPONSE_EVENT, sent().get( 7 ).getAction() );
        assertEquals( "x", sent().get( 7 ).getStringExtra( "Cfg" ) );
        assertEquals( IMessages.PAX_PARAMS_DOWNLOAD_EVENT, sent().get( 8 ).getAction() );
    }
}
