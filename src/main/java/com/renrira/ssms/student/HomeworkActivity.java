package com.renrira.ssms.student;

import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;

import retrofit2.Call;

public class HomeworkActivity extends BaseActivity {

    public Call<ZResponse> getServiceCall(AppService service, User user, int offset, int limit, boolean flag) {
        return null;
    }
}
