/*
 * Holds one subscription as Gson reads it, with each annotated field filled from the JSON key in
 * its SerializedName. The four merchant fields carry no Gson annotations, so they are filled
 * through their setters, and a Gson set to require Expose skips them. toStatement turns the
 * subscription into a NordaRex_BankStatements for display, copying its next payment date, merchant
 * data, id, status and recurring amount.
 */
package nordarex.com.pay_lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NordaRex_SubscriptionDetail implements Parcelable {

    /**
     * Filled from the JSON "status" key and reached through getSubStatus and setSubStatus;
     * toStatement passes it on as the transaction status.
     */
    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("subscriptionId")
    @Expose
    private String subscriptionId;
    /**
     * Amounts are boxed Integers, so a key absent from the JSON leaves them null instead of 0.
     */
    @SerializedName("upfrontAmount")
    @Expose
    private Integer upfrontAmount;
    @SerializedName("startDate")
    @Expose
    private String startDate;
    @SerializedName("recurringAmount")
    @Expose
    private Integer recurringAmount;
    @SerializedName("recurrenceCount")
    @Expose
    private Integer recurrenceCount;
    @SerializedName("intervalType")
    @Expose
    private Integer intervalType;
    @SerializedName("intervalValue")
    @Expose
    private Integer intervalValue;
    @SerializedName("paymentTolerance")
    @Expose
    private Integer paymentTolerance;
    @SerializedName("createdAt")
    @Expose
    private String createdAt;
    @SerializedName("acceptedAt")
    @Expose
    private String acceptedAt;
    /**
     * Gson matches this exact key spelling, so the field name and the JSON key must stay
     * identical.
     */
    @SerializedName("lastTranactionId")
    @Expose
    private String lastTranactionId;
    @SerializedName("lastPaymentDate")
    @Expose
    private String lastPaymentDate;
    /**
     * Kept as the raw JSON string; toStatement passes it on unparsed as the statement's pay day.
     */
    @SerializedName("nextPaymentDate")
    @Expose
    private String nextPaymentDate;
    /**
     * No SerializedName or Expose, so the JSON never supplies these four fields.
     */
    private String merchantName;
    private String merchantAddress;
    private String merchantCity;
    private String merchantState;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public Integer getUpfrontAmount() {
        return upfrontAmount;
    }

    public void setUpfrontAmount(Integer upfrontAmount) {
        this.upfrontAmount = upfrontAmount;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public Integer getRecurringAmount() {
        return recurringAmount;
    }

    public void setRecurringAmount(Integer recurringAmount) {
        this.recurringAmount = recurringAmount;
    }

    public Integer getRecurrenceCount() {
        return recurrenceCount;
    }

    public void setRecurrenceCount(Integer recurrenceCount) {
        this.recurrenceCount = recurrenceCount;
    }

    public Integer getIntervalType() {
        return intervalType;
    }

    public void setIntervalType(Integer intervalType) {
        this.intervalType = intervalType;
    }

    public Integer getIntervalValue() {
        return intervalValue;
    }

    public void setIntervalValue(Integer intervalValue) {
        this.intervalValue = intervalValue;
    }

    public Integer getPaymentTolerance() {
        return paymentTolerance;
    }

    public void setPaymentTolerance(Integer paymentTolerance) {
        this.paymentTolerance = paymentTolerance;
    }

    public Integer getSubStatus() {
        return status;
    }

    public void setSubStatus(Integer status) {
        this.status = status;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getAcceptedAt() {
        return acceptedAt;
    }

    public void setAcceptedAt(String acceptedAt) {
        this.acceptedAt = acceptedAt;
    }

    public String getLastTranactionId() {
        return lastTranactionId;
    }

    public void setLastTranactionId(String lastTranactionId) {
        this.lastTranactionId = lastTranactionId;
    }

    public String getLastPaymentDate() {
        return lastPaymentDate;
    }

    public void setLastPaymentDate(String lastPaymentDate) {
        this.lastPaymentDate = lastPaymentDate;
    }

    public String getNextPaymentDate() {
        return nextPaymentDate;
    }

    public void setNextPaymentDate(String nextPaymentDate) {
        this.nextPaymentDate = nextPaymentDate;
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

    public String getMerchantState() {
        return merchantState;
    }

    public void setMerchantState(String merchantState) {
        this.merchantState = merchantState;
    }

    /**
     * Copies only the fields set below; the upfront amount, start date, interval, recurrence
     * count, tolerance and the created, accepted and last-payment dates stay out of the statement.
     */
    public NordaRex_BankStatements toStatement() {
        // The statement constructor takes a Parcel, so an empty one is taken from the pool with
        // Parcel.obtain().
        NordaRex_BankStatements statement = new NordaRex_BankStatements(Parcel.obtain());

        statement.setPayDay(nextPaymentDate);
        statement.setMerchantCity(merchantCity);
        statement.setMerchantAddress(merchantAddress);
        statement.setMerchantName(merchantName);
        statement.setSubscriptionId(subscriptionId);
        statement.setTransactionStatus(status);
        // The recurring amount, not the upfront amount, becomes the statement's transaction value.
        statement.setTransactionValue(recurringAmount);

        return statement;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
