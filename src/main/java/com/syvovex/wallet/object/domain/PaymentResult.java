package com.syvovex.wallet.object.domain;

/**
 * Domain object containing information about the payment result.
 *
 */
public class PaymentResult {
    
    /**
     * Application identifier of payment application.
     */
    private String aid;
    
    /**
     * Payment result.
     */
    private String pymResult;
    
    /**
     * Transaction amount.
     */
    private String txnAmt;
    
    /**
     * Transaction currency.
     */
    private String txnCurrency;

    /**
     * @return the aid
     */
    public final String getAid() {
        // All four fields are plain strings with no parsing or validation. Each getter returns
        // null until its setter has run.
        return aid;
    }

    /**
     * @return the pymResult
     */
    public final String getPymResult() {
        return pymResult;
    }

    /**
     * @return the txnAmt
     */
    public final String getTxnAmt() {
        return txnAmt;
    }

    /**
     * @return the txnCurrency
     */
    public final String getTxnCurrency() {
        return txnCurrency;
    }

    /**
     * @param aid the aid to set
     */
    public final void setAid(String aid) {
        this.aid = aid;
    }

    /**
     * @param pymResult the pymResult to set
     */
    public final void setPymResult(String pymResult) {
        this.pymResult = pymResult;
    }

    /**
     * @param txnAmt the txnAmt to set
     */
    public final void setTxnAmt(String txnAmt) {
        this.txnAmt = txnAmt;
    }

    /**
     * @param txnCurrency the txnCurrency to set
     */
    public final void setTxnCurrency(String txnCurrency) {
        this.txnCurrency = txnCurrency;
    }
    
}
