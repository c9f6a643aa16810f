/*
 * Keeps the share being built as a single process-wide object, so each family screen reads and
 * writes the same draft through getInstance instead of passing values along. Each screen sets only
 * its own fields; whatever was never set keeps its start value. Int amounts and counters start at
 * 0 and the expiry at "". The other strings, the week days and the schedules start at null, and
 * isChangeCard starts at false.
 */
package nordarex.com.pay_lib;

import nordarex.com.pay_lib.utils.Schedules;

import java.util.ArrayList;

/**
 * Draft of a card share (limits, days, hours, expiry, card) that the family screens fill in step
 * by step, then send with addSharedCard or updateSharedCard. One draft exists at a time; clear()
 * starts a new one. Amounts are in cents; 0 means not set, as "" does for the expiry.
 */
public class NordaRex_CardDetailsAdvancedPersistence {

    /**
     * Created lazily on the first getInstance call and replaced by clear.
     */
    private static NordaRex_CardDetailsAdvancedPersistence instance;

    private String identifier;
    private String customerId;
    private String cardId;
    private int balance;
    private int recurringBalance;
    private int transactionPriceLimit;
    private int totalTransactionLimit;
    private int madeTransactions;
    private int recurrenceDay;
    private int intervalType;
    private int intervalValue;
    /**
     * Starts as "" rather than null so an unset expiry reads as empty text; calling
     * setExpirationDate(null) would bring null back.
     */
    private String expirationDate = "";
    private String lastRecurringDate;
    private String nextRecurringDate;
    private ArrayList<Integer> weekDays;
    private ArrayList<Schedules> schedules;
    private boolean isChangeCard;

    private NordaRex_CardDetailsAdvancedPersistence() {
    }

    /**
     * Returns the same draft on every call until clear replaces it.
     */
    public static NordaRex_CardDetailsAdvancedPersistence getInstance() {
        if (instance == null)
            instance = new NordaRex_CardDetailsAdvancedPersistence();
        return instance;
    }

    /**
     * Replaces the draft rather than emptying its fields. A reference taken before clear still
     * returns the old values, so callers must call getInstance again afterwards.
     */
    public void clear() {
        instance = new NordaRex_CardDetailsAdvancedPersistence();
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getRecurringBalance() {
        return recurringBalance;
    }

    public void setRecurringBalance(int recurringBalance) {
        this.recurringBalance = recurringBalance;
    }

    public int getTransactionPriceLimit() {
        return transactionPriceLimit;
    }

    public void setTransactionPriceLimit(int transactionPriceLimit) {
        this.transactionPriceLimit = transactionPriceLimit;
    }

    public int getTotalTransactionLimit() {
        return totalTransactionLimit;
    }

    public void setTotalTransactionLimit(int totalTransactionLimit) {
        this.totalTransactionLimit = totalTransactionLimit;
    }

    public int getMadeTransactions() {
        return madeTransactions;
    }

    public void setMadeTransactions(int madeTransactions) {
        this.madeTransactions = madeTransactions;
    }

    public int getRecurrenceDay() {
        return recurrenceDay;
    }

    public void setRecurrenceDay(int recurrenceDay) {
        this.recurrenceDay = recurrenceDay;
    }

    public void setIntervalType(int intervalType) {
        this.intervalType = intervalType;
    }

    public void setIntervalValue(int intervalValue) {
        this.intervalValue = intervalValue;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setLastRecurringDate(String lastRecurringDate) {
        this.lastRecurringDate = lastRecurringDate;
    }

    public void setNextRecurringDate(String nextRecurringDate) {
        this.nextRecurringDate = nextRecurringDate;
    }

    /**
     * Null when no week days were chosen.
     */
    public ArrayList<Integer> getWeekDays() {
        return weekDays;
    }

    /**
     * Stores the caller's list itself, not a copy. Later changes to that list show here and in
     * getWeekDaysIntArray, and the same holds for setSchedules.
     */
    public void setWeekDays(ArrayList<Integer> weekDays) {
        this.weekDays = weekDays;
    }

    /**
     * The week days as the int array the share requests take, or null when none were chosen.
     */
    public int[] getWeekDaysIntArray() {
        // Null passes through as null, while an empty list gives an empty array, so the two cases
        // stay distinct.
        if (weekDays == null) return null;
        // Copies by position and unboxes each Integer, so the list [1, 3, 5] becomes {1, 3, 5} of
        // length 3. The list itself is left unchanged.
        int[] days = new int[weekDays.size()];
        for (int i = 0; i < days.length; i++) {
            days[i] = weekDays.get(i);
        }
        return days;
    }

    public ArrayList<Schedules> getSchedules() {
        return schedules;
    }

    public void setSchedules(ArrayList<Schedules> schedules) {
        this.schedules = schedules;
    }

    public boolean getIsChangeCard() {
        return isChangeCard;
    }

    public void setIsChangeCard(boolean isChangeCard) {
        this.isChangeCard = isChangeCard;
    }
}
