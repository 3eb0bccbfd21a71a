/*
 * Carries one payment request between processes as an Android Parcelable event. It extends the
 * base service event with amounts, transaction type, reversal receipt number, virtual terminal and
 * merchant identifiers, printing and receipt options, and cashier and reference strings. A caller
 * builds it with a constructor plus setters. writeToParcel flattens the base fields and then these
 * fields, and CREATOR rebuilds the event through the Parcel constructor, which must read the same
 * fields in the same order.
 */
package eft.com.eftservicelib;

import android.os.Parcel;
import android.os.Parcelable;

public class EFTServiceTransEvent extends EFTServiceEvent implements Parcelable {

    /**
     * Whole-number amount, kept apart from the double amounts below; nothing here converts between
     * them.
     */
    private long amount;
    private long receiptNumberForReversal;
    private String transType;
    private String originatingAppName;
    private String virtualTid;
    private String virtualMid;
    private String virtualName;
    private boolean disablePrinting;
    private String flightReference;
    private String dateTimeyyyyMMddhhmmss;
    private String uti;
    private String departmentId;
    private String cashierId;
    private String cashierPwd;
    private String reference;

    /**
     * These six fields are public and also have getters and setters. Only the Parcel constructor
     * assigns them, so otherwise they start at 0 or null.
     */
    public byte sendReceipt;
    public String currencyCode;
    public double txAmount;
    public double cbAmount;
    public double vatAmount;
    public double extraAmount;

    /**
     * Parcelled as one byte, 1 for true and 0 for false, the same way as disablePrinting.
     */
    private boolean onslip;

    /**
     * Only the event type is set; every other field keeps its Java default until a setter runs,
     * and printing stays enabled.
     */
    public EFTServiceTransEvent(EventType ev) {
        super(ev);
        disablePrinting = false;
    }

    /**
     * The int amount widens into the long field, so larger amounts need setAmount. Currency,
     * receipt byte and the double amounts stay at their defaults.
     */
    public EFTServiceTransEvent(EventType EV_TYPE, boolean startPayment, int amount, String transType,
                                long receiptNumberForReversal, String originatingAppName, String virtualTid, String virtualMid, String virtualName) {
        super(EV_TYPE, startPayment);
        this.amount = amount;
        this.transType = transType;
        this.receiptNumberForReversal = receiptNumberForReversal;
        this.originatingAppName = originatingAppName;
        this.virtualTid = virtualTid;
        this.virtualMid = virtualMid;
        this.virtualName = virtualName;
    }

    /**
     * Reads the base event first, then this class's fields in exactly the order writeToParcel
     * writes them. Reordering or adding a field means changing both methods together, or later
     * values come from the wrong position.
     */
    public EFTServiceTransEvent(Parcel in) {
        super(in);
        // If a read throws, the exception is dropped and each field after the failing one keeps
        // its default (0, null or false), so a shorter parcel still yields an object.
        try {
            amount = in.readLong();
            transType = in.readString();
            receiptNumberForReversal = in.readLong();
            originatingAppName = in.readString();
            virtualTid = in.readString();
            virtualMid = in.readString();
            virtualName = in.readString();
            sendReceipt = in.readByte();
            currencyCode = in.readString();
            txAmount = in.readDouble();
            cbAmount = in.readDouble();
            vatAmount = in.readDouble();
            extraAmount = in.readDouble();
            // Any non-zero byte reads as true, matching the 1 or 0 written for each boolean.
            onslip = in.readByte() != 0;
            disablePrinting = in.readByte() != 0;
            flightReference = in.readString();
            dateTimeyyyyMMddhhmmss = in.readString();
            uti = in.readString();
            departmentId = in.readString();
            cashierId = in.readString();
            cashierPwd = in.readString();
            reference = in.readString();
        } catch (Exception e) {
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base fields go first, matching the super(in) call at the start of the Parcel
        // constructor.
        super.writeToParcel(out, flags);
        // A failure part-way is swallowed and leaves only the fields written so far in the parcel;
        // the reader then defaults the rest.
        try {
            out.writeLong(amount);
            out.writeString(transType);
            out.writeLong(receiptNumberForReversal);
            out.writeString(originatingAppName);
            out.writeString(virtualTid);
            out.writeString(virtualMid);
            out.writeString(virtualName);
            out.writeByte(sendReceipt);
            out.writeString(currencyCode);
            out.writeDouble(txAmount);
            out.writeDouble(cbAmount);
            out.writeDouble(vatAmount);
            out.writeDouble(extraAmount);
            out.writeByte((byte) (onslip ? 1 : 0));
            out.writeByte((byte) (disablePrinting ? 1 : 0));
            out.writeString(flightReference);
            out.writeString(dateTimeyyyyMMddhhmmss);
            out.writeString(uti);
            out.writeString(departmentId);
            out.writeString(cashierId);
            out.writeString(cashierPwd);
            out.writeString(reference);
        } catch (Exception e) {
        }
    }
    /**
     * Android finds this field by name to unparcel the event, so it must stay public static final
     * and named CREATOR.
     */
    public static final Parcelable.Creator<EFTServiceTransEvent> CREATOR =
            new Parcelable.Creator<EFTServiceTransEvent>() {
                public EFTServiceTransEvent createFromParcel(Parcel in) {
                    return new EFTServiceTransEvent(in);
                }

                public EFTServiceTransEvent[] newArray(int size) {
                    return new EFTServiceTransEvent[size];
                }
            };

    public byte getSendReceipt() {
        return sendReceipt;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public double getTxAmount() {
        return txAmount;
    }

    public double getCbAmount() {
        return cbAmount;
    }

    public double getVatAmount() {
        return vatAmount;
    }

    public double getExtraAmount() {
        return extraAmount;
    }

    public boolean isOnslip() {
        return onslip;
    }

    public long getAmount() {
        return amount;
    }

    public long getReceiptNumberForReversal() {
        return receiptNumberForReversal;
    }

    public String getTransType() {
        return transType;
    }

    public String getOriginatingAppName() {
        return originatingAppName;
    }

    public String getVirtualTid() {
        return virtualTid;
    }

    public String getVirtualMid() {
        return virtualMid;
    }

    public String getVirtualName() {
        return virtualName;
    }

    public boolean isDisablePrinting() {
        return disablePrinting;
    }

    public String getFlightReference() {
        return flightReference;
    }

    public String getDateTimeyyyyMMddhhmmss() {
        return dateTimeyyyyMMddhhmmss;
    }

    public String getUti() {
        return uti;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public String getCashierId() {
        return cashierId;
    }

    public String getCashierPwd() {
        return cashierPwd;
    }

    public String getReference() {
        return reference;
    }

    public void setSendReceipt(byte sendReceipt) {
        this.sendReceipt = sendReceipt;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setTxAmount(double txAmount) {
        this.txAmount = txAmount;
    }

    public void setCbAmount(double cbAmount) {
        this.cbAmount = cbAmount;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

    public void setExtraAmount(double extraAmount) {
        this.extraAmount = extraAmount;
    }

    public void setOnslip(boolean onslip) {
        this.onslip = onslip;
    }

    /**
     * Accepts the full long range, unlike the int argument of the second constructor.
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setReceiptNumberForReversal(long receiptNumberForReversal) {
        this.receiptNumberForReversal = receiptNumberForReversal;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setOriginatingAppName(String originatingAppName) {
        this.originatingAppName = originatingAppName;
    }

    public void setVirtualTid(String virtualTid) {
        this.virtualTid = virtualTid;
    }

    public void setVirtualMid(String virtualMid) {
        this.virtualMid = virtualMid;
    }

    public void setVirtualName(String virtualName) {
        this.virtualName = virtualName;
    }

    public void setDisablePrinting(boolean disablePrinting) {
        this.disablePrinting = disablePrinting;
    }

    public void setFlightReference(String flightReference) {
        this.flightReference = flightReference;
    }

    /**
     * Stored and parcelled as a plain string; nothing here checks that it follows the pattern in
     * its name.
     */
    public void setDateTimeyyyyMMddhhmmss(String dateTimeyyyyMMddhhmmss) {
        this.dateTimeyyyyMMddhhmmss = dateTimeyyyyMMddhhmmss;
    }

    public void setUti(String uti) {
        this.uti = uti;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
    }

    public void setCashierPwd(String cashierPwd) {
        this.cashierPwd = cashierPwd;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
