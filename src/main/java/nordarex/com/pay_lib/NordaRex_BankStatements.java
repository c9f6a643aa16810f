/*
 * Carries one statement line between Android components as a Parcelable and formats its cents
 * value as Brazilian reais for display. The Parcel constructor and writeToParcel handle the same
 * nine fields in the same order, and that shared order is the only thing keeping a round trip
 * intact. CREATOR is the hook Android uses to rebuild instances. transactionId and installment get
 * their values only from a Parcel, since they have no setters.
 */
package nordarex.com.pay_lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One statement line shown by NordaRex_TransactionDetailsFragment: a purchase, or a subscription
 * (subscriptionId set). The value is in cents.
 */
public class NordaRex_BankStatements implements Parcelable {

    private String transactionId;
    private String subscriptionId;
    private String merchantName;
    private String merchantAddress;
    private String merchantCity;
    private String payDay;
    private int transactionStatus;
    private int transactionValue;
    private int installment;

    /**
     * Reads six strings and then three ints, in exactly the order writeToParcel writes them.
     * Adding, removing or reordering a field on one side only shifts every later value into the
     * wrong field.
     */
    public NordaRex_BankStatements(Parcel in) {
        transactionId = in.readString();
        subscriptionId = in.readString();
        merchantName = in.readString();
        merchantAddress = in.readString();
        merchantCity = in.readString();
        payDay = in.readString();
        transactionStatus = in.readInt();
        transactionValue = in.readInt();
        installment = in.readInt();
    }

    /**
     * Mirrors the constructor's read order field for field; flags are not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionId);
        dest.writeString(subscriptionId);
        dest.writeString(merchantName);
        dest.writeString(merchantAddress);
        dest.writeString(merchantCity);
        dest.writeString(payDay);
        dest.writeInt(transactionStatus);
        dest.writeInt(transactionValue);
        dest.writeInt(installment);
    }

    /**
     * Zero declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild objects from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<NordaRex_BankStatements> CREATOR = new Creator<NordaRex_BankStatements>() {
        @Override
        public NordaRex_BankStatements createFromParcel(Parcel in) {
            return new NordaRex_BankStatements(in);
        }

        @Override
        public NordaRex_BankStatements[] newArray(int size) {
            return new NordaRex_BankStatements[size];
        }
    };

    public String getTransactionId() {
        return transactionId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantAddress() {
        return merchantAddress;
    }

    public void setMerchantAddress(String merchantAddress) {
        this.merchantAddress = merchantAddress;
    }

    public String getMerchantCity() {
        return merchantCity;
    }

    public void setMerchantCity(String merchantCity) {
        this.merchantCity = merchantCity;
    }

    public String getPayDay() {
        return payDay;
    }

    public void setPayDay(String payDay) {
        this.payDay = payDay;
    }

    public int getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(Integer transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public void setTransactionValue(Integer transactionValue) {
        this.transactionValue = transactionValue;
    }

    /**
     * Cents as reais: 1550 gives "R$ 15,50".
     */
    public String getFormatedTransactionValue() {
        // The pt-BR symbols make '.' the grouping separator and ',' the decimal separator, and the
        // pattern always prints two decimals. For example, 123456 cents becomes 1234.56 and prints
        // "R$ 1.234,56", 5 cents prints "R$ 0,05", and 0 prints "R$ 0,00".
        DecimalFormat format = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
        return "R$ " + format.format(transactionValue / 100.0);
    }

    public int getInstallment() {
        return installment;
    }
}
