package com.alralia.model.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * Clase que contiene las características de una opción de la duración del bloque seleccionado.
 * Se utilizará dicha opción en el caudro de diálogo para seleccionar una duración para la reserva que se quiere efectuar.
 */

public class DuracionOpcion implements Parcelable
{
	public DuracionOpcion()
	{

	}
	/**
	 * minutos holds the duration in minutes; precio is the price of that duration.
	 */
	public int minutos;
	public float precio;

	public DuracionOpcion(Parcel in)
	{
		minutos = in.readInt();
		precio = in.readFloat();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(minutos);
		dest.writeFloat(precio);
	}

	public static final Parcelable.Creator<DuracionOpcion> CREATOR = new Parcelable.Creator<DuracionOpcion>()
	{
		public DuracionOpcion createFromParcel(Parcel in) {
			return new DuracionOpcion(in);
		}

		public DuracionOpcion[] newArray(int size) {
			return new DuracionOpcion[size];
		}
	};
}
