package nordarex.com.pay_lib.accountWizard.model.base;

/**
 * One review line of a wizard page: a label, the value the user gave and the key of the page it
 * came from. weight orders the lines; pages that pass none get 0.
 */
public class NordaRex_ListData {
    private String mTitle;
    private String mDisplayValue;
    private String mPageKey;
    private int mWeight;

    public NordaRex_ListData(String title, String displayValue, String pageKey) {
        this(title, displayValue, pageKey, 0);
    }

    public NordaRex_ListData(String title, String displayValue, String pageKey, int weight) {
        this.mTitle = title;
        this.mDisplayValue = displayValue;
        this.mPageKey = pageKey;
        this.mWeight = weight;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }

    public String getPageKey() {
        return mPageKey;
    }

    public int getWeight() {
        return mWeight;
    }
}
