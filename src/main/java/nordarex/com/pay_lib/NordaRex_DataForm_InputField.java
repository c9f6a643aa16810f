/*
 * A compound view that pairs an icon with a text field, which stays disabled until the user taps
 * an edit label. The label switches between an editing state and a saved state. Saving opens a
 * confirmation dialog; confirming checks the text and reports the field type, text and validity to
 * the listener, and calls the edited listener only when the text is valid. Declining restores the
 * text saved when editing began. setListener and setEditedListener must be called before the user
 * confirms a change, and setFormFieldType supplies the type that is reported.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class NordaRex_DataForm_InputField extends RelativeLayout {
    /**
     * Called after every confirmed save, whether the text turned out valid or not.
     */
    interface NordaRex_EditedFormListener {
        void onEditedField(String fieldFormType, String editedField, boolean validEdit);
    }

    interface NordaRex_WasEditedForm {
        void onEdited();
    }

    /**
     * An optional extra check on the text. Its result is combined by AND with the non-empty test.
     */
    interface NordaRex_Verification {
        boolean verify(String field);
    }

    private NordaRex_EditedFormListener listener;
    private NordaRex_Verification verificationInterface;
    private NordaRex_WasEditedForm editedListener;

    private ImageView formIcon;
    private TextInputEditText formField;
    private String formFieldType;
    /**
     * True from the tap that shows "salvar" until the next tap on the label.
     */
    private boolean isEditing;

    /**
     * The text as it was when the current edit began. It is restored if the user declines the
     * change.
     */
    private String lastSavedtext;

    public NordaRex_DataForm_InputField(Context context) {
        super(context);
        // A view not yet attached is its own root, so getRootView() returns this view and the
        // layout's children are added to it. The lookups in inflateLayout depend on that.
        inflate(context, R.layout.nordarex_inputtext_dataform, (ViewGroup) getRootView());
        inflateLayout();
    }

    public NordaRex_DataForm_InputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.nordarex_inputtext_dataform, (ViewGroup) getRootView());
        inflateLayout();
    }

    public NordaRex_DataForm_InputField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.nordarex_inputtext_dataform, (ViewGroup) getRootView());
        inflateLayout();
    }

    public NordaRex_DataForm_InputField(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, R.layout.nordarex_inputtext_dataform, (ViewGroup) getRootView());
        inflateLayout();
    }

    public EditText getEditable() {
        return formField;
    }

    public String getFieldValue() {
        if (formField.getText().toString().isEmpty()) {
            return "";
        }

        return formField.getText().toString();
    }

    /**
     * INVISIBLE hides the edit label but keeps its space, so the surrounding layout does not
     * shift.
     */
    public void setFieldEditable(boolean editable) {
        if (editable) {
            ((TextView) this.findViewById(R.id.textview_dataForm_editField)).setVisibility(VISIBLE);
        } else {
            ((TextView) this.findViewById(R.id.textview_dataForm_editField)).setVisibility(INVISIBLE);
        }

        return;
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.nordarex_inputtext_dataform, (ViewGroup) this.getRootView(), false);

        formIcon = (ImageView) findViewById(R.id.imageview_dataform_icon);
        formField = (TextInputEditText) findViewById(R.id.textview_dataform_insertable);
        // The field starts disabled, and only the edit label enables it.
        formField.setEnabled(false);

        (this.findViewById(R.id.textview_dataForm_editField)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // A second tap ends editing: it locks the field, hides the keyboard and asks for
                // confirmation before anything is reported.
                if (isEditing) {
                    isEditing = false;

                    ((TextView) view).setText("editar");
                    formField.setEnabled(false);
                    formField.clearFocus();
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle("Alteração de dados").setMessage("Você tem certeza que deseja alterar o dado?")
                            .setPositiveButton("sim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The text is valid only if it is non-empty and, when a
                                    // verification interface is set, verify accepts it. For
                                    // example, an empty text is invalid and verify is never
                                    // called.
                                    boolean valid = !(formField.getText().toString().isEmpty());
                                    if (verificationInterface != null) {
                                        valid = valid && verificationInterface.verify(formField.getText().toString());
                                    }
                                    // listener is called without a null check, so it must be set.
                                    // editedListener is called only for valid text.
                                    listener.onEditedField(formFieldType,
                                            formField.getText().toString(), valid);
                                    if (valid)
                                        editedListener.onEdited();
                                }
                            }).setNegativeButton("não", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining restores the text from before editing and calls neither
                            // listener.
                            formField.setText(lastSavedtext);
                        }
                    }).show();
                } else {
                    // The first tap remembers the current text for a later decline, then enables
                    // the field, focuses it and shows the keyboard.
                    isEditing = true;
                    ((TextView) view).setText("salvar");
                    lastSavedtext = formField.getText().toString();
                    formField.setEnabled(true);
                    formField.requestFocus();
                    imm.showSoftInput(formField, 0);
                }
            }
        });
    }

    public void setFormFieldType(String formFieldType) {
        this.formFieldType = formFieldType;
    }

    public void setFormIconDrawable(Drawable drawable) {
        formIcon.setImageDrawable(drawable);
    }

    public void setFormFieldValue(String printable) {
        // The watchers added through setFormFieldMask run twice: once for the empty text and once
        // for the new value.
        formField.setText("");
        formField.setText(printable);
    }

    public void setEditedListener(NordaRex_WasEditedForm formEditedListener) {
        editedListener = formEditedListener;
    }

    public void setFormFieldHint(String hint) {
        formField.setHint(hint);
    }

    /**
     * Adds a watcher rather than replacing one, so repeated calls stack watchers on the same
     * field.
     */
    public void setFormFieldMask(TextWatcher watcher) {
        formField.addTextChangedListener(watcher);
    }

    /**
     * true selects text input for person names. false selects a number keyboard that allows a sign
     * and a decimal point.
     */
    public void setAlphaNumeric(boolean isAlphabetic) {
        if (isAlphabetic)
            formField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        else
            formField.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_SIGNED |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void setVerificationInterface(NordaRex_Verification verificationInterface) {
        this.verificationInterface = verificationInterface;
    }

    public void setListener(NordaRex_EditedFormListener listener) {
        this.listener = listener;
    }
}
