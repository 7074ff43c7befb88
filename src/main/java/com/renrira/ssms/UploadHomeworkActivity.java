package com.renrira.ssms;

import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.model.ClassWiseHomework;

public class UploadHomeworkActivity extends BaseActivity {

    public void getHomework(ClassWiseHomework homework) {
    }
}
