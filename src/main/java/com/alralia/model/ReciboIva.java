package com.alralia.model;

/**
 * Clase que contiene una línea de IVA de un recibo.
 */

public class ReciboIva
{
	/**
	 * Four text fields only; no parsing or validation happens here.
	 */
	public String iva;
	public String base;
	public String subtotal;
	public String importe;
}
