package com.renrira.ssms.model;

/**
 * A kind of communication a user can compose. related_to "Subject" means a subject must be chosen.
 */
public class CommunicationType {
    private long pk;
    private String name;
    private String related_to;

    public long getPk() {
        return pk;
    }

    public String getRelated_to() {
        return related_to;
    }

    /**
     * The text the type picker shows.
     */
    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
