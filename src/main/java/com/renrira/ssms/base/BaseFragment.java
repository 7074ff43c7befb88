package com.renrira.ssms.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    private Context applicationContext;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        applicationContext = context.getApplicationContext();
    }

    /**
     * The fragment's context, or the application's once the fragment is detached, so a late
     * network answer can still build its views.
     */
    public Context getValidContext() {
        Context context = getContext();
        return context != null ? context : applicationContext;
    }
}
