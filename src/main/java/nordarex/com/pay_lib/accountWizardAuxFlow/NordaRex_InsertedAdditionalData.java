/*
 * Describes one step of the additional-data wizard: header, storage key, hint, input type, icon,
 * an optional text watcher, and validation and cleanup strategies. The constructor is private, so
 * instances come from AddDataBuilder. The defaults accept any text, return it unchanged and use
 * empty strings, so a step with only a key and header still works. NordaRex_InsertDataFragment
 * reads these values to configure its input, then cleans and checks what the user typed.
 */
package nordarex.com.pay_lib.accountWizardAuxFlow;

import android.widget.EditText;

public class NordaRex_InsertedAdditionalData {


    /**
     * Default validator that accepts any text, including an empty string.
     */
    private AdditionalDataVerification verificator = new AdditionalDataVerification() {
            @Override
            public boolean isValid(String formData) {
                return true;
            }
    };
    /**
     * Default cleaner that returns the text unchanged.
     */
    private CleanUpFieldListener cleaner = new CleanUpFieldListener() {
        @Override
        public String onCleanField(String formData) {
            return formData;
        }
    };


    private int drawableResourceIcon;

    private String headerLabel = "";
    private String dataKey = "";
    private String inputTextHint = "";
    /**
     * Stays null unless set. The data fragment casts it to TextWatcher when detaching it.
     */
    private AdditionalDataTextWatcher inputTextWatcher;
    private int inputType;

    public String getHeaderLabel() {
        return headerLabel;
    }

    private NordaRex_InsertedAdditionalData(){}

    public void setHeaderLabel(String headerLabel) {
        this.headerLabel = headerLabel;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getInputTextHint() {
        return inputTextHint;
    }

    public void setInputTextHint(String inputTextHint) {
        this.inputTextHint = inputTextHint;
    }

    public AdditionalDataTextWatcher getInputTextWatcher() {
        return inputTextWatcher;
    }

    public void setInputTextWatcher(AdditionalDataTextWatcher inputTextWatcher) {
        this.inputTextWatcher = inputTextWatcher;
    }

    public AdditionalDataVerification getVerificator() {
        return verificator;
    }

    public void setVerificator(AdditionalDataVerification verificator) {
        this.verificator = verificator;
    }

    /**
     * Every setter changes one shared instance, and create returns that same object each time. A
     * setter called after create therefore also changes the step already returned.
     */
    public static class AddDataBuilder{
        private NordaRex_InsertedAdditionalData auxInstance = new NordaRex_InsertedAdditionalData();

        public AddDataBuilder setHeaderLabel(String headerLabel){
            auxInstance.setHeaderLabel(headerLabel);
            return this;
        }
        public AddDataBuilder setDataKey(String dataKey){
            auxInstance.setDataKey(dataKey);
            return this;
        }
        public AddDataBuilder inputTextHint(String inputTextHint){
            auxInstance.setInputTextHint(inputTextHint);
            return this;
        }
        public AddDataBuilder setInputTextWatcher(AdditionalDataTextWatcher inputTextWatcher){
            auxInstance.setInputTextWatcher(inputTextWatcher);
            return this;
        }
        public AddDataBuilder setVerificator(AdditionalDataVerification verificator){
            auxInstance.setVerificator(verificator);
            return this;
        }
        public AddDataBuilder setCleanUpListener(CleanUpFieldListener cleaner){
            auxInstance.cleaner = cleaner;
            return this;
        }
        public AddDataBuilder setIcon(int drawableResource) {
            auxInstance.drawableResourceIcon = drawableResource;
            return this;
        }
        public AddDataBuilder setInputType(int inputType) {
            auxInstance.inputType = inputType;
            return this;
        }
        public NordaRex_InsertedAdditionalData create(){
            return auxInstance;
        }
    }

    /**
     * Receives the cleaned text; returning false blocks the save and shows the step's error
     * message.
     */
    public static interface AdditionalDataVerification{
        boolean isValid(String formData);
    }

    public static interface AdditionalDataTextWatcher{
        public void setWatcherView(EditText editText);
    }

    public CleanUpFieldListener getCleaner() {
        return cleaner;
    }

    public void setCleaner(CleanUpFieldListener cleaner) {
        this.cleaner = cleaner;
    }

    /**
     * Turns the displayed field text into the value to validate and send, for example by removing
     * mask characters.
     */
    public static interface CleanUpFieldListener{
        public String onCleanField(String s);
    }
    public void setDrawableResourceIcon(int drawableResourceIcon) {
        this.drawableResourceIcon = drawableResourceIcon;
    }

    public int getDrawableResourceIcon() {
        return drawableResourceIcon;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }
}
