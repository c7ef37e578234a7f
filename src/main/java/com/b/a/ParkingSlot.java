/*
 * Describes one parking slot read from a JSON object: its zone and type ids, its grid row and
 * column, a name and a reserved flag. Fields are set only at construction and can only be read
 * afterwards.
 */
package com.b.a;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingSlot {

    private int slotId;
    private int zoneId;
    private int typeId;
    private int row;
    private int column;
    private String name;
    private boolean reserved;

    /**
     * Leaves every field at its default: ids, row and column are 0, name is null, and the slot is
     * not reserved.
     */
    public ParkingSlot() {
        // default constructor
    }

    /**
     * A missing or mistyped key is printed and swallowed; fields read before it keep their values,
     * and later ones stay at their defaults.
     */
    public ParkingSlot(JSONObject jsonObject) {
        try {
            this.slotId = jsonObject.getInt("IDPlaza");
            this.zoneId = jsonObject.getInt("IDZona");
            this.typeId = jsonObject.getInt("IDTipoDePlaza");
            this.row = jsonObject.getInt("Fila");
            this.column = jsonObject.getInt("Columna");
            this.name = jsonObject.getString("Nombre");
            this.reserved = jsonObject.getBoolean("EstaReservada");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isReserved() {
        return reserved;
    }

    public int getSlotId() {
        return slotId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public String getName() {
        return name;
    }
}
