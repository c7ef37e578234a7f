/*
 * Mutable holder for a user's profile: identity, contact and address data, bank account, password,
 * rank and score, plus installation and center values. Most fields are package-private and reached
 * through getters and setters, while rank, score, installationId and centerCode are public and
 * used directly. Street and address are one and the same field, and getDisplayName derives a short
 * label from the street or the postal code.
 */
package com.b.a;

public class UserProfile {

    int userId;
    int status;
    String nif;
    String firstName;
    String lastName;
    String nickname;
    String birthDate;
    String gender;
    String mobile;
    public int rank;
    public int score;
    String street;
    String postalCode;
    String province;
    String city;
    String phone;
    String email;
    String password;
    String bankAccount;
    /**
     * Structured address parts, held apart from the street and postal code strings; setting one
     * does not update the other.
     */
    ReservationDetail addressDetail;
    /**
     * Starts false on each new profile and changes only through setLoaded.
     */
    boolean loaded = false;
    public int installationId;
    public String centerCode;
    String userCode;
    TipoCliente tipoCliente;

    /**
     * Returns userId, the value set by setUserId.
     */
    public int getIdPersona() {
        return userId;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public TipoCliente getTipoCliente() {
        return tipoCliente;
    }

    public void setTipoCliente(TipoCliente tipoCliente) {
        this.tipoCliente = tipoCliente;
    }

    public String getProvince() {
        return province;
    }

    public ReservationDetail getAddressDetail() {
        return addressDetail;
    }

    /**
     * Status is a plain int, and nothing here checks its range.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setAddressDetail(ReservationDetail addressDetail) {
        this.addressDetail = addressDetail;
    }

    /**
     * Writes the same field as setStreet, so whichever of the two is called last wins; getAddress
     * and getStreet both read it back.
     */
    public void setAddress(String address) {
        this.street = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getAddress() {
        return street;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPassword() {
        return password;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getLastName() {
        return lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getStatus() {
        return status;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    public String getBirthDate() {
        return this.birthDate;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setCity(String city) {
        this.city = city;
    }

    // Street if set, otherwise the postal code, otherwise an empty string
    public String getDisplayName() {
        // Goes through the getters, so a street set by either setAddress or setStreet counts.
        // Example: street null and postal code 12345 give 12345; street empty and postal code null
        // give an empty string; any non-empty street wins over the postal code, and a street of
        // only spaces counts as non-empty and is returned as is.
        String street = getStreet();
        String postalCode = getPostalCode();

        if ((street == null) || (street.equalsIgnoreCase(""))) {
            if ((postalCode == null) || (postalCode.equalsIgnoreCase(""))) {
                return "";
            } else {
                return getPostalCode();
            }
        } else {
            return getStreet();
        }
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getNif() {
        return nif;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getStreet() {
        return street;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getGender() {
        return gender;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPhone() {
        return phone;
    }

}
