/*
 * Holds the outcome of one transaction (approval flag, receipt number, rrn, amount and type),
 * filled through setters or directly by classes in the same package.
 */
package eft.com.eftservicelib;

public class EFTServiceTransResult {

    boolean approved;
    /**
     * Boxed, so it stays null until set; unboxing the getter's result without a check would throw.
     */
    Integer receiptNumber;
    private long amount;
    String rrn;
    private String transType;

    public boolean isApproved() {
        return approved;
    }

    public Integer getReceiptNumber() {
        return receiptNumber;
    }

    public String getRrn() {
        return rrn;
    }

    public long getAmount() {
        return amount;
    }

    public String getTransType() {
        return transType;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setReceiptNumber(Integer receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }
}
