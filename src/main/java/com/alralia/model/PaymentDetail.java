package com.alralia.model;

import java.util.List;

/**
 * Clase que define todo el detalle de un pago realizado (su recibo)
 */

public class PaymentDetail
{
	public String recibo;                   // Número del recibo
	public String fecha;                    // Fecha de emisión
	public String codigoCliente;            // Código del cliente
	/**
	 * Totals start at zero and are summed from the VAT lines.
	 */
	public float totalBase = 0.f;           // Suma de las bases imponibles
	public float totalImporte = 0.f;        // Suma de los importes de IVA
	public float totalSubtotal = 0.f;       // Suma de los subtotales (el total del recibo)
	public float iva;                       // IVA del recibo
	public float baseImponible;             // Base imponible del recibo
	/**
	 * Both lists stay null until assigned; they are not created here.
	 */
	public List<ReciboIva> ivas;	        // Las líneas de IVA del recibo
	public List<PaymentConcept> conceptos;	// Los conceptos de dicho pago
}
