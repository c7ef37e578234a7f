/*
 * Fills one booking participant from JSON; the five keys are read in order, and a missing or
 * mistyped key stops the rest, leaving later fields at their defaults.
 */
package com.alralia.model;

import org.json.JSONObject;

/**
 * Participante:<br><br>
 *     IDReserva<br>
 *     IDPersona<br>
 *     Nick<br>
 *     Nivel<br>
 *     Email<br>
 */

public class Participant
{
    public int bookingId;
    public int personId;
    public String nick;
    public String level;
    public String email;

    public void fromJson (JSONObject data)
    {
        try
        {
            bookingId = data.getInt("IDReserva");
            personId = data.getInt("IDPersona");
            nick = data.getString("Nick");
            level = data.getString("Nivel");
            email = data.getString("Email");
        }
        catch (Exception ex) {}
    }
}
