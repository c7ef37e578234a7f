/*
 * Holds one activity, read from a server JSON object or rebuilt from a Parcel when it is passed
 * between screens. The Parcel constructor must read id and then nombre, the order writeToParcel
 * writes them.
 */
package com.b.a;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity the person can book a court or space for, as listed in
 * "listaActividadesAReservar": its id and its name.
 */
public class Actividad implements Parcelable {
    int id;
    String nombre;

    /**
     * Both keys are required: a missing "IDActividad" or "Nombre", or an id that is not a number,
     * throws JSONException.
     */
    public Actividad(String json) throws JSONException {
        JSONObject jObject = new JSONObject(json);
        this.id = jObject.getInt("IDActividad");
        this.nombre = jObject.getString("Nombre");
    }

    public Actividad(Parcel parcel) {
        id = parcel.readInt();
        nombre = parcel.readString();
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(nombre);
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Actividad> CREATOR = new Parcelable.Creator<Actividad>() {
        @Override
        public Actividad createFromParcel(Parcel in) {
            return new Actividad(in);
        }

        @Override
        public Actividad[] newArray(int size) {
            return new Actividad[size];
        }
    };
}
