package com.renrira.ssms.student;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.renrira.ssms.R;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.student.adapter.EndLessAdapter;

import retrofit2.Call;

/**
 * The student's homework day by day: one page per day, the last page is today.
 */
public class HomeworkActivity extends BaseActivity {
    /** Days that can be paged through, today included. */
    static final int DAYS = 365;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_homework);
        setupGenericToolbar("Homework");
        pager = findViewById(R.id.homework_pager);
        pager.setAdapter(new EndLessAdapter(this, DAYS, pager));
        pager.setCurrentItem(DAYS - 1, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The pages are built again, so a file downloaded meanwhile shows Open.
        int current = pager.getCurrentItem();
        pager.setAdapter(pager.getAdapter());
        pager.setCurrentItem(current, false);
    }

    /** The homework of the day offset days before today. */
    public Call<ZResponse> getServiceCall(AppService service, User user, int offset, int limit, boolean flag) {
        return service.studentHomework("mobile", user.getToken(), offset, limit, flag);
    }
}
