/*
 * Collects the enquiry form into a map that the step fragment reads and writes through
 * EnquiryDataUpdater, and posts that map to the server. The activity hands itself to the fragment
 * as its updater, so the two share this map. Submit first asks the step to verify itself, then
 * shows progress, sends the map, and closes the screen once the server accepts it.
 */
package com.renrira.ssms.student.enquiry;

import android.os.Bundle;

import com.renrira.ssms.Interfaces.EnquiryDataUpdater;
import com.renrira.ssms.R;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.extended.DataCallback;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;
import com.stepstone.stepper.VerificationError;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * Hosts the enquiry form's step over one map of values and submits them to the server.
 */
public class EnquiryActivity extends BaseActivity implements EnquiryDataUpdater {

    /**
     * The keys are chosen by the step fragment. The map is sent unchanged as the request body, so
     * every key stored here reaches the server.
     */
    private final Map<String, Object> values = new HashMap<>();
    private EnquiryContactDetailStepFragment step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enquiry);
        setupGenericToolbar("Enquiry");
        // Passing this activity lets the fragment store its values in the map above.
        step = new EnquiryContactDetailStepFragment(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.enquiry_step_container, step).commit();
        findViewById(R.id.enquiry_submit_button).setOnClickListener(v -> submit());
    }

    private void submit() {
        // A null result means the step is valid; otherwise the error goes back to the step to
        // show.
        VerificationError error = step.verifyStep();
        if (error != null) {
            step.onError(error);
            return;
        }
        // Every callback branch below hides this progress again, so a new branch must do the same.
        showProgress(true);
        ServiceLoader.createService(AppService.class)
                .submitEnquiry("mobile", Util.getUser(this).getToken(), values)
                .enqueue(new DataCallback<ZResponse>(this, true) {
                    @Override
                    protected void success(Response<ZResponse> response) {
                        hideProgress();
                        // Assumes that a successful answer has a body.
                        Util.showToast(EnquiryActivity.this, response.body().getMessage());
                        finish();
                    }

                    @Override
                    protected void failure(Response<ZResponse> response) {
                        // Unlike a failed connection, this path shows no toast of its own.
                        hideProgress();
                    }

                    @Override
                    protected void failure(Throwable t) {
                        hideProgress();
                        Util.showToast(EnquiryActivity.this, "Please check your internet connection");
                    }
                });
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void removeValue(String key) {
        values.remove(key);
    }

    @Override
    public void updateValue(String key, Object value) {
        values.put(key, value);
    }
}
