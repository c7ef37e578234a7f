package com.alralia.model.reservas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reserva que se está preparando, pasada entre pantallas dentro de un Bundle.
 */

public class ReservaDetallada implements Parcelable
{
	public ReservaDetallada() { }

	protected ReservaDetallada(Parcel in) { }

	@Override
	public void writeToParcel(Parcel dest, int flags) { }

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ReservaDetallada> CREATOR = new Creator<ReservaDetallada>() {
		@Override
		public ReservaDetallada createFromParcel(Parcel in) {
			return new ReservaDetallada(in);
		}

		@Override
		public ReservaDetallada[] newArray(int size) {
			return new ReservaDetallada[size];
		}
	};
}
