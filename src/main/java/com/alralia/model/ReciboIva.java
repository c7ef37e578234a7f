package com.alralia.model;

/**
 * Clase que contiene la información de un horario a la hora de reservar una pista clasificada por sus recibos de IVA.
 */

public class ReciboIva
{
	/**
	 * Four text fields only; no parsing or validation happens here.
	 */
	public String title;
	public String subtitle;
	public String description;
	public String notes;
}
