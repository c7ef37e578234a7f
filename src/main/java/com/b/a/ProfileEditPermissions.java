package com.b.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flags saying which profile fields may be edited. They are filled from a JSON object whose keys
 * are the Spanish names read below.
 */
public class ProfileEditPermissions {
    public boolean editName;
    public boolean editSurnames;
    public boolean editNif;
    public boolean editAddress;
    public boolean editCity;
    public boolean editPostalCode;
    public boolean editProvinceId;
    public boolean editBirthDate;
    public boolean editMobile;
    public boolean editPhone;
    public boolean editEmail;
    public boolean editGender;
    public boolean editPassword;
    public boolean editBankAccount;
    public boolean editNickname;
    public boolean showOnlyRequiredFields;

    /**
     * Keys are read in order. A key that is missing or not a boolean throws JSONException and
     * stops the load there. Earlier flags keep their new values, and later ones keep their
     * previous values (false on a fresh object). The exception goes to the caller.
     */
    public void loadFromJson(String jsonString) throws JSONException {

            JSONObject jObject = new JSONObject(jsonString);

            this.editName = jObject.getBoolean("EditarNombre");
            this.editSurnames = jObject.getBoolean("EditarApellidos");
            this.editNif = jObject.getBoolean("EditarNIF");
            this.editAddress = jObject.getBoolean("EditarDireccion");
            this.editCity = jObject.getBoolean("EditarLocalidad");
            this.editPostalCode = jObject.getBoolean("EditarCp");
            this.editProvinceId = jObject.getBoolean("EditarIDProvincia");
            this.editBirthDate = jObject.getBoolean("EditarFechaDeNacimiento");
            this.editMobile = jObject.getBoolean("EditarMovil");
            this.editPhone = jObject.getBoolean("EditarTelefono");
            this.editEmail = jObject.getBoolean("EditarEmail");
            this.editGender = jObject.getBoolean("EditarSexo");
            this.editPassword = jObject.getBoolean("EditarContasenia");
            this.editBankAccount = jObject.getBoolean("EditarCuentaBanco");
            this.editNickname = jObject.getBoolean("EditarNick");
            this.showOnlyRequiredFields = jObject.getBoolean("SoloMostrarCamposObligatorios");

    }
}
