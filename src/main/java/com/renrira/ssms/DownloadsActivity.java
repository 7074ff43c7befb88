package com.renrira.ssms;

import com.renrira.ssms.base.BaseActivity;

public class DownloadsActivity extends BaseActivity {
}
