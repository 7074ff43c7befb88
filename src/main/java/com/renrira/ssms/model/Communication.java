package com.renrira.ssms.model;

/**
 * A communication thread the signed-in user is a member of; school threads are read-only.
 */
public class Communication {
    private long pk;
    private String subject;
    private boolean school;

    public long getPk() {
        return pk;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isSchool() {
        return school;
    }
}
