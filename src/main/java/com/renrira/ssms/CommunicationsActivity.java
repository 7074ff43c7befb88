/*
 * Lists the signed-in user's communication threads and opens them. onCreate sets up the list and
 * the compose button. onResume reloads the threads from the server each time the screen comes
 * forward, and each successful load replaces the adapter. CommunicationAdapter calls
 * openCommunication when a row is tapped, and that method hands the thread's key and flags to
 * CommunicationDetailActivity.
 */
package com.renrira.ssms;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrira.ssms.adapters.CommunicationAdapter;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.extended.CallbackHandlerImpl;
import com.renrira.ssms.model.Communication;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;

import retrofit2.Response;

/**
 * The signed-in user's communication threads; a row opens its thread, Compose starts a new one.
 */
public class CommunicationsActivity extends BaseActivity {

    /**
     * Stays without an adapter until the first load succeeds.
     */
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communications);
        setupGenericToolbar("Communications");
        list = findViewById(R.id.communications_rv);
        list.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.compose_button).setOnClickListener(v -> {
            Intent intent = new Intent(this, ComposeCommunicationActivity.class);
            // The compose screen learns from the stored app settings whether it may offer
            // attachments.
            intent.putExtra("canSendAttachment", Util.getAppSetting(this).isSend_comm_attachment());
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A thread composed meanwhile is listed too.
        loadCommunications();
    }

    /**
     * Calls getToken on the stored user with no null check, so a signed-in user is a precondition.
     * Progress is hidden on every outcome. A failure leaves whatever adapter was already shown.
     */
    private void loadCommunications() {
        showProgress(true);
        ServiceLoader.createService(AppService.class)
                .communications("mobile", Util.getUser(this).getToken())
                .enqueue(new CallbackHandlerImpl<Communication[]>(this, true, true, Communication[].class) {
                    @Override
                    protected void failure(Throwable t) {
                        hideProgress();
                    }

                    @Override
                    protected void failure(Response<ZResponse> response) {
                        hideProgress();
                    }

                    @Override
                    protected void success(Communication[] data) {
                        hideProgress();
                        // A new adapter is built over the returned array on each load instead of
                        // updating the old one.
                        list.setAdapter(new CommunicationAdapter(CommunicationsActivity.this, data));
                    }
                });
    }

    /**
     * Called back by CommunicationAdapter. The pk is passed as a string. isCommunication is the
     * inverse of isSchool, so a school thread opens with it false. Threads opened from this list
     * are always editable.
     */
    public void openCommunication(Communication communication) {
        Intent intent = new Intent(this, CommunicationDetailActivity.class);
        intent.putExtra("communication_pk", String.valueOf(communication.getPk()));
        intent.putExtra("isCommunication", !communication.isSchool());
        intent.putExtra("editable", true);
        startActivity(intent);
    }
}
