/*
 * Holds one charge note read from a JSON object: an int id plus amount, description and date kept
 * as strings, with getters and setters.
 */
package com.b.a;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeNote
{
    int id;
    String amount;
    String description;
    String date;

    /**
     * Keys are read in order through the setters. A missing or mistyped key throws JSONException,
     * which is printed and swallowed, so fields after it stay at their defaults (0 or null) and
     * the object is still returned.
     */
    public ChargeNote(JSONObject jsonObject)
    {
        try {
            this.setId(jsonObject.getInt("IDNotaDeCargo"));
            this.setAmount(jsonObject.getString("Importe"));
            this.setDescription(jsonObject.getString("Descripcion"));
            this.setDate(jsonObject.getString("Fecha"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAmount(String amt) {
        this.amount = amt;
    }

    public String getAmount() {
        return amount;
    }

    public void setDescription(String descr) {
        this.description = descr;
    }

    public String getDescription() {
        return description;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

}
