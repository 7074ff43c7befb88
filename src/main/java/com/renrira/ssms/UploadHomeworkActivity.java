/*
 * Lists the day's class-wise homework for a staff user, filtered by the search box. onCreate makes
 * this activity the search field's TextWatcher and starts a load. A successful load builds a new
 * adapter and applies the current search text before attaching it. getHomework opens a class's
 * homework for editing with request code 1, and a RESULT_OK return reloads the list.
 */
package com.renrira.ssms;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrira.ssms.adapters.UploadHomeworkAdapter;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.extended.CallbackHandlerImpl;
import com.renrira.ssms.model.ClassWiseHomework;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;

/**
 * Today's homework of the staff user's classes; a class opens for editing.
 */
public class UploadHomeworkActivity extends BaseActivity implements TextWatcher {

    /**
     * Fixed once when the activity is created. Locale.US keeps the digits ASCII on any device
     * locale. The same value goes to the list request and to the detail screen, so a screen left
     * open past midnight stays on its creation day.
     */
    private final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private RecyclerView list;
    private EditText search;
    /**
     * Null until the first load succeeds; onTextChanged skips filtering until then.
     */
    private UploadHomeworkAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_homework);
        setupGenericToolbar("Homework");
        list = findViewById(R.id.homework_class_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        search = findViewById(R.id.search);
        search.addTextChangedListener(this);
        loadHomework();
    }

    private void loadHomework() {
        showProgress(true);
        ServiceLoader.createService(AppService.class)
                .classWiseHomework("mobile", Util.getUser(this).getToken(), date, "Homework")
                .enqueue(new CallbackHandlerImpl<ClassWiseHomework[]>(this, true, true, ClassWiseHomework[].class) {
                    @Override
                    protected void failure(Throwable t) {
                        hideProgress();
                    }

                    @Override
                    protected void failure(Response<ZResponse> response) {
                        hideProgress();
                    }

                    @Override
                    protected void success(ClassWiseHomework[] data) {
                        hideProgress();
                        adapter = new UploadHomeworkAdapter(UploadHomeworkActivity.this, Arrays.asList(data));
                        // Text typed while the load was running is applied to the new adapter, so
                        // the list matches the box from the start.
                        adapter.filterData(search.getText().toString());
                        list.setAdapter(adapter);
                    }
                });
    }

    public void getHomework(ClassWiseHomework homework) {
        Intent intent = new Intent(this, UploadHomeworkDetailActivity.class);
        intent.putExtra("class_pk", homework.getPk());
        intent.putExtra("class_name", homework.getClass_name());
        intent.putExtra("date", date);
        intent.putExtra("type", "Homework");
        intent.putExtra("editable", true);
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out, keeps the list as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) loadHomework();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters on every keystroke; the other two watcher methods do nothing.
        if (adapter != null) adapter.filterData(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
