/*
 * Holds one reservation loaded from a JSON string and passed between Android components as a
 * Parcelable. loadFromJson fills all six fields. The parcel carries id, zone, endTime, startTime
 * and activity, and both directions must use that same order.
 */
package com.b.a;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Reservation implements Parcelable {
    int id;
    String zone;
    String startTime;
    String endTime;
    String activity;
    String description;


    /**
     * Used by CREATOR to rebuild a reservation from a parcel; description is not in the parcel, so
     * it stays null on the rebuilt object.
     */
    public Reservation(Parcel parcel) {
        readFromParcel(parcel);
    }

    public Reservation() {

    }

    /**
     * Reads in the order writeToParcel writes; changing one side without the other shifts every
     * later string into the wrong field.
     */
    private void readFromParcel(Parcel parcel) {
        id = parcel.readInt();
        zone = parcel.readString();
        endTime = parcel.readString();
        startTime = parcel.readString();
        activity = parcel.readString();
    }

    public String getDescription() {
        return description;
    }


    /**
     * Returns true only when all six keys were read. Any failure, such as malformed JSON or a
     * missing or mistyped key, is swallowed and gives false, and fields read before the failure
     * are already overwritten.
     */
    public boolean loadFromJson(String jsonString) {
        boolean rc = false;
        
        try
        {
            JSONObject jObject = new JSONObject(jsonString);

            this.id = jObject.getInt("IDReserva");
            this.startTime = jObject.getString("FechaHoraInicio");
            this.endTime = jObject.getString("FechaHoraFin");
            this.zone = jObject.getString("Zona");
            this.activity = jObject.getString("Actividad");
            this.description = jObject.getString("Descripcion");
            
            rc = true;
        }
        catch(Exception e)
        {
            
        }
        
        return rc;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getZone() {
        return zone;
    }

    @Override public int describeContents() {
        return 0;
    }

    public String getActivity() {
        return activity;
    }

    public int getId() {
        return id;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(zone);
        dest.writeString(endTime);
        dest.writeString(startTime);
        dest.writeString(activity);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override/* (non-Javadoc)
                 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
                 */
        public Reservation createFromParcel(Parcel in) {
            return new Reservation(in);
        }

        @Override/* (non-Javadoc)
                 * @see android.os.Parcelable.Creator#newArray(int)
                 */
        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };
}
