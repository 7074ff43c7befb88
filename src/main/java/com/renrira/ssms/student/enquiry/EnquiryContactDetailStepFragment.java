/*
 * Collects an enquiry's contact details as one step of a stepstone stepper. Every field is read
 * and written through an EnquiryDataUpdater, keyed by names such as "contact" and "pin_code".
 * onCreateView fills the fields from stored values first and only then attaches text watchers, so
 * each later edit writes its field back, or removes the key when the field is blank. The three
 * phone fields must each be blank or exactly ten digits; each phone edit recomputes
 * verificationError, which verifyStep returns. The station field searches the server as the user
 * types, and picking a station stores it and fills its pin code, state and city.
 */
package com.renrira.ssms.student.enquiry;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;
import com.renrira.ssms.Interfaces.EnquiryDataUpdater;
import com.renrira.ssms.R;
import com.renrira.ssms.base.BaseFragment;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.extended.CallbackHandlerImpl;
import com.renrira.ssms.model.StationDetail;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The step's data lives in the updater. The fields here hold only the view references, the last
 * station search and the current verification result.
 */
public class EnquiryContactDetailStepFragment extends BaseFragment implements Step {
    private EnquiryDataUpdater enquiryDataUpdater;
    private AppService service;
    private User user;
    /**
     * The last station search, kept so that the next edit can cancel it.
     */
    private Call<ZResponse> call;

    /**
     * stations and stationsList are filled together in the same order, so an index into one
     * matches the other.
     */
    private List<StationDetail> stations = new ArrayList<>();
    private TextInputLayout contact;
    private TextInputLayout fatherContact;
    private TextInputLayout motherContact;
    private ArrayAdapter<String> stationDetailArrayAdapter;
    private List<String> stationsList = new ArrayList<>();

    /**
     * Starts null, so verifyStep lets the step pass until a phone field is edited.
     */
    private VerificationError verificationError = null;

    public EnquiryContactDetailStepFragment(EnquiryDataUpdater enquiryDataUpdater) {
        this.enquiryDataUpdater = enquiryDataUpdater;
    }

    /**
     * Used when the system rebuilds the step; it then writes to its host activity.
     */
    public EnquiryContactDetailStepFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context is cast only when no updater was given, so the host must then implement
        // EnquiryDataUpdater or attaching throws ClassCastException.
        if (enquiryDataUpdater == null) {
            enquiryDataUpdater = (EnquiryDataUpdater) context;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enq_contact_details_step, null, false);
        contact = view.findViewById(R.id.contact_input_layout);
        fatherContact = view.findViewById(R.id.father_contact_input_layout);
        motherContact = view.findViewById(R.id.mother_contact_input_layout);
        TextInputLayout email = view.findViewById(R.id.email_input_layout);
        TextInputLayout address = view.findViewById(R.id.address_input_layout);
        TextInputLayout landmark = view.findViewById(R.id.landmark_input_layout);
        TextInputLayout pinCode = view.findViewById(R.id.pin_code_input_layout);

        TextInputLayout station = view.findViewById(R.id.station_input_layout);
        View stateCityLayout = view.findViewById(R.id.state_city_layout);
        TextView stateView = view.findViewById(R.id.state_view);
        TextView cityView = view.findViewById(R.id.city_view);


        // Values are restored before any watcher is attached, so filling them neither writes back
        // to the updater nor starts a station search. getValue casts, so these keys must hold
        // Strings and "station" must hold a StationDetail.
        contact.getEditText().setText(getStringValue("contact"));
        fatherContact.getEditText().setText(getStringValue("father_contact"));
        motherContact.getEditText().setText(getStringValue("mother_contact"));
        email.getEditText().setText(getStringValue("email"));
        address.getEditText().setText(getStringValue("address"));
        landmark.getEditText().setText(getStringValue("landmark"));
        StationDetail value = getValue("station", StationDetail.class);
        if (value != null) {
            station.getEditText().setText(value.getStation());
        }
        pinCode.getEditText().setText(getStringValue("pin_code"));
        stateView.setText(getStringValue("state"));
        cityView.setText(getStringValue("city"));
        AutoCompleteTextView stationName = view.findViewById(R.id.station_input_view);
        // The threshold only controls when the dropdown filters; the watcher below queries the
        // server on every edit of the field.
        stationName.setThreshold(2);
        addTextWatcher(stationName, (v) -> {
            if (v instanceof CharSequence) {
                getStations((CharSequence) v, stationName);
            }
        });
        stationName.setOnItemClickListener((parent, v1, position, id) -> {
            // position indexes the list as the adapter's filter narrowed it, so the picked label is
            // looked up in stationsList, which is filled in the same order as stations.
            StationDetail stationDetail = stations.get(stationsList.indexOf(parent.getItemAtPosition(position)));
            // A pick stores the station and its pin code, state and city under their own keys, and
            // reveals the state and city row.
            if (stationDetail != null) {
                updateData("station", stationDetail);
                pinCode.getEditText().setText(stationDetail.getPincode());
                updateData("pin_code", stationDetail.getPincode());
                stateCityLayout.setVisibility(View.VISIBLE);
                stateView.setText(stationDetail.getState());
                updateData("state", stationDetail.getState());
                cityView.setText(stationDetail.getCity());
                updateData("city", stationDetail.getCity());
            }
        });

        addTextWatcherWithKey(contact, "contact");
        validateOnFocusChangeListener(contact, "contact");
        addTextWatcherWithKey(fatherContact, "father_contact");
        validateOnFocusChangeListener(fatherContact, "father_contact");
        addTextWatcherWithKey(motherContact, "mother_contact");
        validateOnFocusChangeListener(motherContact, "mother_contact");
        addTextWatcherWithKey(email, "email");
        addTextWatcherWithKey(address, "address");
        addTextWatcherWithKey(landmark, "landmark");
        addTextWatcherWithKey(pinCode, "pin_code");
        return view;
    }


    /**
     * Runs runnable with the Editable after each change; a null EditText is skipped.
     */
    private void addTextWatcher(EditText editText, ParameterRunnable runnable) {
        if (editText == null) return;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                runnable.run(s);
            }
        });
    }

    /**
     * Writes the field to the updater under key on each edit. Phone keys also recompute
     * verificationError over all three phone fields. A valid number is stored and clears any shown
     * error; an invalid one removes the key and keeps its error unless the field was emptied.
     * Other keys store the text as typed, or remove the key when it is blank.
     */
    private void addTextWatcherWithKey(TextInputLayout editText, String key) {
        if (key == null) return;
        addTextWatcher(editText.getEditText(), v -> {
            if (v instanceof CharSequence) {
                CharSequence value = (CharSequence) v;
                // trim holds the untrimmed text and is null only for blank input: "  " gives null,
                // while " 12 " stays " 12 ".
                String trim = getStringOrNull(value);

                if (key.equals("contact") || key.equals("father_contact") || key.equals("mother_contact")) {
                    verificationError = validateAllContactFields(contact, fatherContact, motherContact) ? null : new VerificationError("");
                    if (isPhoneNumberCorrect(trim)) {
                        updateData(key, trim);
                        if (!TextUtils.isEmpty(editText.getError())) {
                            editText.setError(null);
                        }
                    } else {
                        // A non-empty invalid number keeps its error, which is set when focus
                        // leaves the field.
                        if (trim == null && !TextUtils.isEmpty(editText.getError())) {
                            editText.setError(null);
                        }
                        updateData(key, null);
                    }
                } else {
                    updateData(key, trim);
                }
            }
        });
    }

    /**
     * Blank fields pass, and any non-blank field that is not ten digits fails the whole check.
     * Example: contact "9876543210", father blank, mother "98765" returns false.
     */
    private boolean validateAllContactFields(TextInputLayout... layouts) {
        for (TextInputLayout layout : layouts) {
            String stringOrNull = getStringOrNull(layout.getEditText().getText());
            boolean correct = isPhoneNumberCorrect(stringOrNull);
            if (stringOrNull != null) {
                if (!correct) {
                    return false;
                }
            }
        }
        return true;
    }

    private String getStringOrNull(CharSequence value) {
        // Null, empty and whitespace-only text give null; anything else is returned untrimmed.
        return (TextUtils.isEmpty(value) || value.toString().trim().isEmpty()) ? null : value.toString();
    }

    /**
     * The error is shown or cleared when the field loses focus, not while typing.
     */
    private void validateOnFocusChangeListener(TextInputLayout editText, String key) {
        editText.getEditText().setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                validateNumberWithKey(editText, key);
            }
        });
    }

    private void validateNumberWithKey(TextInputLayout layout, String key) {
        String trim = getStringOrNull(layout.getEditText().getText());
        if (trim != null && !isPhoneNumberCorrect(trim)) {
            layout.setError("number is not valid");
        } else {
            layout.setError(null);
        }
    }

    private boolean isPhoneNumberCorrect(CharSequence stringOrNull) {
        if (TextUtils.isEmpty(stringOrNull)) return false;
        // matches() needs the whole text to be ten digits: "9876543210" passes, while
        // "+919876543210" or a number with a space fails.
        return Pattern.compile("\\d{10}").matcher(stringOrNull).matches();
    }


    /**
     * The user and service are loaded on the first search and reused after that.
     */
    private void getStations(CharSequence s, AutoCompleteTextView stationAutoCompleteTextView) {
        if (user == null) {
            user = Util.getUser(getContext());
        }
        if (service == null) {
            service = ServiceLoader.createService(AppService.class);
        }
        // Retrofit marks a call as executed once it is enqueued, so each new edit cancels the
        // search still running before starting the next one.
        if (this.call != null && this.call.isExecuted()) {
            this.call.cancel();
        }
        this.call = service.stations("mobile", user.getToken(), s);
        this.call.enqueue(new CallbackHandlerImpl<StationDetail[]>(getContext(), false, true, StationDetail[].class) {


            @Override
            protected void success(StationDetail[] data) {
                // Both lists are replaced in the same order and a fresh adapter is set, so the
                // dropdown labels match stationsList for the pick lookup.
                stations.clear();
                stations.addAll(Arrays.asList(data));
                stationsList.clear();
                stationsList.addAll(getStringArray(stations));
                stationDetailArrayAdapter = new ArrayAdapter<>(getValidContext(), android.R.layout.simple_list_item_1, stationsList);
                stationAutoCompleteTextView.setAdapter(stationDetailArrayAdapter);
            }

            // Failures are ignored, and the previous suggestions stay in place.
            @Override
            protected void failure(Throwable t) {

            }

            @Override
            protected void failure(Response<ZResponse> response) {

            }
        });
    }

    /**
     * Labels come from each item's toString(), and the pick lookup then searches these labels.
     */
    private List<String> getStringArray(List<?> list) {
        List<String> arrayList = new ArrayList<>();
        for (Object obj : list) {
            arrayList.add(obj.toString());
        }
        return arrayList;
    }

    /**
     * Returns null for a missing key; a value of another type throws ClassCastException.
     */
    private <T> T getValue(String key, Class<T> clazz) {
        Object o = enquiryDataUpdater.getValue(key);
        if (o == null) return null;
        return clazz.cast(o);
    }

    private String getStringValue(String key) {
        return getValue(key, String.class);
    }

    /**
     * A null value removes the key rather than storing null.
     */
    private void updateData(String key, Object value) {
        if (value == null) {
            enquiryDataUpdater.removeValue(key);
        } else {
            enquiryDataUpdater.updateValue(key, value);
        }
    }

    /**
     * Returns the result of the last phone edit, and stepstone treats null as valid. The error
     * here carries an empty message, and onError does nothing with it.
     */
    @Override
    public VerificationError verifyStep() {
        return verificationError;
    }

    @Override
    public void onSelected() {

    }

    @Override
    public void onError(@NonNull VerificationError error) {
    }

    /**
     * Receives the changed Editable, as an Object, from addTextWatcher.
     */
    public interface ParameterRunnable {
        void run(Object v);
    }
}
