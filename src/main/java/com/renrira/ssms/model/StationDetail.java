package com.renrira.ssms.model;

/**
 * A railway station suggestion for the enquiry form, with the pin code, state and city it fills in.
 */
public class StationDetail {
    private String station;
    private String pincode;
    private String state;
    private String city;

    public String getStation() {
        return station;
    }

    public String getPincode() {
        return pincode;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    /**
     * The text the station dropdown shows.
     */
    @Override
    public String toString() {
        return station == null ? "" : station;
    }
}
