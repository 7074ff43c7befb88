/*
 * Lets the user pick message recipients from the school's staff and students. onCreate reads any
 * earlier choice from the "contacts" extra and fetches the full contact list. It then adds a
 * header and one check box per person, ticking everyone whose pk appears in the earlier choice.
 * The box lists are filled in the same order as the fetched lists, so done() maps box i back to
 * row i of contacts. Without a stored user nothing is fetched, and the screen shows only its Done
 * button.
 */
package com.renrira.ssms;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.extended.CallbackHandlerImpl;
import com.renrira.ssms.model.Student;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * The school's staff and students, each with a check box. Done answers result code 201 with the
 * ticked ones as a ContactDataHolder under "contacts".
 */
public class ContactBookCommunicationActivity extends BaseActivity {

    /**
     * Box i stands for contacts.getUserList().get(i). studentBoxes mirrors contacts.getStudents()
     * the same way, and both lists are filled only in success.
     */
    private final List<CheckBox> staffBoxes = new ArrayList<>();
    private final List<CheckBox> studentBoxes = new ArrayList<>();
    /**
     * The fetched full lists; null until the request succeeds.
     */
    private ContactDataHolder contacts;
    /**
     * The selection passed in, or null when the caller gave none.
     */
    private ContactDataHolder chosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_book_communication);
        setupGenericToolbar("Contacts");
        chosen = getIntent().getParcelableExtra("contacts");
        LinearLayout container = findViewById(R.id.contacts_container);
        findViewById(R.id.done_btn).setOnClickListener(v -> done());
        User user = Util.getUser(this);
        // With no signed-in user no request is made. done() then hands back the earlier choice, or
        // an empty holder if there was none.
        if (user == null) {
            return;
        }
        ServiceLoader.createService(AppService.class).contacts("mobile", user.getToken())
                .enqueue(new CallbackHandlerImpl<ContactDataHolder>(this, true, true, ContactDataHolder.class) {
                    @Override
                    protected void success(ContactDataHolder data) {
                        contacts = data;
                        // Earlier choices are matched by pk, not by object, because the fetched
                        // rows are new objects. A staff member picked before is ticked again if
                        // their pk comes back in this response.
                        List<Long> staffPks = new ArrayList<>();
                        List<Long> studentPks = new ArrayList<>();
                        if (chosen != null) {
                            for (User u : chosen.getUserList()) staffPks.add(u.getPk());
                            for (Student s : chosen.getStudents()) studentPks.add(s.getPk());
                        }
                        addHeader(container, "Staff");
                        for (User u : data.getUserList()) {
                            staffBoxes.add(addBox(container, u.getName(), staffPks.contains(u.getPk())));
                        }
                        addHeader(container, "Students");
                        for (Student s : data.getStudents()) {
                            studentBoxes.add(addBox(container, s.getName(), studentPks.contains(s.getPk())));
                        }
                    }

                    // On either failure the list stays empty and contacts stays null, so done()
                    // falls back as it does without a user.
                    @Override
                    protected void failure(Throwable t) {
                    }

                    @Override
                    protected void failure(Response<ZResponse> response) {
                    }
                });
    }

    private void addHeader(LinearLayout container, String title) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextColor(Util.getColor(this, R.color.gray));
        header.setPadding(0, 24, 0, 8);
        container.addView(header);
    }

    private CheckBox addBox(LinearLayout container, String name, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(name);
        box.setChecked(checked);
        container.addView(box);
        return box;
    }

    private void done() {
        // If the list never loaded, the earlier choice is returned unchanged so it is not lost.
        // Otherwise a fresh holder is filled from the ticked boxes alone. Example: chosen holds 2
        // staff and the load fails, so the result is those same 2 staff. If the load succeeds and
        // one student box is ticked, the result holds just that student.
        ContactDataHolder result = contacts == null && chosen != null ? chosen : new ContactDataHolder();
        if (contacts != null) {
            for (int i = 0; i < staffBoxes.size(); i++) {
                if (staffBoxes.get(i).isChecked()) result.getUserList().add(contacts.getUserList().get(i));
            }
            for (int i = 0; i < studentBoxes.size(); i++) {
                if (studentBoxes.get(i).isChecked()) result.getStudents().add(contacts.getStudents().get(i));
            }
        }
        // The result code is 201 rather than RESULT_OK.
        setResult(201, new Intent().putExtra("contacts", result));
        finish();
    }
}
