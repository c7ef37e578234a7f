/*
 * Holds one service reservation, loaded from a JSON string and passed between Android components
 * as a Parcelable. loadFromJson fills the fields from the server's keys. The parcel constructor
 * and writeToParcel move all eight fields in one fixed order, so a copy rebuilt from a parcel
 * matches the original field for field. The machine value may be absent from the JSON, and the
 * field then keeps the value it had.
 */
package com.b.a;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Parcelable service reservation. Its parcel holds id, zone, endTime, startTime, service, monitor,
 * machine and description, in that order.
 */
public class ReservationService implements Parcelable {
    /**
     * Within this class the fields are set only by loadFromJson or the parcel constructor; there
     * are no setters.
     */
    int id;
    String zone;
    String startTime;
    String endTime;
    String service;
    String description;
    String monitor;
    String machine;

    public ReservationService() {
    }

    /**
     * Reads in the order writeToParcel writes: id, zone, endTime, startTime, service, monitor,
     * machine, description.
     */
    public ReservationService(Parcel parcel) {
        id = parcel.readInt();
        zone = parcel.readString();
        endTime = parcel.readString();
        startTime = parcel.readString();
        service = parcel.readString();
        monitor = parcel.readString();
        machine = parcel.readString();
        description = parcel.readString();
    }

    public String getMonitor() {
        return monitor;
    }

    /**
     * Returns true only if every required key was read. A parse error, or a missing or mistyped
     * key other than Maquina, is swallowed and gives false, and fields assigned before the failure
     * keep their new values; for example, JSON without Monitor still updates id through machine.
     */
    public boolean loadFromJson(String jsonString) {
        boolean rc = false;
        try {
            JSONObject jObject = new JSONObject(jsonString);

            this.id = jObject.getInt("IDReservaServicios");
            this.startTime = jObject.getString("FechaHoraInicio");
            this.endTime = jObject.getString("FechaHoraFin");
            this.zone = jObject.getString("Zona");
            this.service = jObject.getString("Servicio");
            this.description = jObject.getString("Descripcion");
            // isNull is true both for an absent key and for a JSON null, so in either case machine
            // keeps its prior value, which is null on a fresh object.
            if (!jObject.isNull("Maquina"))
                this.machine = jObject.getString("Maquina");
            this.monitor = jObject.getString("Monitor");

            rc = true;
        } catch (Exception e) {

        }

        return rc;

    }

    public String getDescription() {
        return description;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getZone() {
        return zone;
    }

    public int getId() {
        return id;
    }

    public String getService() {
        return service;
    }

    public String getMachine() {
        return machine;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(zone);
        dest.writeString(endTime);
        dest.writeString(startTime);
        dest.writeString(service);
        dest.writeString(monitor);
        dest.writeString(machine);
        dest.writeString(description);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        /* (non-Javadoc)
                 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
                 */
        public ReservationService createFromParcel(Parcel in) {
            return new ReservationService(in);
        }

        @Override
        /* (non-Javadoc)
                 * @see android.os.Parcelable.Creator#newArray(int)
                 */
        public ReservationService[] newArray(int size) {
            return new ReservationService[size];
        }
    };

}
