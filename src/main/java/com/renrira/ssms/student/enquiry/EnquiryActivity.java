package com.renrira.ssms.student.enquiry;

import com.renrira.ssms.base.BaseActivity;

public class EnquiryActivity extends BaseActivity {
}
