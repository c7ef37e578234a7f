package com.alralia.model;

import org.json.JSONObject;

/**
 * Clase que define un centro al cual se puede pedir acceso para utilizar la aplicación
 */

public class Centro
{
	public String name;
	public int id;
	public boolean active;
	public String province;

	/**
	 * Keys are read in order, and a missing or mistyped key silently ends parsing, leaving later
	 * fields at their defaults.
	 */
	public void fromJson (JSONObject data)
	{
		try
		{
			name = data.getString("NombreInstalacion");
			id = data.getInt("IDInstalacion");
			active = data.getBoolean("Activo");
			province = data.getString("Provincia");
		}
		catch (Exception ex) {}
	}
}
