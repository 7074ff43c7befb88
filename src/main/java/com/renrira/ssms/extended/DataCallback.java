/*
 * A Retrofit callback that passes the whole response to success for a 2xx answer and to
 * failure(Response) otherwise. When asked, it first shows the server's error message as a toast.
 * Transport failures go to failure(Throwable) with no message shown.
 */
package com.renrira.ssms.extended;

import android.content.Context;

import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.util.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands the whole Retrofit response on: success for a 2xx answer, failure otherwise.
 */
public abstract class DataCallback<T> implements Callback<T> {

    private final Context context;
    private final boolean showErrorMessage;

    public DataCallback(Context context, boolean showErrorMessage) {
        this.context = context;
        this.showErrorMessage = showErrorMessage;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            success(response);
            return;
        }
        if (showErrorMessage) {
            // The toast appears only when both the error envelope and its message can be read;
            // otherwise the failure is silent.
            ZResponse error = Util.readError(response);
            if (error != null && error.getMessage() != null) Util.showToast(context, error.getMessage());
        }
        failure(response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        failure(t);
    }

    protected abstract void failure(Throwable t);

    protected abstract void failure(Response<T> response);

    protected abstract void success(Response<T> response);
}
