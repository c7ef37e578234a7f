/*
 * Turns the server's JSON into model objects: one person with an optional structured address, a
 * list of pending charges and a list of paid invoices. Each method reads a whole object or array
 * and returns new objects, keeping no state between calls.
 */
package com.common.net;

import com.b.a.ChargeNote;
import com.b.a.ItemRecord;
import com.b.a.ReservationDetail;
import com.b.a.TipoCliente;
import com.b.a.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads the server's person and payment objects into the app's model. */
public class PagoParser {

    /**
     * Only "IDPersona" and "IDInstalacion" are required and throw JSONException when missing. The
     * other fields use opt readers, so an absent key gives null text, or 0 for the client type id.
     */
    public UserProfile parse(JSONObject json) throws JSONException {
        UserProfile person = new UserProfile();
        person.setUserId(json.getInt("IDPersona"));
        person.installationId = json.getInt("IDInstalacion");
        person.centerCode = json.optString("CodigoCentro", null);
        person.setUserCode(json.optString("CodigoUsuario", null));
        person.setTipoCliente(new TipoCliente(json.optInt("IDTipoDeCliente"), json.optString("TipoDeCliente", null)));
        person.setEmail(json.optString("Email", null));
        person.setFirstName(json.optString("Nombre", null));
        person.setLastName(json.optString("Apellidos", null));
        person.setNif(json.optString("DNI", null));
        person.setNickname(json.optString("Nick", null));
        person.setGender(json.optString("Sexo", null));
        person.setBirthDate(json.optString("FechaDeNacimiento", null));
        person.setAddress(json.optString("Direccion", null));
        person.setCity(json.optString("Localidad", null));
        person.setPostalCode(json.optString("CP", null));
        person.setProvince(json.optString("Provincia", null));
        person.setMobile(json.optString("Movil", null));
        person.setPhone(json.optString("Telefono", null));
        person.setBankAccount(json.optString("Banco", null));
        // isNull is true for an absent key and for a JSON null, so the address detail is attached
        // only when the street type is present; its other parts may still be null.
        if (!json.isNull("DireccionTipoDeVia")) {
            ReservationDetail address = new ReservationDetail();
            address.setStreetType(json.optString("DireccionTipoDeVia", null));
            address.setStreetName(json.optString("DireccionNombreVia", null));
            address.setStreetNumber(json.optString("DireccionNumero", null));
            address.setFloor(json.optString("DireccionPiso", null));
            address.setDoor(json.optString("DireccionPuerta", null));
            address.setBlock(json.optString("DireccionBloque", null));
            address.setStairs(json.optString("DireccionEscalera", null));
            person.setAddressDetail(address);
        }
        return person;
    }

    public List<ChargeNote> parsePendingPayments(JSONArray json) throws JSONException {
        List<ChargeNote> notes = new ArrayList<ChargeNote>();
        for (int i = 0; i < json.length(); i++) {
            // Each element must be a JSON object, or getJSONObject throws; reading its fields is
            // left to ChargeNote. An empty array gives an empty list.
            notes.add(new ChargeNote(json.getJSONObject(i)));
        }
        return notes;
    }

    public List<ItemRecord> parseCompletedPayments(JSONArray json) throws JSONException {
        List<ItemRecord> paid = new ArrayList<ItemRecord>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.getJSONObject(i);
            ItemRecord record = new ItemRecord();
            // All four keys are required, so one bad invoice throws and no list is returned at
            // all.
            record.setId(item.getInt("IDFactura"));
            record.setAmount(item.getString("Importe"));
            record.setDescription(item.getString("Descripcion"));
            record.setDate(item.getString("Fecha"));
            paid.add(record);
        }
        return paid;
    }
}
