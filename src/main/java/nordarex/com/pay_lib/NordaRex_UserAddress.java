/*
 * Holds one address as a plain bean that Gson fills from JSON and writes back out. Its two
 * annotated fields accept either of two JSON names when read. That lets the same class map objects
 * that call the id "addressId" or "id" and the default flag "isDefault" or "default". Fields
 * missing from the JSON keep their Java defaults: null for the strings and false for the flag.
 */
package nordarex.com.pay_lib;

import com.google.gson.annotations.SerializedName;

/**
 * One address of the account, with the fields of customer/addAddress. Read from the "addresses"
 * list of customer/getAccountData and kept with the user by Paper.
 */
public class NordaRex_UserAddress {

    /**
     * Gson reads either name but always writes "addressId"; when both appear in one object, the
     * value read last is kept.
     */
    @SerializedName(value = "addressId", alternate = {"id"})
    private String id;
    private String name;
    private String street;
    private String number;
    private String complement;
    private String neighborhood;
    private String reference;
    private String city;
    private String zip;
    private String province;
    private String country;
    /**
     * Written as "isDefault" and read under either name; when neither is present it stays false.
     */
    @SerializedName(value = "isDefault", alternate = {"default"})
    private boolean isDefault;

    /**
     * The no-argument constructor lets Gson create an instance before filling its fields.
     */
    public NordaRex_UserAddress() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
