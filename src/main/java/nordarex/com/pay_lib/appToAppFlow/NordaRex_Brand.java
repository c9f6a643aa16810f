/*
 * Serializable holder of one card brand's payment options: the brand id, credit and debit flags,
 * two PAT flags, the allowed installment range and an optional list of described installments. It
 * has a no-argument constructor, an all-fields constructor, and plain getters and setters with no
 * checks. Nothing stops min from exceeding max, and the list may be null.
 */
package nordarex.com.pay_lib.appToAppFlow;

import java.io.Serializable;
import java.util.List;

public class NordaRex_Brand implements Serializable{

  private long brandId;
  private boolean credit;
  private boolean debit;
  private boolean patAlimentacao;
  private boolean patRefeicao;
  private int minInstallments;
  private int maxInstallments;
  /**
   * Serializing a Brand also serializes this list, which works only when the list implementation
   * itself is serializable; NordaRex_Installment is.
   */
  private List<NordaRex_Installment> describedInstallments;

  /**
   * Leaves the list null and all numbers zero until the setters run.
   */
  public NordaRex_Brand() {
  }

  public NordaRex_Brand(long brandId, boolean credit, boolean debit, boolean patAlimentacao, boolean patRefeicao, int minInstallments, int maxInstallments, List<NordaRex_Installment> describedInstallments) {
    this.brandId = brandId;
    this.credit = credit;
    this.debit = debit;
    this.patAlimentacao = patAlimentacao;
    this.patRefeicao = patRefeicao;
    this.minInstallments = minInstallments;
    this.maxInstallments = maxInstallments;
    this.describedInstallments = describedInstallments;
  }

  public long getBrandId() {
    return brandId;
  }

  public void setBrandId(long brandId) {
    this.brandId = brandId;
  }

  public boolean isCredit() {
    return credit;
  }

  public void setCredit(boolean credit) {
    this.credit = credit;
  }

  public boolean isDebit() {
    return debit;
  }

  public void setDebit(boolean debit) {
    this.debit = debit;
  }

  public boolean isPatAlimentacao() {
    return patAlimentacao;
  }

  public void setPatAlimentacao(boolean patAlimentacao) {
    this.patAlimentacao = patAlimentacao;
  }

  public boolean isPatRefeicao() {
    return patRefeicao;
  }

  public void setPatRefeicao(boolean patRefeicao) {
    this.patRefeicao = patRefeicao;
  }

  public int getMinInstallments() {
    return minInstallments;
  }

  public void setMinInstallments(int minInstallments) {
    this.minInstallments = minInstallments;
  }

  public int getMaxInstallments() {
    return maxInstallments;
  }

  public void setMaxInstallments(int maxInstallments) {
    this.maxInstallments = maxInstallments;
  }

  public List<NordaRex_Installment> getDescribedInstallments() {
    return describedInstallments;
  }

  public void setDescribedInstallments(List<NordaRex_Installment> describedInstallments) {
    this.describedInstallments = describedInstallments;
  }
}
