/*
 * Models an available booking time with its list of free zones, and moves it between components as
 * a Parcelable. listaDe builds these from a search answer, taking fecha from "hora" and one
 * FechaParcelData per entry of "listaZonas". The zone list is written with writeList and read back
 * with readList using FechaParcelData's class loader.
 */
package com.alralia.model.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Clase que define una fecha a la que se puede asignar la reserva de una fecha cualquiera.
 * Dentro de esta clase se encuentra otra incluida.
 */
public class FechaDisponible implements Parcelable
{
	public String fecha;
	public List<FechaParcelData> zonas;


	/**
	 * One free zone of a time slot, identified by id and name; it must be Parcelable for the
	 * enclosing list to serialize.
	 */
	public static class FechaParcelData implements Parcelable
	{

		public int idZona;
		public String nombreZona;

		public FechaParcelData(){}

		/**
		 * Fields must be read in the order writeToParcel writes them: idZona, then nombreZona.
		 */
		public FechaParcelData(Parcel pData)
		{
			idZona = pData.readInt();
			nombreZona = pData.readString();


		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel pDest, int pFlags)
		{
			pDest.writeInt(idZona);
			pDest.writeString(nombreZona);
		}

		/**
		 * The raw Creator routes createFromParcel and newArray through typed helpers, so callers
		 * get FechaParcelData objects even though the declared type is Object.
		 */
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
		{
			public FechaParcelData create(Parcel in) {
				return new FechaParcelData(in);
			}

			public FechaParcelData[] createArray(int size) {
				return new FechaParcelData[size];
			}

			@Override
			public Object createFromParcel(Parcel source) {
				return create(source);
			}

			@Override
			public Object[] newArray(int size) {
				return createArray(size);
			}
		};
	}

	public FechaDisponible()
	{
	}

	public FechaDisponible(Parcel pData)
	{
		readFromParcel(pData);
	}

	/**
	 * Read order must mirror writeToParcel: fecha first, then the zonas list.
	 */
	public void readFromParcel(Parcel pReaded)
	{
		fecha = pReaded.readString();
		// readList appends into the given list, so a fresh list is created first; the class loader
		// lets Parcel rebuild each FechaParcelData.
		zonas = new ArrayList<>();
		pReaded.readList(zonas, FechaParcelData.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags)
	{
		pDest.writeString(fecha);
		// writeList records each zone with its class name, which readList needs in order to find
		// the CREATOR.
		pDest.writeList(zonas);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public FechaDisponible create(Parcel in) {
			return new FechaDisponible(in);
		}

		public FechaDisponible[] createArray(int size) {
			return new FechaDisponible[size];
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return create(source);
		}

		@Override
		public Object[] newArray(int size) {
			return createArray(size);
		}
	};

    /** The free time slots of a search answer, each with its free zones. */
    public static ArrayList<FechaDisponible> listaDe(JSONArray json) throws JSONException {
        ArrayList<FechaDisponible> horarios = new ArrayList<>();
        // The loop bound i <= length-1 is the same as i < length; an empty array gives an empty
        // list.
        for (int i = 0; i <= json.length()-1; i++) {
            JSONObject resJson = json.getJSONObject(i);
            FechaDisponible horario = new FechaDisponible();
            // The slot's time comes from the "hora" key; any missing key throws JSONException out
            // of listaDe, and the partly built list is discarded.
            horario.fecha = resJson.getString("hora");
            horario.zonas = new ArrayList<>();
            JSONArray parcelas = resJson.getJSONArray("listaZonas");

            for (int p = 0; p < parcelas.length(); p++) {
                JSONObject parcelaJson = parcelas.getJSONObject(p);
                FechaDisponible.FechaParcelData parcela = new FechaDisponible.FechaParcelData();
                parcela.idZona = parcelaJson.getInt("IDZona");
                parcela.nombreZona = parcelaJson.getString("NombreZona");
                horario.zonas.add(parcela);
            }
            horarios.add(horario);
        }
        return horarios;
    }
}
