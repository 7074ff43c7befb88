package com.renrira.ssms.model;

/**
 * An entry of AppSetting's fee_options. Nothing in the app reads its contents.
 */
public class FeeSegmentRow {
}
