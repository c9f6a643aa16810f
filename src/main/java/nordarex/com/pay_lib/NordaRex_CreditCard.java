/*
 * Holds one payment card's data as a Parcelable bean, so it can travel between Android components
 * inside an Intent or Bundle. The no-arg constructor sets every field except
 * subscriptionInOtherCard, which stays false. The number and expiry getters strip formatting, and
 * getPaytype turns the integer ccType into a list of PAYTYPE values. writeToParcel and the Parcel
 * constructor must keep the same field order, because a Parcel stores values without names.
 */
package nordarex.com.pay_lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is a Credit Card representation.
 */
public class NordaRex_CreditCard implements Parcelable {

    //user credit card id
    private String creditCardId;

    //credit card brand id
    private byte brandId;

    //credit card number
    private String creditCardNumber;

    //credit card expiration date
    private String credicardExpirationDate;

    //credit card status
    private byte creditCardStatus;

    //default credit card
    private boolean isDefault;

    //credit card Type (credit, debito)
    private int ccType;
    //name of the credit card holder
    private String cardHolderName;
    //User Credit card sharing. If credit card is sharing, it will have a list of shared attributes
    private boolean shared;
    //client side status of the card
    private int status;
    //Shared credit card attributes
    private List<NordaRex_CreditCardSharedDetails> sharedDetails;

    //logo where the card was issued
    private String brandLogoUrl;

    //description of the card that describe the bank that the card was issued
    private String description;

    //if a requested card can show balance
    private boolean showBalance;

    //balance ammount
    private int balanceValue;

    //balance message
    private String balanceMessage;

    //ask for cv2
    private boolean askCvv;

    //cvv format to be displayed
    private String cvvFormat;

    //message to be displayed in cvv input field
    private String cvvMessage;

    /**
     * Starts as an empty string from the no-arg constructor and is the last value written to and
     * read from a Parcel.
     */
    private String bin;

    /**
     * The no-arg constructor does not set this, so it starts as false; it is parceled right after
     * status.
     */
    private boolean subscriptionInOtherCard;

    //constructors
    public NordaRex_CreditCard() {
        // These defaults keep every String and the list non-null, so getters such as
        // getCreditCardNumber can call replaceAll on a freshly built card.
        brandId = 0;
        creditCardNumber = "";
        // Four digits with no separators, so getCredicardExpirationDate returns it unchanged.
        credicardExpirationDate = "0000";
        creditCardStatus = 0;
        isDefault = false;
        // ccType 1 makes getPaytype return only CREDIT.
        ccType = 1;
        creditCardId = "";
        cardHolderName = "";
        shared = false;
        status = 0;
        sharedDetails = new ArrayList<>();
        brandLogoUrl = "";
        description = "";
        showBalance = false;
        balanceValue = 0;
        balanceMessage = "";
        askCvv = false;
        cvvFormat = "";
        cvvMessage = "";
        bin = "";
    }

    public boolean isSubscriptionInOtherCard() {
        return subscriptionInOtherCard;
    }

    public void setSubscriptionInOtherCard(boolean subscriptionInOtherCard) {
        this.subscriptionInOtherCard = subscriptionInOtherCard;
    }

    public String getBin() { return bin; }

    public void setBin(String bin) { this.bin = bin; }

    //getters and setters
    public String getCreditCardId() {
        return creditCardId;
    }

    public void setCreditCardId(String creditCardId) {
        this.creditCardId = creditCardId;
    }

    public byte getBrandId() {
        return brandId;
    }

    public void setBrandId(byte brandId) {
        this.brandId = brandId;
    }

    public String getCreditCardNumber() {
        // Removes all whitespace, tabs and line breaks included, while the setter removes only
        // plain spaces; a value restored from a Parcel is stored raw, so this is what normalizes
        // it, and a null stored value throws NullPointerException.
        return creditCardNumber.replaceAll("\\s+","");
    }

    public void setCreditCardNumber(String creditCardNumber) {
        // Stores the number without spaces, so "1234 5678" is kept as "12345678"; a null argument
        // throws NullPointerException.
        this.creditCardNumber = creditCardNumber.replaceAll(" ","");
    }

    public String getCredicardExpirationDate() {
        // The class [\D.] removes every non-digit (the dot is already one), so a stored value with
        // a slash between month and year comes back as just its digits; the setter and the Parcel
        // keep the raw text.
        return credicardExpirationDate.replaceAll("[\\D.]","");
    }

    public void setCredicardExpirationDate(String credicardExpirationDate) {
        this.credicardExpirationDate = credicardExpirationDate;
    }

    public byte getCreditCardStatus() {
        return creditCardStatus;
    }

    public void setCreditCardStatus(byte creditCardStatus) {
        this.creditCardStatus = creditCardStatus;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getCcType() {
        return ccType;
    }

    /**
     * ccType drives getPaytype; apart from this setter it is set only by the no-arg constructor
     * and the Parcel constructor.
     */
    @Deprecated
    public void setCcType(int ccType) {
        this.ccType = ccType;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this card.
     */
    public List<NordaRex_CreditCardSharedDetails> getSharedDetails() {
        return sharedDetails;
    }

    public void setSharedDetails(List<NordaRex_CreditCardSharedDetails> sharedDetails) {
        // Stores the caller's list reference as is, including null.
        this.sharedDetails = sharedDetails;
    }

    public String getBrandLogoUrl() {
        return brandLogoUrl;
    }

    public void setBrandLogoUrl(String brandLogoUrl) {
        this.brandLogoUrl = brandLogoUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isShowBalance() {
        return showBalance;
    }

    public void setShowBalance(boolean showBalance) {
        this.showBalance = showBalance;
    }

    public int getBalanceValue() {
        return balanceValue;
    }

    public void setBalanceValue(int balanceValue) {
        this.balanceValue = balanceValue;
    }

    public String getBalanceMessage() {
        return balanceMessage;
    }

    public void setBalanceMessage(String balanceMessage) {
        this.balanceMessage = balanceMessage;
    }

    public boolean isAskCvv() {
        return askCvv;
    }

    public void setAskCvv(boolean askCvv) {
        this.askCvv = askCvv;
    }

    public String getCvvFormat() {
        return cvvFormat;
    }

    public void setCvvFormat(String cvvFormat) {
        this.cvvFormat = cvvFormat;
    }

    public String getCvvMessage() {
        return cvvMessage;
    }

    public void setCvvMessage(String cvvMessage) {
        this.cvvMessage = cvvMessage;
    }

    @Override
    public int describeContents() {
        // 0 declares that the flattened data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the Parcel constructor one for one, since values
        // are read back by position; booleans go out as bytes 1 or 0.
        dest.writeString(creditCardId);
        dest.writeByte(brandId);
        dest.writeString(creditCardNumber);
        dest.writeString(credicardExpirationDate);
        dest.writeByte(creditCardStatus);
        dest.writeByte((byte) (isDefault ? 1 : 0));
        dest.writeInt(ccType);
        dest.writeString(cardHolderName);
        dest.writeByte((byte) (shared ? 1 : 0));
        dest.writeInt(status);
        dest.writeByte((byte) (subscriptionInOtherCard ? 1 : 0));
        dest.writeString(brandLogoUrl);
        dest.writeString(description);
        dest.writeByte((byte) (showBalance ? 1 : 0));
        dest.writeInt(balanceValue);
        dest.writeString(balanceMessage);
        dest.writeByte((byte) (askCvv ? 1 : 0));
        dest.writeString(cvvFormat);
        dest.writeString(cvvMessage);
        dest.writeString(bin);
    }

    /**
     * Reads values in the exact order writeToParcel wrote them; sharedDetails gets a fresh empty
     * list so it is never null after unparceling.
     */
    protected NordaRex_CreditCard(Parcel in) {
        sharedDetails = new ArrayList<>();
        creditCardId = in.readString();
        brandId = in.readByte();
        creditCardNumber = in.readString();
        credicardExpirationDate = in.readString();
        creditCardStatus = in.readByte();
        // Any nonzero byte reads as true, matching the 1 or 0 written for booleans.
        isDefault = in.readByte() != 0;
        ccType = in.readInt();
        cardHolderName = in.readString();
        shared = in.readByte() != 0;
        status = in.readInt();
        subscriptionInOtherCard = in.readByte() != 0;
        brandLogoUrl = in.readString();
        description = in.readString();
        showBalance = in.readByte() != 0;
        balanceValue = in.readInt();
        balanceMessage = in.readString();
        askCvv = in.readByte() != 0;
        cvvFormat = in.readString();
        cvvMessage = in.readString();
        bin = in.readString();
        //shared details are not written to the parcel
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild cards from a Parcel, including
     * arrays through newArray.
     */
    public static final Creator<NordaRex_CreditCard> CREATOR = new Creator<NordaRex_CreditCard>() {
        @Override
        public NordaRex_CreditCard createFromParcel(Parcel in) {
            return new NordaRex_CreditCard(in);
        }

        @Override
        public NordaRex_CreditCard[] newArray(int size) {
            return new NordaRex_CreditCard[size];
        }
    };

    /**
     * Builds a new list on each call, so callers may modify it freely: 1 gives CREDIT, 2 DEBIT, 3
     * both, 4 PAT_REFEICAO, 5 PAT_ALIMENTACAO.
     */
    public ArrayList<PAYTYPE> getPaytype() {
        switch(this.ccType) {
            case 1: {
                return new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
            }
            case 2: {
                return new ArrayList<>(Arrays.asList(PAYTYPE.DEBIT));
            }
            case 3: {
                return new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));
            }
            case 4: {
                return new ArrayList<>(Arrays.asList(PAYTYPE.PAT_REFEICAO));
            }
            case 5: {
                return new ArrayList<>(Arrays.asList(PAYTYPE.PAT_ALIMENTACAO));
            }
            // Any other value, such as 0 or 9, gets the same CREDIT and DEBIT list as case 3.
            default: {
                return new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));
            }
        }
    }


}
