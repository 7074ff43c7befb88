package com.renrira.ssms.Interfaces;

/**
 * The enquiry form's values by key, shared by its steps.
 */
public interface EnquiryDataUpdater {
    /**
     * The stored value, or null when the key is absent.
     */
    Object getValue(String key);

    void removeValue(String key);

    void updateValue(String key, Object value);
}
