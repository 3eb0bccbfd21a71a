package eft.com.eftservicelib;

import android.util.Log;

public class EFTServiceScheduledEvent {

    private static final String TAG = "eftservice.lib.SchEvent";

    private EventType type;
    private String action;
    private long triggerTime;

    /**
     * Type of event (Create, Update, Cancel, Trigger)
     *
     */
    public enum EventType { CREATE, UPDATE, CANCEL, TRIGGER }

    /**
     * Constructor - pass parameters needed to configure an event for the EFT Services application
     *
     * @param type : type of event (Create, Update, Cancel, Trigger)
     * @param action : the intent's action to be fired (must be unique)
     * @param triggerTime : the time and date to trigger the event
     *
     */
    public EFTServiceScheduledEvent(EventType type, String action, long triggerTime )
    {
        this.type = type;
        this.action = action;
        this.triggerTime = triggerTime;
    }

    public void debugEvent()
    {
        Log.i( TAG, "TYPE: " + type.toString() );
        Log.i( TAG, "Action: " + action );
        Log.i( TAG, "Trigger Time: " + triggerTime );
    }

    /**
     * Returns an ID computed from the action string supplied
     *
     * @return int : sum of the bytes of the action string
     *
     */
    public int getActionId()
    {
        int id = 0;

        //-- Get byte array of the string --
        byte[] bytes = action.getBytes();

        for( byte b : bytes )
        {
            id += b;
        }

        return id;
    }

    public EventType getType() {
        return type;
    }


    public String getAction() {
        return action;
    }


    public long getTriggerTime() {
        return triggerTime;
    }

}
