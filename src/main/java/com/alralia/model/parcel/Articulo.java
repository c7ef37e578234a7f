package com.alralia.model.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Clase que define el artículo necesario a la hora de reservar una zona cualquiera del sistema
 */

public class Articulo implements Parcelable
{
	/**
	 * Plain holder; precio has no range check.
	 */
	public int id;
	public boolean obligatorio;
	public String nombre;
	public float precio;

	public Articulo()
	{
	}

	public Articulo(Parcel in)
	{
		id = in.readInt();
		obligatorio = in.readInt() == 1;
		nombre = in.readString();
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
		dest.writeInt(id);
		dest.writeInt(obligatorio ? 1 : 0);
		dest.writeString(nombre);
		dest.writeFloat(precio);
	}

	public static final Parcelable.Creator<Articulo> CREATOR = new Parcelable.Creator<Articulo>()
	{
		public Articulo createFromParcel(Parcel in) {
			return new Articulo(in);
		}

		public Articulo[] newArray(int size) {
			return new Articulo[size];
		}
	};
}
