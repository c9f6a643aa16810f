package nordarex.com.pay_lib.prepaidAccount.model;

import java.io.Serializable;

/**
 * A phone contact offered as a transfer recipient. Serializable so the contact list can travel in
 * the arguments of NordaRex_TransferContacts.
 */
public class NordaRex_Statement_Contact implements Serializable {

  private String name;

  private String telefone;

  public NordaRex_Statement_Contact(String name, String telefone) {
    this.name = name;
    this.telefone = telefone;
  }

  public String getName() {
    return name;
  }

  public String getTelefone() {
    return telefone;
  }
}
