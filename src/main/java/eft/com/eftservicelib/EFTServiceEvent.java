/*
 * Carries an EFT service event, a type plus creation time and a force-start-payment flag, between
 * Android components as a Parcelable. The constructors stamp the current time, the Parcel
 * constructor and CREATOR rebuild an event, and writeToParcel must write fields in the same order
 * the Parcel constructor reads them.
 */
package eft.com.eftservicelib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class EFTServiceEvent implements Parcelable {
    private EventType type;
    private long timestamp;
    private boolean forceStartPayment;
    private boolean genericBool;
    public EFTServiceEvent(EventType t) {
        type = t;
        // Milliseconds since the epoch, taken when the event is built, not when it is delivered.
        timestamp = new Date().getTime();
        forceStartPayment = false;
    }
    public EFTServiceEvent(EventType t,boolean startPayment) {
        type = t;
        timestamp = new Date().getTime();
        forceStartPayment = startPayment;
    }
    public EFTServiceEvent(Parcel in){
        // Fields are read in the order writeToParcel wrote them: ordinal int, timestamp long, flag
        // int.
        int eventNo = in.readInt();
        // An ordinal outside the enum's range leaves type null instead of throwing.
        if(eventNo < EventType.values().length)
            type = EventType.values()[eventNo];
        timestamp = in.readLong();
        // Any value other than 1 reads as false.
        forceStartPayment = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Sends the ordinal, so sender and receiver need the same constant order; inserting or
        // reordering constants changes which type a number maps to.
        int eventNo = type.ordinal();
        dest.writeInt(eventNo);
        dest.writeLong(timestamp);
        // Booleans go over as 1 or 0 ints.
        dest.writeInt(forceStartPayment?1:0);
    }
    public EventType getType() {
        return type;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public boolean isForceStartPayment() {
        return forceStartPayment;
    }
    public boolean isGenericBool() {
        return genericBool;
    }
    public void setType(EventType type) {
        this.type = type;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public void setForceStartPayment(boolean forceStartPayment) {
        this.forceStartPayment = forceStartPayment;
    }
    public void setGenericBool(boolean genericBool) {
        this.genericBool = genericBool;
    }

    public static final Parcelable.Creator<EFTServiceEvent> CREATOR
            = new Parcelable.Creator<EFTServiceEvent>() {
        public EFTServiceEvent createFromParcel(Parcel in) {
            return new EFTServiceEvent(in);
        }

        public EFTServiceEvent[] newArray(int size) {
            return new EFTServiceEvent[size];
        }
    };

    public enum EventType {
        /**
         * Each constant passes showSplashScreen, hideWhenDone, backgroundTask in that order; for
         * example, HEART_BEAT shows no splash and has hideWhenDone and backgroundTask true.
         */
        AUTO_REC                (false,true     ,false),
        AUTO_START              (true ,false    ,false),
        RUN_UPDATE              (false,true     ,false),
        HEART_BEAT              (false,true     ,true ),
        BATCH_UPLOAD            (false,true     ,false),
        RUN_TRANS               (false,true     ,false),
        AIRPLANE_BATCH_UPLOAD   (false,true     ,false),
        QUERY_TRANS             (false,true     ,true ),
        REBOOT                  (true ,true     ,false),
        RUN_TRANS_SILENT        (false,true     ,true ),
        AUTO_REBOOT             (false,false    ,false);
        public boolean showSplashScreen;//show splash screen before activate EFT service or not
        public boolean hideWhenDone;//hide splash screen after activate EFT service or not
        public boolean backgroundTask;
        EventType(boolean showSplashScreen,boolean hideWhenDone,boolean backgroundTask){
            this.showSplashScreen = showSplashScreen;
            this.hideWhenDone = hideWhenDone;
            this.backgroundTask = backgroundTask;
        }
    }
}
