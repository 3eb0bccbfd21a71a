/*
 * Declares the broadcast action names, the intent extra keys, and the send operations that the EFT
 * service and its apps use to signal each other through Android broadcasts.
 */
package eft.com.eftservicelib.messages;

import android.content.Context;
import android.content.Intent;

import eft.com.eftservicelib.EFTServiceScheduledEvent;
import eft.com.eftservicelib.EFTServiceTransEvent;

import java.util.ArrayList;

public interface IMessages
{
    /**
     * Actions defined by this library. Receivers register for these exact strings, so a changed
     * value no longer matches receivers that still use the old one.
     */
    String CONFIG_REQUEST_EVENT = "eft.com.CFG_REQUEST";
    String CONFIG_RESPONSE_EVENT = "eft.com.CFG_RESPONSE";
    String SERVICE_START_EVENT = "eft.com.SVC_START";
    String APP_DOWNLOAD_EVENT = "eft.com.APP_DOWNLOAD";
    String APP_REC_PERFORMED_EVENT = "eft.com.REC_PERFORMED";
    String BATCH_UPLOAD_EVENT = "eft.com.SCHD_BATCH";
    String APP_RESTART_EVENT = "eft.com.SCHD_RESTART";
    String APP_REBOOT_EVENT = "eft.com.SCHD_REBOOT";
    String APP_UPDATE_COMPLETE_EVENT = "eft.com.INSTALL_COMPLETE";
    String APP_CFG_SCHEDULE_EVENT = "eft.com.SCHEDULED_EVENT";
    String TRANSACTION_REQUEST_EVENT = "eft.com.TRANSACTION_REQUEST";
    String TRANSACTION_RESULT_EVENT = "eft.com.TRANSACTION_RESULT";
    String AIRPLANE_RESULT_EVENT = "eft.com.AIRPLANE_RESULT";
    String STANDARD_EVENT = "eft.com.EVENT";

    String APP_SEND_EFT_FILES_EVENT =  "eft.com.APP_SEND_EFT_FILES";
    String APP_UPDATE_EVENT = "eft.com.APP_UPDATE";
    String APP_CHARGING_EVENT = "eft.com.CHARGING";
    String APP_DISABLE_CANCEL_EVENT = "eft.com.DISABLE_CANCEL";
    String APP_REFRESH_SCREEN_EVENT = "eft.com.REFRESH_SCREEN";
    String APP_FINISH_UI_EVENT = "eft.com.FINISH_UI";
    String APP_SVC_PROGRESS_DIALOG = "eft.com.PROGRESS_DIALOG";

    /**
     * Actions broadcast by the Android system or by another app, listed so receivers can filter on
     * them. Their text must match exactly what those senders use.
     */
    String ANDROID_AIRPLANE_MODE_EVENT = "android.intent.action.AIRPLANE_MODE";
    String ANDROID_POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";
    String ANDROID_POWER_DISCONNCETED = "android.intent.action.ACTION_POWER_DISCONNECTED";
    String BOOT_COMPLETED_EVENT = "android.intent.action.BOOT_COMPLETED";
    String PAX_PARAMS_DOWNLOAD_EVENT = "com.paxmarket.ACTION_TO_DOWNLOAD_PARAMS";


    String APP_REBOOT_WARNING_EVENT = "eft.com.REBOOT_WARNING";
    String APP_REBOOT_SUSPEND_EVENT = "eft.com.REBOOT_SUSPEND";

    /**
     * These are extra keys, not actions. SERVICE_EVENT carries the event object that Messages puts
     * in its intents.
     */
    String SERVICE_EVENT = "ServiceEvent";
    String EVENT_TYPE = "EventType";
    String AIRPLANE_MODE_ENABLE = "AirplaneModeEnable";

    /**
     * Every send method takes the Context used to send. The Messages implementation builds the
     * intent from the arguments and broadcasts it.
     */
    void sendTransactionRequest(Context ctx, EFTServiceTransEvent transEvent);

    void sendTransactionResults(Context ctx, Intent intent);

    void sendAutoRebootRequest(Context ctx);

    void sendAutoRecRequest(Context ctx);

    void sendAutoRecResponse(Context ctx);

    void sendDownloadRequest(Context ctx, boolean isForce);

    void sendServiceStartRequest(Context ctx);

    /**
     * sendScheduleEventRequest asks for an event to be scheduled, while sendScheduledEventTrigger
     * fires one by broadcasting that event's own action.
     */
    void sendScheduleEventRequest(Context ctx, EFTServiceScheduledEvent event);

    void sendScheduledEventTrigger(Context ctx, EFTServiceScheduledEvent schedEvent);

    void sendAppUpdateRequest(Context ctx);

    void sendConfigResponse(Context ctx, Intent intent);

    void sendAutoStartRequest(Context ctx);

    void sendBatchUploadRequest(Context ctx);

    void sendPaxStoreUpdateRequest(Context ctx);

    /**
     * The counts tally how the queued results ended. Messages attaches them only when results is
     * non-null.
     */
    void sendAirplaneResult(Context ctx, ArrayList<String> results, int authedCount, int declinedCount, int issuerUnavailable, int requestRefferal, int notSent);

    void sendAirplaneBatchUpload(Context ctx);
}
