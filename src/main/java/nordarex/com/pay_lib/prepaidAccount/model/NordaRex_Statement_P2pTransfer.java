/*
 * Carries one peer-to-peer transfer line of a statement: when it was made, an int amount, the
 * peer's name, an int status and two ids. All of these are set and read through plain accessors.
 */
package nordarex.com.pay_lib.prepaidAccount.model;

import java.util.Date;

/**
 * Plain holder that does not implement Parcelable, so it cannot go into a Parcel directly.
 * NordaRex_Statement does not parcel it either.
 */
public class NordaRex_Statement_P2pTransfer {





  private Date createdAt;

  /**
   * Kept as the whole int the setter receives, with no unit conversion or range check here.
   */
  private int amount;

  private String peerName;

  /**
   * Stored as a raw int; nothing in this class maps or checks its values.
   */
  private int status;

  private String p2pTransferId;

  private String paymentId;


  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }



  public int getAmount() {
    return amount;
  }

  public void setAmount(int amount) {
    this.amount = amount;
  }

  public String getPeerName() {
    return peerName;
  }

  public void setPeerName(String peerName) {
    this.peerName = peerName;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getP2pTransferId() {
    return p2pTransferId;
  }

  public void setP2pTransferId(String p2pTransferId) {
    this.p2pTransferId = p2pTransferId;
  }

  public String getPaymentId() {
    return paymentId;
  }

  public void setPaymentId(String paymentId) {
    this.paymentId = paymentId;
  }
}
