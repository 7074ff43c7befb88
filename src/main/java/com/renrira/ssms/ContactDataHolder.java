package com.renrira.ssms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.model.Student;
import com.renrira.ssms.util.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The recipients chosen in the contact book: students and staff users. It travels between
 * ComposeCommunicationActivity and ContactBookCommunicationActivity as the Parcelable extra
 * "contacts". Both lists start empty and are never null, so callers add to them directly.
 */
public class ContactDataHolder implements Parcelable {
    private static final Type STUDENT_LIST = new TypeToken<List<Student>>() {
    }.getType();
    private static final Type USER_LIST = new TypeToken<List<User>>() {
    }.getType();

    private List<Student> students = new ArrayList<>();
    private List<User> userList = new ArrayList<>();

    public ContactDataHolder() {
    }

    /**
     * Each list is parcelled as one Gson JSON string. A missing string reads back as an empty list.
     */
    protected ContactDataHolder(Parcel in) {
        List<Student> s = Util.getGson().fromJson(in.readString(), STUDENT_LIST);
        List<User> u = Util.getGson().fromJson(in.readString(), USER_LIST);
        if (s != null) {
            students = s;
        }
        if (u != null) {
            userList = u;
        }
    }

    public static final Creator<ContactDataHolder> CREATOR = new Creator<ContactDataHolder>() {
        @Override
        public ContactDataHolder createFromParcel(Parcel in) {
            return new ContactDataHolder(in);
        }

        @Override
        public ContactDataHolder[] newArray(int size) {
            return new ContactDataHolder[size];
        }
    };

    public List<Student> getStudents() {
        return students;
    }

    public List<User> getUserList() {
        return userList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Util.getGson().toJson(students, STUDENT_LIST));
        dest.writeString(Util.getGson().toJson(userList, USER_LIST));
    }
}
