// Stands in for PreChatForm of the Zopim Chat SDK (not served): the fields asked before a chat starts.
package com.zopim.android.sdk.prechat;

public class PreChatForm {

    /**
     * This stub has only REQUIRED, unlike the Zopim SDK, whose Field enum also offers optional and
     * not-required choices.
     */
    public enum Field {
        REQUIRED
    }

    private final Field name;
    private final Field email;
    private final Field phoneNumber;
    private final Field department;
    private final Field message;

    private PreChatForm(Builder builder) {
        this.name = builder.name;
        this.email = builder.email;
        this.phoneNumber = builder.phoneNumber;
        this.department = builder.department;
        this.message = builder.message;
    }

    /** A field left out of the form is null. */
    public Field getName() {
        return name;
    }

    public Field getEmail() {
        return email;
    }

    public Field getPhoneNumber() {
        return phoneNumber;
    }

    public Field getDepartment() {
        return department;
    }

    public Field getMessage() {
        return message;
    }

    public static class Builder {
        private Field name;
        private Field email;
        private Field phoneNumber;
        private Field department;
        private Field message;

        public Builder name(Field field) {
            this.name = field;
            return this;
        }

        public Builder email(Field field) {
            this.email = field;
            return this;
        }

        public Builder phoneNumber(Field field) {
            this.phoneNumber = field;
            return this;
        }

        public Builder department(Field field) {
            this.department = field;
            return this;
        }

        public Builder message(Field field) {
            this.message = field;
            return this;
        }

        public PreChatForm build() {
            return new PreChatForm(this);
        }
    }
}
