/*
 * Holds one free-activity booking read from JSON, plus a display date built from its start time
 * and a text list of its participants. fromJson fills the fields, calls buildDisplayDate, then
 * reads each participant with Participant.fromJson.
 */
package com.alralia.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Partido:<br><br>
 *     IDReserva<br>
 *     IDActividadLibre<br>
 *     IDZona<br>
 *     NumeroPersonas<br>
 *     HorasAntelacionAnulacion<br>
 *     PermitirAnular<br>
 *     NivelUnico<br>
 *     NombreZona<br>
 *     NombreActividadLibre<br>
 *     Fecha<br>
 *     HoraInicio<br>
 *     HoraFin<br>
 *     listaPersonasApuntadas<br>
 */

public class Partido
{
	public int bookingId;
	public int activityId;
	public int zoneId;
	public int participantCount;
	public int cancelHoursBefore;
	public boolean allowCancel;
	public String level;
	public String zoneName;
	public String activityName;
	public String date;
	public String startTime;
	public String endTime;
	public List<Participant> participants;

	
	public String displayDate;
	
	/**
	 * Parses startTime after swapping "T" for a space, then joins weekday and day, month name, and
	 * hours and minutes, upper-casing the first letter of each name.
	 */
	private void buildDisplayDate()
	{
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat out = new SimpleDateFormat("EEEE, dd");
		SimpleDateFormat outMonth = new SimpleDateFormat("MMMM");
		SimpleDateFormat dayInMonth = new SimpleDateFormat("dd");
		SimpleDateFormat outTime = new SimpleDateFormat("HH:mm");
		
		Date parsedDate = null;
		try
		{
			// If parsing fails, parsedDate stays null and the format calls below throw, which
			// fromJson's catch absorbs.
			parsedDate = in.parse(startTime.replace("T", " "));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		String dia = out.format(parsedDate).substring(0, 1).toUpperCase() + out.format(parsedDate).substring(1);
		String mes = outMonth.format(parsedDate).substring(0, 1).toUpperCase() + outMonth.format(parsedDate).substring(1);

		displayDate = dia + " de " + mes;
		
		// For days below 10 every "0" is stripped, so "05" becomes "5"; the weekday and month
		// names hold no digits, and the time is appended afterwards, so its zeros stay.
		if (Integer.parseInt(dayInMonth.format(parsedDate)) < 10)
			displayDate = displayDate.replace("0", "");
		
		displayDate += " " + outTime.format(parsedDate);
	}

	
	public String participantsText = "";

	public void fromJson (JSONObject data)
	{
		try
		{
			bookingId = data.getInt("IDReserva");
			activityId = data.getInt("IDActividadLibre");
			zoneId = data.getInt("IDZona");
			participantCount = data.getInt("NumeroPersonas");
			cancelHoursBefore = data.getInt("HorasAntelacionAnulacion");
			allowCancel = data.getBoolean("PermitirAnular");
			level = data.getString("NivelUnico");
			zoneName = data.getString("NombreZona");
			activityName = data.getString("NombreActividadLibre");
			date = data.getString("Fecha");
			startTime = data.getString("HoraInicio");
			endTime = data.getString("HoraFin");
			// The display date is built before the participant list, so an exception here leaves
			// participants null.
			buildDisplayDate();
			
			participants = new ArrayList<>();

			JSONArray array = data.getJSONArray("listaPersonasApuntadas");
			for (int i = 0; i < array.length(); i++)
			{
				Participant p = new Participant();
				p.fromJson(array.getJSONObject(i));
				participants.add(p);

				// Adds one "nick level" line per participant to whatever participantsText already
				// holds.
				participantsText += p.nick + " " + p.level + "\n";
			}
		}
		catch (Exception ex) {}
	}
}
