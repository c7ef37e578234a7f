/*
 * Reads the three DS_ fields of a server JSON answer once into final fields and carries them
 * between screens in a Parcel; the getters hand them back unchanged. Writing and reading keep the
 * same order: signature, merchant parameters, signature version.
 */
package com.b.a.a;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A card operation made by the server for the payment gateway: the signed merchant parameters
 * that TPVActivity posts to the gateway's page.
 */
public class TpvOperacion implements Parcelable {

    private final String signature;
    private final String merchantParameters;
    private final String signatureVersion;

    public TpvOperacion(String json) throws JSONException {
        JSONObject operation = new JSONObject(json);
        // Each of the three keys is required; a missing one throws JSONException and no operation
        // is built.
        signature = operation.getString("DS_SIGNATURE");
        merchantParameters = operation.getString("DS_MERCHANTPARAMETERS");
        signatureVersion = operation.getString("DS_SIGNATUREVERSION");
    }

    /**
     * Private, so a Parcel is read only through CREATOR; any change of field order here must be
     * matched in writeToParcel.
     */
    private TpvOperacion(Parcel in) {
        signature = in.readString();
        merchantParameters = in.readString();
        signatureVersion = in.readString();
    }

    public String getSignature() {
        return signature;
    }

    public String getMerchantParameters() {
        return merchantParameters;
    }

    public String getSignatureVersion() {
        return signatureVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(signature);
        dest.writeString(merchantParameters);
        dest.writeString(signatureVersion);
    }

    public static final Creator<TpvOperacion> CREATOR = new Creator<TpvOperacion>() {
        @Override
        public TpvOperacion createFromParcel(Parcel in) {
            return new TpvOperacion(in);
        }

        @Override
        public TpvOperacion[] newArray(int size) {
            return new TpvOperacion[size];
        }
    };
}
