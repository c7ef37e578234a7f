package com.alralia.model;

/**
 * Clase que se encargará de definir un servidor para el cual se pueda ir utilizando la aplicación
 */

public class ServerUrls
{
	/**
	 * Pairs a display name with a server code; nothing else is stored.
	 */
	public String name;
	public String code;
	public String signUpUrl;
	public String passwordReminderUrl;
}
