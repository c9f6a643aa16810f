/*
 * Holds one card's shared-use settings as a plain bean: owner and customer identifiers, status and
 * balance, a recurring schedule (interval, recurring balance, last and next dates, recurrence day,
 * week days, schedule list), per-transaction and total limits, transactions made, an expiration
 * date and a change flag. The getters and setters only store and return values, with no validation
 * or computation. Android can send the object between components because it implements Parcelable.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, and
 * CREATOR is what rebuilds an instance.
 */
package nordarex.com.pay_lib;

import android.os.Parcel;
import android.os.Parcelable;

import nordarex.com.pay_lib.utils.Schedules;

import java.util.ArrayList;

public class NordaRex_CreditCardSharedDetails implements Parcelable {
    /**
     * cardId has no default, so it is null until set or read back. writeString and readString
     * carry a null through a parcel.
     */
    private String cardId;

    private boolean provider = false;
    private String customerId = "";
    private String identifier = "";
    private int    status     = 0;
    private int    balance    = 0;


    private int      intervalType        = 0;
    private int      intervalValue       = 0;
    private int      recurringBalance    = 0;
    private String   lastRecurringDate   = "";
    private String   nextRecurringDate   = "";
    private int      totalTransactionsLimit = 0;
    private int      transactionPriceLimit  = 0;
    private int     recurrenceDay          = 0;
    /**
     * weekDays and schedules start null. Parcel's writeList records a null list, and readArrayList
     * then returns null, so a round trip keeps them null.
     */
    private ArrayList<Integer> weekDays          = null;
    private int      madeTransactions       = 0;

    private String expirationDate = "";

    private ArrayList<Schedules> schedules = null;
    private boolean isChangeCard = false;

    public boolean isChangeCard() {
        return isChangeCard;
    }

    public void setIsChangeCard(boolean isChangeCard) {
        this.isChangeCard = isChangeCard;
    }

    public int getMadeTransactions(){
        return madeTransactions;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }
    public String getExpirationDate() {
        return expirationDate;
    }

    public ArrayList<Integer> getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(ArrayList<Integer> weekDays) {
        this.weekDays = weekDays;
    }

    public int getRecurrenceDay() {
        return recurrenceDay;
    }

    public void setRecurrenceDay(int recurrenceDay) {
        this.recurrenceDay = recurrenceDay;
    }


    public int getTransactionPriceLimit() {
        return transactionPriceLimit;
    }

    public void setTransactionPriceLimit(int transactionPriceLimit) {
        this.transactionPriceLimit = transactionPriceLimit;
    }

    public int getTotalTransactionsLimit() {
        return totalTransactionsLimit;
    }

    public void setTotalTransactionsLimit(int totalTransactionsLimit) {
        this.totalTransactionsLimit = totalTransactionsLimit;
    }

    public boolean isProvider() {
        return provider;
    }

    public void setProvider(boolean provider) {
        this.provider = provider;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getIntervalType() {
        return intervalType;
    }

    public void setIntervalType(int intervalType) {
        this.intervalType = intervalType;
    }

    public int getIntervalValue() {
        return intervalValue;
    }

    public void setIntervalValue(int intervalValue) {
        this.intervalValue = intervalValue;
    }

    public int getRecurringBalance() {
        return recurringBalance;
    }

    public void setRecurringBalance(int recurringBalance) {
        this.recurringBalance = recurringBalance;
    }

    public String getLastRecurringDate() {
        return lastRecurringDate;
    }

    public void setLastRecurringDate(String lastRecurringDate) {
        this.lastRecurringDate = lastRecurringDate;
    }

    public String getNextRecurringDate() {
        return nextRecurringDate;
    }

    public void setNextRecurringDate(String nextRecurringDate) {
        this.nextRecurringDate = nextRecurringDate;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public NordaRex_CreditCardSharedDetails() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A parcel has no field names, so
     * changing one method without the other shifts every later value. Booleans come back from one
     * byte each, where nonzero means true.
     */
    protected NordaRex_CreditCardSharedDetails(Parcel in) {
        cardId = in.readString();
        provider = in.readByte() != 0;
        customerId = in.readString();
        identifier = in.readString();
        status = in.readInt();
        balance = in.readInt();
        intervalType = in.readInt();
        intervalValue = in.readInt();
        recurringBalance = in.readInt();
        lastRecurringDate = in.readString();
        nextRecurringDate = in.readString();
        totalTransactionsLimit = in.readInt();
        transactionPriceLimit = in.readInt();
        recurrenceDay = in.readInt();
        // The class loaders let readArrayList rebuild the Integer and Schedules elements. Each
        // Schedules item must be a type that writeList can write, such as Parcelable or
        // Serializable.
        weekDays = in.readArrayList(Integer.class.getClassLoader());
        madeTransactions = in.readInt();
        expirationDate = in.readString();
        schedules = in.readArrayList(Schedules.class.getClassLoader());
        isChangeCard = in.readByte() != 0;
    }

    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static, final
     * and named CREATOR.
     */
    public static final Creator<NordaRex_CreditCardSharedDetails> CREATOR = new Creator<NordaRex_CreditCardSharedDetails>() {
        @Override
        public NordaRex_CreditCardSharedDetails createFromParcel(Parcel in) {
            return new NordaRex_CreditCardSharedDetails(in);
        }

        @Override
        public NordaRex_CreditCardSharedDetails[] newArray(int size) {
            return new NordaRex_CreditCardSharedDetails[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcelled contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardId);
        dest.writeByte((byte) (provider ? 1 : 0));
        dest.writeString(customerId);
        dest.writeString(identifier);
        dest.writeInt(status);
        dest.writeInt(balance);
        dest.writeInt(intervalType);
        dest.writeInt(intervalValue);
        dest.writeInt(recurringBalance);
        dest.writeString(lastRecurringDate);
        dest.writeString(nextRecurringDate);
        dest.writeInt(totalTransactionsLimit);
        dest.writeInt(transactionPriceLimit);
        dest.writeInt(recurrenceDay);
        dest.writeList(weekDays);
        dest.writeInt(madeTransactions);
        dest.writeString(expirationDate);
        dest.writeList(schedules);
        dest.writeByte((byte) (isChangeCard ? 1 : 0));
    }

    public void setMadeTransactions(int madeTransactions) {
        this.madeTransactions = madeTransactions;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * show up here, and getSchedules hands back the same list.
     */
    public void setSchedules(ArrayList<Schedules> array) {
        this.schedules = array;
    }

    public ArrayList<Schedules> getSchedules() {
        return this.schedules;
    }
}
