/*
 * Carries the fields of one card payment request: amount, currency, order, merchant code,
 * terminal, transaction type, signature, card data, language settings, product description, and
 * the response, success and failure URLs. It starts empty and is filled through setters, partly
 * filled from JSON by loadFromJson, and passed between Android components as a Parcelable. All
 * sixteen fields are strings, and every one of them travels in the parcel in one fixed order
 * shared by readFromParcel and writeToParcel.
 */
package com.b.a.a;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequest implements Parcelable {

    /**
     * Kept as a string exactly as received; this class does no numeric parsing or check on it.
     */
    private String amount;
    private String currency;
    private String order;
    private String responseUrl;
    private String urlOk;
    private String urlKo;
    /**
     * Stored and parceled as given; this class neither computes nor verifies it.
     */
    private String signature;
    private String transactionType;
    private String terminal;
    private String merchantCode;
    private String cardHolder;
    /**
     * Stored as plain text and included in the parcel along with the other fields.
     */
    private String cardNumber;
    private String expiry;
    private String language;
    private String consumerLanguage;
    private String productDescription;

    /**
     * Used by CREATOR to rebuild a request from a parcel written by writeToParcel.
     */
    public PaymentRequest(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Leaves all sixteen fields null until setters or loadFromJson fill them.
     */
    public PaymentRequest() {

    }

    /**
     * Order must match writeToParcel string for string: amount, card holder, currency, merchant
     * code, consumer language, signature, card number, response URL, order, terminal, language,
     * expiry, transaction type, product description, failure URL, success URL. Because each slot
     * is just the next string, a read moved or dropped here shifts every later value into the
     * wrong field without any error.
     */
    private void readFromParcel(Parcel parcel) {
        setAmount(parcel.readString());
        setCardHolder(parcel.readString());
        setCurrency(parcel.readString());
        setMerchantCode(parcel.readString());
        setConsumerLanguage(parcel.readString());
        setSignature(parcel.readString());
        setCardNumber(parcel.readString());
        setResponseUrl(parcel.readString());
        setOrder(parcel.readString());
        setTerminal(parcel.readString());
        setLanguage(parcel.readString());
        setExpiry(parcel.readString());
        setTransactionType(parcel.readString());
        setProductDescription(parcel.readString());
        setUrlKo(parcel.readString());
        setUrlOk(parcel.readString());
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Sets only amount and order, from DS_MERCHANT_AMOUNT and DS_MERCHANT_ORDER, and leaves every
     * other field untouched. Malformed JSON or a missing key throws to the caller; if the order key
     * is missing, the amount has already been updated.
     */
    public void loadFromJson(String jsonString) throws JSONException {
        JSONObject jObject = new JSONObject(jsonString);

        setAmount(jObject.getString("DS_MERCHANT_AMOUNT"));
        setOrder(jObject.getString("DS_MERCHANT_ORDER"));
    }

    public String getCurrency() {
        return currency;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOrder() {
        return order;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getResponseUrl() {
        return responseUrl;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getUrlOk() {
        return urlOk;
    }

    public void setResponseUrl(String responseUrl) {
        this.responseUrl = responseUrl;
    }

    public String getUrlKo() {
        return urlKo;
    }

    public void setUrlOk(String urlOk) {
        this.urlOk = urlOk;
    }

    public String getSignature() {
        return signature;
    }

    public void setUrlKo(String urlKo) {
        this.urlKo = urlKo;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getLanguage() {
        return language;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getConsumerLanguage() {
        return consumerLanguage;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setConsumerLanguage(String consumerLanguage) {
        this.consumerLanguage = consumerLanguage;
    }

    /**
     * Returns 0 because the parcel holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Goes through the getters, so a getter changed to transform its value would change what is
     * parceled; each getter here returns its field unchanged. Null fields are written as null
     * strings and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAmount());
        dest.writeString(getCardHolder());
        dest.writeString(getCurrency());
        dest.writeString(getMerchantCode());
        dest.writeString(getConsumerLanguage());
        dest.writeString(getSignature());
        dest.writeString(getCardNumber());
        dest.writeString(getResponseUrl());
        dest.writeString(getOrder());
        dest.writeString(getTerminal());
        dest.writeString(getLanguage());
        dest.writeString(getExpiry());
        dest.writeString(getTransactionType());
        dest.writeString(getProductDescription());
        dest.writeString(getUrlKo());
        dest.writeString(getUrlOk());
    }

    /**
     * The Android framework finds this under the name CREATOR and uses it to rebuild a request
     * from a parcel or to make an array of requests.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        /* (non-Javadoc)
        * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
        */
        public PaymentRequest createFromParcel(Parcel in) {
            return new PaymentRequest(in);
        }

        @Override
        /* (non-Javadoc)
        * @see android.os.Parcelable.Creator#newArray(int)
        */
        public PaymentRequest[] newArray(int size) {
            return new PaymentRequest[size];
        }
    };
}
