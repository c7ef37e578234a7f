package com.alralia.model.reservas;

import android.os.Parcel;
import android.os.Parcelable;

import com.alralia.model.parcel.Articulo;
import com.alralia.model.parcel.DuracionOpcion;

import java.util.List;

/**
 * Reserva de una zona elegida en el cuadrante: actividad, zona y hora de inicio, y, una vez que el
 * servidor deja reservar, las formas de pago permitidas, las duraciones con su precio y los
 * artículos de la reserva.
 */
public class ReservaDetallada implements Parcelable {

    public int idActividad;
    public String actividad;
    public int idZona;
    public String zona;
    /** Hora de inicio como la envía el servidor, "yyyy-MM-ddTHH:mm:ss". */
    public String fechaHora;

    public int sesionesBonos;
    public float credito;
    public boolean pagoTarjeta;
    public boolean pagoPaypal;
    public boolean pagoRecepcion;
    public List<DuracionOpcion> duraciones;
    public List<Articulo> articulos;

    /**
     * For building the object field by field before it is parcelled.
     */
    public ReservaDetallada() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering either side
     * corrupts every field after the change.
     */
    protected ReservaDetallada(Parcel in) {
        idActividad = in.readInt();
        actividad = in.readString();
        idZona = in.readInt();
        zona = in.readString();
        fechaHora = in.readString();
        sesionesBonos = in.readInt();
        credito = in.readFloat();
        // Booleans travel as ints: 1 reads as true and any other value reads as false.
        pagoTarjeta = in.readInt() == 1;
        pagoPaypal = in.readInt() == 1;
        pagoRecepcion = in.readInt() == 1;
        // A list written as null by writeTypedList reads back as null, not as an empty list.
        duraciones = in.createTypedArrayList(DuracionOpcion.CREATOR);
        articulos = in.createTypedArrayList(Articulo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idActividad);
        dest.writeString(actividad);
        dest.writeInt(idZona);
        dest.writeString(zona);
        dest.writeString(fechaHora);
        dest.writeInt(sesionesBonos);
        dest.writeFloat(credito);
        dest.writeInt(pagoTarjeta ? 1 : 0);
        dest.writeInt(pagoPaypal ? 1 : 0);
        dest.writeInt(pagoRecepcion ? 1 : 0);
        // The element types must provide the CREATOR that the constructor passes to
        // createTypedArrayList.
        dest.writeTypedList(duraciones);
        dest.writeTypedList(articulos);
    }

    public static final Parcelable.Creator<ReservaDetallada> CREATOR = new Parcelable.Creator<ReservaDetallada>() {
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
