/*
 * A Retrofit callback that sends each call to exactly one of three abstract methods, optionally
 * showing an error first. It is a raw Callback so it can serve calls of any body type. The clazz
 * argument decides what success receives: envelope data decoded with Gson, or the body itself cast
 * to that class.
 */
package com.renrira.ssms.extended;

import android.content.Context;

import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.util.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Decodes a successful answer into T: a ZResponse envelope from its data, any other body as it
 * is. An unsuccessful answer reaches failure(Response) and a failed call failure(Throwable).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class CallbackHandlerImpl<T> implements Callback {

    private final Context context;
    private final boolean showErrorMessage;
    private final boolean showNetworkError;
    private final Class<T> clazz;

    public CallbackHandlerImpl(Context context, boolean showErrorMessage, boolean showNetworkError, Class<T> clazz) {
        this.context = context;
        this.showErrorMessage = showErrorMessage;
        this.showNetworkError = showNetworkError;
        this.clazz = clazz;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // On a non-2xx answer, the error is shown only when requested. The cast to
        // Response<ZResponse> is unchecked, so subclasses must not assume the body really has that
        // type.
        if (!response.isSuccessful()) {
            if (showErrorMessage) {
                Util.showError(context, response);
            }
            failure((Response<ZResponse>) response);
            return;
        }
        Object body = response.body();
        T data;
        try {
            if (body instanceof ZResponse) {
                // Only the envelope's data part is decoded into clazz; the rest of the envelope is
                // not passed on.
                data = Util.getGson().fromJson(((ZResponse) body).getData(), clazz);
            } else {
                // A body of another type makes the cast throw ClassCastException, which is caught
                // below.
                data = clazz.cast(body);
            }
        } catch (RuntimeException e) {
            failure(e);
            return;
        }
        success(data);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // A cancelled call gets no toast but still reaches failure, so subclasses can clean up.
        if (showNetworkError && !call.isCanceled()) {
            Util.showToast(context, "Please check your internet connection");
        }
        failure(t);
    }

    protected abstract void failure(Throwable t);

    protected abstract void failure(Response<ZResponse> response);

    protected abstract void success(T data);
}
