package com.selberen;

/** One of the user's account numbers, as saved under "accountNumber" in "myConfigPrefs". */
public class AccountNumber {
    private String number;

    public String getNumber() {
        return number;
    }
}
