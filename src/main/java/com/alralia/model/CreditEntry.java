/*
 * Reads one credit movement from JSON, keeping each raw date next to a copy for display.
 */
package com.alralia.model;

import org.json.JSONObject;

/**
 * Clase que contiene los datos de un crédito realizado.
 */

public class CreditEntry
{
	public CreditEntry()
	{
	}

	public CreditEntry (JSONObject data)
	{
		try
		{
			if (!data.isNull("Fecha"))
			{
				date = data.getString("Fecha");
				// Each "T" becomes " \n ", so the date and time parts show on two lines.
				displayDate = date.replace("T", " \n ");
			}
			else
				displayDate = date = "";

			// A missing amount stays 0 and a missing type stays null; a parse error silently skips
			// the remaining fields.
			if (!data.isNull("Importe"))
				amount = (float)data.getDouble("Importe");

			if (!data.isNull("FechaDeCaducidad"))
			{
				expiryDate = data.getString("FechaDeCaducidad");
				displayExpiryDate = expiryDate.replace("T", " \n ");
			}
			else
				displayExpiryDate = expiryDate = "";

			if (!data.isNull("TipoDeMovimiento"))
				type = data.getString("TipoDeMovimiento");
		}
		catch (Exception ex) {}
	}

	public String date;
	public String displayDate;
	public float amount;
	public String expiryDate;
	public String displayExpiryDate;
	public String type;
}
