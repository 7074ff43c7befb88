/*
 * Holds app settings shaped for Gson. Most fields take their JSON keys from their own snake_case
 * names, and the annotated ones map a snake_case key onto a camelCase field. Members are plain
 * getter and setter pairs, except two getters that substitute defaults: getMin_fee_payment and
 * getPdf_viewer. Because of the second, FileUtility.openInbuiltViewer can compare the viewer
 * string without a null check.
 */
package com.renrira.ssms.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppSetting {
    private String vehicle_tracking_token;
    /**
     * Menu entries carry what MenuItemClickListener reads, such as isDummy, the options and the
     * message shown for unavailable items.
     */
    private Menu[] menus;
    private boolean send_comm_attachment;
    private boolean hide_leave_status;
    /**
     * Fee segment rows read as an array; the field stays null when the key is absent.
     */
    private FeeSegmentRow[] fee_options;
    private boolean hide_teacher_in_subjects;
    /**
     * Unset strings stay null, except that pdf_viewer's getter returns "default"; the viewer check
     * in FileUtility accepts "default" or "inbuilt" in any letter case.
     */
    private String vehicle_tracking_url, online_payment_url, gps_user, gps_pass, default_leave_status, pdf_viewer;
    private String[] leave_application_instruction;
    /**
     * May be null when absent; no empty-list default is applied.
     */
    private List<String> payment_gateways;
    /**
     * The annotation binds the JSON key show_reg_no_first to this camelCase field; without it the
     * key would not match the field name.
     */
    @SerializedName("show_reg_no_first")
    private boolean showRegNoFirst;
    @SerializedName("token_url")
    private String tokenUrl;
    /**
     * Booleans absent from the data keep Java's default of false, so every hide or restrict option
     * is off unless sent.
     */
    private boolean allow_part_fee_payment, hide_due_heads, hide_due_detail, restrict_password_reset, communication_reply_confirmation, show_affiliation_no_main_page;
    /**
     * An absent key leaves this at 0; unlike min_fee_payment, its getter applies no fallback.
     */
    @SerializedName("max_message_length")
    private int maxMessageLength;
    /**
     * Raw value as received; read it through getMin_fee_payment, which applies the fallback.
     */
    private int min_fee_payment;
    private String tracker;
    private String youtube_api_key;

    public String getYoutube_api_key() {
        return youtube_api_key;
    }

    public void setYoutube_api_key(String youtube_api_key) {
        this.youtube_api_key = youtube_api_key;
    }

    public String getVehicle_tracking_token() {
        return vehicle_tracking_token;
    }

    public void setVehicle_tracking_token(String vehicle_tracking_token) {
        this.vehicle_tracking_token = vehicle_tracking_token;
    }

    public String getTracker() {
        return tracker;
    }

    public void setTracker(String tracker) {
        this.tracker = tracker;
    }

    public String getGps_user() {
        return gps_user;
    }

    public void setGps_user(String gps_user) {
        this.gps_user = gps_user;
    }

    public String getGps_pass() {
        return gps_pass;
    }

    public void setGps_pass(String gps_pass) {
        this.gps_pass = gps_pass;
    }

    /**
     * Returns the array itself, so changes to its elements show in this object.
     */
    public Menu[] getMenus() {
        return menus;
    }

    public void setMenus(Menu[] menus) {
        this.menus = menus;
    }

    public boolean isHide_leave_status() {
        return hide_leave_status;
    }

    public void setHide_leave_status(boolean hide_leave_status) {
        this.hide_leave_status = hide_leave_status;
    }

    public boolean isHide_teacher_in_subjects() {
        return hide_teacher_in_subjects;
    }

    public void setHide_teacher_in_subjects(boolean hide_teacher_in_subjects) {
        this.hide_teacher_in_subjects = hide_teacher_in_subjects;
    }

    public String getDefault_leave_status() {
        return default_leave_status;
    }

    public void setDefault_leave_status(String default_leave_status) {
        this.default_leave_status = default_leave_status;
    }

    public boolean isShow_affiliation_no_main_page() {
        return show_affiliation_no_main_page;
    }

    public void setShow_affiliation_no_main_page(boolean show_affiliation_no_main_page) {
        this.show_affiliation_no_main_page = show_affiliation_no_main_page;
    }

    public FeeSegmentRow[] getFee_options() {
        return fee_options;
    }

    public void setFee_options(FeeSegmentRow[] fee_options) {
        this.fee_options = fee_options;
    }
    public String getVehicle_tracking_url() {
        return vehicle_tracking_url;
    }

    public void setVehicle_tracking_url(String vehicle_tracking_url) {
        this.vehicle_tracking_url = vehicle_tracking_url;
    }


    public String getOnline_payment_url() {
        return online_payment_url;
    }

    public void setOnline_payment_url(String online_payment_url) {
        this.online_payment_url = online_payment_url;
    }
    public String[] getLeave_application_instruction() {
        return leave_application_instruction;
    }

    public void setLeave_application_instruction(String[] leave_application_instruction) {
        this.leave_application_instruction = leave_application_instruction;
    }
    public List<String> getPayment_gateways() {
        return payment_gateways;
    }

    public void setPayment_gateways(List<String> payment_gateways) {
        this.payment_gateways = payment_gateways;
    }
    public int getMaxMessageLength() {
        return maxMessageLength;
    }

    public void setMaxMessageLength(int maxMessageLength) {
        this.maxMessageLength = maxMessageLength;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public boolean isSend_comm_attachment() {
        return send_comm_attachment;
    }

    public void setSend_comm_attachment(boolean send_comm_attachment) {
        this.send_comm_attachment = send_comm_attachment;
    }

    public boolean isShowRegNoFirst() {
        return showRegNoFirst;
    }

    public void setShowRegNoFirst(boolean showRegNoFirst) {
        this.showRegNoFirst = showRegNoFirst;
    }

    public int getMin_fee_payment() {
        // Zero or negative means unset: a stored 0 or -5 yields 100, while 250 is returned as is.
        if(min_fee_payment<=0)
            return 100;
        return min_fee_payment;
    }

    /**
     * Stores the value unchecked; the fallback happens only on read, so a stored 0 still reports
     * 100.
     */
    public void setMin_fee_payment(int min_fee_payment) {
        this.min_fee_payment = min_fee_payment;
    }

    public boolean isAllow_part_fee_payment() {
        return allow_part_fee_payment;
    }

    public void setAllow_part_fee_payment(boolean allow_part_fee_payment) {
        this.allow_part_fee_payment = allow_part_fee_payment;
    }

    public String getPdf_viewer() {
        // Null becomes "default", which FileUtility.openInbuiltViewer treats as the built-in
        // viewer; an explicit value such as "external" passes through unchanged.
        return pdf_viewer==null?"default":pdf_viewer;
    }

    /**
     * Setting null restores the "default" reading.
     */
    public void setPdf_viewer(String pdf_viewer) {
        this.pdf_viewer = pdf_viewer;
    }

    public boolean isHide_due_detail() {
        return hide_due_detail;
    }

    public void setHide_due_detail(boolean hide_due_detail) {
        this.hide_due_detail = hide_due_detail;
    }

    public boolean isHide_due_heads() {
        return hide_due_heads;
    }

    public void setHide_due_heads(boolean hide_due_heads) {
        this.hide_due_heads = hide_due_heads;
    }

    public boolean isRestrict_password_reset() {
        return restrict_password_reset;
    }

    public void setRestrict_password_reset(boolean restrict_password_reset) {
        this.restrict_password_reset = restrict_password_reset;
    }

    public boolean isCommunication_reply_confirmation() {
        return communication_reply_confirmation;
    }

    public void setCommunication_reply_confirmation(boolean communication_reply_confirmation) {
        this.communication_reply_confirmation = communication_reply_confirmation;
    }
}
