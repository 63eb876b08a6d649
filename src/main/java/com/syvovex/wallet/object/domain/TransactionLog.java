/*
 * Holds one transaction log entry as plain mutable fields, filled either one by one through the
 * setters or all at once from a TransactionLog2 source object. The date and amount are kept in two
 * forms, a hex string and a raw byte array, and time only as a hex string, all stored exactly as
 * the source getters return them with no conversion or check here. toString then renders every
 * field for logging under the label TransactionHistory.
 */
package com.syvovex.wallet.object.domain;

import com.calnelio.tsm.carddata.TransactionLog2;

/**
 * Domain object for containing transaction logs of payment service available in wallet.
 * 
 */
public class TransactionLog {
    
    /**
     * Currency code
     */
    private int currencyCode;
           
    /**
     * Transaction date
     */
    private String transactionDate;
    
    /**
     * Transaction time
     */
    private String transactionTime;
    
    /**
     * Transaction type
     */
    private int transactionType;
    
    /**
     * Transaction amount
     */
    private String transactionAmount;    
    
    /**
     * Merchant details
     */
    private String merchantDetails;    
    
    /**
     * Transaction counter
     */
    private int transactionCounter;       
    
    /**
     * Transaction result
     */
    private int transactionResult;     
    
    /**
     * Raw transaction date
     */
    private byte[] rawTransactionDate; 
    
    /**
     * Raw transaction amount
     */
    private byte[] rawTransactionAmount; 

    /**
     * Overwrites all ten fields from the source in one pass; a null details throws
     * NullPointerException on the first line, before any field changes, while a partly failing
     * getter can leave earlier fields already replaced.
     */
    public void fromTransactionLogDomainObject(TransactionLog2 details) {
        this.currencyCode = details.getCurrencyCode();
        this.merchantDetails = details.getMerchantDetails();
        // The byte arrays are stored as the source getters return them, with no copy made by this
        // method, so this object shares them with whatever the source handed out.
        this.rawTransactionAmount = details.getAmountBytes();
        this.rawTransactionDate = details.getDateBytes();
        // Amount, date and time are taken in their hex form here, next to the raw arrays above, so
        // callers can pick either representation.
        this.transactionAmount = details.getAmountHex();
        this.transactionCounter = details.getTransactionCounter();
        this.transactionDate = details.getDateHex();
        this.transactionResult = details.getTransactionResult();
        this.transactionTime = details.getTimeHex();
        this.transactionType = details.getTransactionType();
    }    

    
    public final int getCurrencyCode() {
        return this.currencyCode;
    }

    public final String getMerchantDetails() {
        return this.merchantDetails;
    }
    
    /**
     * Returns the stored array itself, so a caller that edits its bytes changes this entry too;
     * the same holds for getRawTransactionDate.
     */
    public final byte[] getRawTransactionAmount() {
        return this.rawTransactionAmount;
    }

    public final byte[] getRawTransactionDate() {
        return this.rawTransactionDate;
    }

    public final String getTransactionAmount() {
        return this.transactionAmount;
    }

    public final int getTransactionCounter() {
        return this.transactionCounter;
    }

    public final String getTransactionDate() {
        return this.transactionDate;
    }

    public final int getTransactionResult() {
        return this.transactionResult;
    }
    
    public final String getTransactionTime() {
        return this.transactionTime;
    }

    public final int getTransactionType() {
        return this.transactionType;
    }

    public final void setCurrencyCode(int value) {
        this.currencyCode = value;
    }
    
    public final void setMerchantDetails(String value) {
        this.merchantDetails = value;
    }
    
    /**
     * The array is kept by reference, not copied, so later changes by the caller to the passed
     * array show through this object.
     */
    public final void setRawTransactionAmount(byte[] value) {
        this.rawTransactionAmount = value;
    }

    public final void setRawTransactionDate(byte[] value) {
        this.rawTransactionDate = value;
    }

    public final void setTransactionAmount(String value) {
        this.transactionAmount = value;
    }

    public final void setTransactionCounter(int value) {
        this.transactionCounter = value;
    }

    public final void setTransactionDate(String value) {
        this.transactionDate = value;
    }

    public final void setTransactionResult(int value) {
        this.transactionResult = value;
    }

    public final void setTransactionTime(String value) {
        this.transactionTime = value;
    }

    public final void setTransactionType(int value) {
        this.transactionType = value;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        
        
        // Every field is appended followed by ", ", including the last one, and the closing " )"
        // is added after that trailing separator.
        final StringBuilder buffer = new StringBuilder();
        // super.toString adds the class name and identity hash code, which lets two log lines
        // about the same instance be matched.
        buffer.append("TransactionHistory ( ").append( super.toString() ).append(
                ", ");
        buffer.append("currencyCode = ").append( this.currencyCode ).append(
                ", ");
        buffer.append("merchantDetails = ").append( this.merchantDetails ).append(
                ", ");
        // StringBuilder.append(Object) on a byte array prints its type and identity hash, not its
        // contents, so the raw amount and date bytes never appear in this output.
        buffer.append("rawTransactionAmount = ").append( this.rawTransactionAmount ).append(
                ", ");
        buffer.append("rawTransactionDate = ").append( this.rawTransactionDate ).append(
                ", ");
        buffer.append("transactionAmount = ").append( this.transactionAmount ).append(
                ", ");
        buffer.append("transactionCounter = ").append( this.transactionCounter ).append(
                ", ");
        buffer.append("transactionDate = ").append( this.transactionDate ).append(
                ", ");
        buffer.append("transactionResult = ").append( this.transactionResult ).append(
                ", ");
        buffer.append("transactionTime = ").append( this.transactionTime ).append(
                ", ");
        buffer.append("transactionType = ").append( this.transactionType ).append(
                ", ");
        buffer.append(" )");

        return buffer.toString();
      
    } 
}
