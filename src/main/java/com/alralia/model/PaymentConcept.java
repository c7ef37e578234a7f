package com.alralia.model;

/**
 * Clase que define un concepto de un pago a realizar.
 */

public class PaymentConcept
{
	/**
	 * A label and its value, both kept as text rather than numbers.
	 */
	public String concepto;
	public String base;
}
