package com.selberen;

/** A bank's SMS sender number and the bank's name, as saved under "numbers" in "myConfigPrefs". */
public class BankNumber {
    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
