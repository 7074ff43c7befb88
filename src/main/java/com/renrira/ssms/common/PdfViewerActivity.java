package com.renrira.ssms.common;

import com.renrira.ssms.base.BaseActivity;

public class PdfViewerActivity extends BaseActivity {
}
