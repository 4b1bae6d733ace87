package com.norvalia;

/**
 * One amount option of a bill (AMTNM, AMTVAL) that the user may add to the bill amount.
 */
public class AmountOption {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
