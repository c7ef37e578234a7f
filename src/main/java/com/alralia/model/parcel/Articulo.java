package com.alralia.model.parcel;

/**
 * Clase que define el artículo necesario a la hora de reservar una zona cualquiera del sistema
 */

public class Articulo
{
	/**
	 * Plain holder; ratio has no range check.
	 */
	public int id;
	public boolean enabled;
	public String label;
	public float ratio;
}
