package com.renrira.ssms.model;

/**
 * A student that can be picked as a recipient in the contact book.
 */
public class Student {
    private long pk;
    private String name;

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }
}
