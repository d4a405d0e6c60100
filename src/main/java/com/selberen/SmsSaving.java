package com.selberen;

/** A transaction read from a bank SMS, saved as JSON for the accounting app. */
public class SmsSaving {
    private final String amount;
    private final String accountNumber;
    private final boolean transactionAction;

    public SmsSaving(String amount, String accountNumber, boolean transactionAction) {
        this.amount = amount;
        this.accountNumber = accountNumber;
        this.transactionAction = transactionAction;
    }

    public String getAmount() {
        return amount;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public boolean isTransactionAction() {
        return transactionAction;
    }
}
