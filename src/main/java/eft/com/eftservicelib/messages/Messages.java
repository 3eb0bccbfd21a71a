/*
 * Singleton implementation of IMessages that turns each request into an Android broadcast. It
 * builds an Intent with one of the IMessages actions, attaches extras where the receiver needs
 * data, logs under TAG and calls Context.sendBroadcast. Several requests for the service go out as
 * STANDARD_EVENT carrying an EFTServiceEvent under SERVICE_EVENT, so receivers tell them apart by
 * event type rather than by action. sendAppUpdateRequest is the one method that hands its work to
 * EFTServiceLib instead of broadcasting.
 */
package eft.com.eftservicelib.messages;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import eft.com.Mal;
import eft.com.eftservicelib.EFTServiceEvent;
import eft.com.eftservicelib.EFTServiceLib;
import eft.com.eftservicelib.EFTServiceScheduledEvent;
import eft.com.eftservicelib.EFTServiceTransEvent;

import java.util.ArrayList;

public class Messages implements IMessages
{
    private static IMessages instance = null;
    private static final String TAG = "eft.apay.Messages";

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static IMessages getInstance()
    {
        if ( instance == null )
        {
            instance = new Messages();
        }
        return instance;
    }

    @Override
    public void sendTransactionResults(Context ctx, Intent intent)
    {
        // A null intent is dropped and nothing is sent. Otherwise the caller's intent keeps its
        // extras, but its action is overwritten.
        if ( intent != null )
        {
            intent.setAction(TRANSACTION_RESULT_EVENT);
            Log.i(TAG, "Send Transaction Result");
            ctx.sendBroadcast(intent);
        }
    }

    @Override
    public void sendAutoRecResponse( Context ctx )
    {
        Intent intent = new Intent();
        intent.setAction(IMessages.APP_REC_PERFORMED_EVENT);
        Log.i(TAG, "Send Auto rec Response");
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendDownloadRequest(Context ctx, boolean isForce)
    {
        Intent intent = new Intent();
        intent.setAction(IMessages.APP_DOWNLOAD_EVENT);
        // Receivers read the flag from the "isForce" boolean extra.
        intent.putExtra("isForce", isForce);
        Log.i(TAG, "Send Download Request" );
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendServiceStartRequest( Context ctx )
    {
        Intent intent = new Intent();
        intent.setAction( IMessages.SERVICE_START_EVENT);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps in the stopped state, such
        // as ones never launched since install, which Android otherwise skips.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.i(TAG, "Send Service Start Request");
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendTransactionRequest(Context ctx, EFTServiceTransEvent transEvent)
    {
        Intent intent = new Intent();
        intent.setAction(IMessages.TRANSACTION_REQUEST_EVENT);
        // The event object travels under SERVICE_EVENT, the same key that the STANDARD_EVENT
        // senders use.
        intent.putExtra(IMessages.SERVICE_EVENT, transEvent);
        Log.i(TAG, "Send Transaction Request");
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendScheduledEventTrigger(Context ctx, EFTServiceScheduledEvent schedEvent)
    {
        Intent intent = new Intent();
        // The scheduled event's own action becomes the broadcast action and no extras are added,
        // so receivers learn only which event fired.
        intent.setAction(schedEvent.getAction());
        Log.i(TAG, "Send Schedule Event Trigger Request");
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendScheduleEventRequest(Context ctx, EFTServiceScheduledEvent event)
    {
        Intent intent = new Intent();
        intent.setAction(IMessages.APP_CFG_SCHEDULE_EVENT);
        // The type is sent as its enum ordinal, so the receiver maps it back by position.
        // Reordering that enum's constants changes what a given number means.
        intent.putExtra("type", event.getType().ordinal());
        intent.putExtra("action", event.getAction());
        intent.putExtra("triggerTime", event.getTriggerTime());
        Log.i(TAG, "Send Schedule Event Request");
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendAppUpdateRequest( Context ctx )
    {
        // Nothing is broadcast here. EFTServiceLib.sendFilesToActivity gets the action, this
        // context, the install directory from Mal, and the installer's package and activity names.
        EFTServiceLib.sendFilesToActivity (IMessages.APP_UPDATE_EVENT,ctx, "eft.com.eftservice", Mal.getInstance().getFile().getInstallDir(), "eft.com.eftinstaller", "eft.com.eftinstaller.MainActivity");
    }

    @Override
    public void sendConfigResponse( Context ctx, Intent intent )
    {
        // There is no null check here, so a null intent throws NullPointerException.
        intent.setAction(IMessages.CONFIG_RESPONSE_EVENT);
        Log.i(TAG, "Send Config Response");
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendAutoRebootRequest( Context ctx )
    {
        EFTServiceEvent event = new EFTServiceEvent( EFTServiceEvent.EventType.AUTO_REBOOT, true);
        Intent intent = new Intent();
        // The AUTO_REBOOT, AUTO_REC and AUTO_START requests add FLAG_INCLUDE_STOPPED_PACKAGES. The
        // two batch upload requests below do not, so those skip packages in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction( IMessages.STANDARD_EVENT );
        intent.putExtra(IMessages.SERVICE_EVENT, event );
        Log.i(TAG, "Send AutoReboot Request");
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendAutoRecRequest( Context ctx )
    {
        EFTServiceEvent event = new EFTServiceEvent( EFTServiceEvent.EventType.AUTO_REC, true);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction( IMessages.STANDARD_EVENT );
        intent.putExtra(IMessages.SERVICE_EVENT, event );
        Log.i(TAG, "Send AutoRec Request");
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendAutoStartRequest( Context ctx )
    {
        EFTServiceEvent event = new EFTServiceEvent( EFTServiceEvent.EventType.AUTO_START, true);
        Intent intent = new Intent();
        intent.setAction( IMessages.STANDARD_EVENT );
        intent.putExtra(IMessages.SERVICE_EVENT, event );
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.i(TAG, "Send Auto Start Request");
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendBatchUploadRequest( Context ctx )
    {
        EFTServiceEvent event = new EFTServiceEvent( EFTServiceEvent.EventType.BATCH_UPLOAD, true);
        Intent intent = new Intent();
        intent.setAction( STANDARD_EVENT );
        intent.putExtra(SERVICE_EVENT, event );
        Log.i(TAG, "Send Batch Upload Request");
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendPaxStoreUpdateRequest(Context ctx)
    {
        Log.i(TAG, "Send Pax Store Update Request");
        // Only the action is sent, with no extras.
        ctx.sendBroadcast(new Intent( PAX_PARAMS_DOWNLOAD_EVENT ));
    }

    @Override
    public void sendAirplaneResult(Context ctx, ArrayList< String > results, int authedCount, int declinedCount, int issuerUnavailable, int requestRefferal, int notSent)
    {
        Intent intent = new Intent();
        intent.setAction( AIRPLANE_RESULT_EVENT );
        // With a null list only the action goes out, with no results and none of the counts.
        if(results != null)
        {
            // A correctly sized array lets toArray fill it in place. The extra is sent as a
            // String[], not as a list.
            String[] strings = new String[results.size()];
            strings = results.toArray(strings);
            intent.putExtra("Results", strings);
            intent.putExtra("AuthCount", authedCount);
            intent.putExtra("DeclinedCount", declinedCount);
            intent.putExtra("IssuerUnavailableCount", issuerUnavailable);
            intent.putExtra("RequestRefferalCount", requestRefferal);
            intent.putExtra("NotSentCount", notSent);
        }
        Log.i(TAG, "Send Airplane Mode Result");
        ctx.sendBroadcast(intent);
    }

    @Override
    public void sendAirplaneBatchUpload(Context ctx)
    {
        // Same shape as sendBatchUploadRequest; only the event type differs.
        EFTServiceEvent event = new EFTServiceEvent( EFTServiceEvent.EventType.AIRPLANE_BATCH_UPLOAD, true);
        Intent intent = new Intent();
        intent.setAction( STANDARD_EVENT );
        intent.putExtra(SERVICE_EVENT, event );
        Log.i(TAG, "Send Airplane Batch Upload Request");
        ctx.sendBroadcast(intent);
    }
}
