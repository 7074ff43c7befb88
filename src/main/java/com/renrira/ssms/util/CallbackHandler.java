package com.renrira.ssms.util;

import android.content.Context;

import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Decodes a plain response body with Util.getGson() into T. A body that cannot be read or decoded
 * goes to failure(Throwable), an unsuccessful answer to failure(Response), a failed call to
 * failure(Throwable).
 */
public abstract class CallbackHandler<T> implements Callback<ResponseBody> {

    // Private and not named "context": anonymous subclasses use their caller's own "context".
    private final Context handlerContext;
    private final boolean showErrorMessage;
    private final Class<T> clazz;

    public CallbackHandler(Context context, boolean showErrorMessage, Class<T> clazz) {
        this.handlerContext = context;
        this.showErrorMessage = showErrorMessage;
        this.clazz = clazz;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (!response.isSuccessful()) {
            if (showErrorMessage) {
                Util.showError(handlerContext, response);
            }
            failure(response);
            return;
        }
        T data;
        try {
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("empty response body");
            }
            data = Util.getGson().fromJson(body.string(), clazz);
            if (data == null) {
                throw new JsonParseException("empty response body");
            }
        } catch (IOException | JsonParseException e) {
            failure(e);
            return;
        }
        success(data);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        failure(t);
    }

    protected abstract void failure(Throwable t);

    protected abstract void failure(Response<ResponseBody> response);

    protected abstract void success(T data);
}
