package com.alralia.model;

/**
 * Clase que contiene los datos necesarios de un acceso cualquiera.
 */

public class Acceso
{
	/**
	 * Three display strings only; nothing here parses or checks them.
	 */
	public String fecha;
	public String hora;
	public String mensaje;
}
