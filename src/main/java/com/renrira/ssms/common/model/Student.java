package com.renrira.ssms.common.model;

/**
 * The logged-in student's profile, stored on the device under the key "student".
 */
public class Student {
    private long pk;
    private String name;
    private String class_name;
    private Subject[] subjects;

    /**
     * Never null: a missing list reads as no subjects.
     */
    public Subject[] getSubjects() {
        return subjects == null ? new Subject[0] : subjects;
    }

    public static class Subject {
        private long subject_pk;
        private String subject_name;

        public long getSubject_pk() {
            return subject_pk;
        }

        /**
         * The text the subject picker shows.
         */
        @Override
        public String toString() {
            return subject_name == null ? "" : subject_name;
        }
    }
}
