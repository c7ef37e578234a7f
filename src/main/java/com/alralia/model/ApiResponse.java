/*
 * Turns the JSON text of an API reply into a status code, a message and a login flag, plus a
 * person parsed by PagoParser when the reply succeeds.
 */
package com.alralia.model;

import com.common.net.PagoParser;

import org.json.JSONObject;

/**
 * Clase que contiene la respuesta del API
 */

public class ApiResponse
{
	public ApiResponse()
	{
	}

	public ApiResponse (String data)
	{
		try
		{
			JSONObject response = new JSONObject(data);

			code = response.getInt("Codigo");
			if (!response.isNull("Mensaje"))
				message = response.getString("Mensaje");
			else
				message = "";
			loginAllowed = response.getBoolean("LoginPermitido");

			// The person is parsed only when "Persona" is present and the code is 0.
			if (!response.isNull("Persona") && code == 0)
			{
				PagoParser parser = new PagoParser();
				person = parser.parse(response.getJSONObject("Persona"));
			}
		}
		catch (Exception ex)
		{
			// Any failure, such as a missing "Codigo" or "LoginPermitido" key, leaves code -1 and
			// login refused.
			code = -1;
			message = "Ha ocurrido un error inesperado al intentar entrar, por favor, contacte con tu centro";
			loginAllowed = false;
		}
	}	

	public int code;
	public String message;
	public boolean loginAllowed;
	public com.b.a.UserProfile person;
}
