/*
 * Serializable pair of an installment count and an installment amount, held in NordaRex_Brand's
 * described installment list.
 */
package nordarex.com.pay_lib.appToAppFlow;

import java.io.Serializable;

public class NordaRex_Installment  implements Serializable {

  private int numberOfInstallments;
  private long installmentAmount;

  public NordaRex_Installment(){

  }
  /**
   * The amount arrives as an int and is widened into the long field, so values set through this
   * constructor are limited to the int range.
   */
  public NordaRex_Installment(int numberOfInstallments, int installmentAmount) {
    this.numberOfInstallments = numberOfInstallments;
    this.installmentAmount = installmentAmount;
  }

  public int getNumberOfInstallments() {
    return numberOfInstallments;
  }

  public void setNumberOfInstallments(int numberOfInstallments) {
    this.numberOfInstallments = numberOfInstallments;
  }

  public long getInstallmentAmount() {
    return installmentAmount;
  }

  public void setInstallmentAmount(long installmentAmount) {
    this.installmentAmount = installmentAmount;
  }
}
