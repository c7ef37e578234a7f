package com.alralia.model;

/**
 * Clase que contiene los datos necesarios de un acceso cualquiera.
 */

public class Acceso
{
	/**
	 * Three display strings only; nothing here parses or checks them.
	 */
	public String firstText;
	public String secondText;
	public String thirdText;
}
