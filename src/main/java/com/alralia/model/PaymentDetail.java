package com.alralia.model;

import java.util.List;

/**
 * Clase que define todo el detalle a la hora de reservar una pista
 */

public class PaymentDetail
{
	public String title;                    // Tamién conocido como nombre de una actividad
	public String subtitle;                 // Descripción de dicha actividad
	public String description;              // Pequeña información con la descripción de su contenido
	/**
	 * Amounts start at zero, so an unfilled detail reads as free with no discount or tax.
	 */
	public float price = 0.f;               // El precio de la reserva hecha
	public float discount = 0.f;            // El descuento que existe al realizar la reserva
	public float tax = 0.f;                 // El impuesto que se tendrá en cuenta
	public int capacity;                    // Las plazas requeridas
	public int minParticipants;             // Participantes mínimos
	/**
	 * Both lists stay null until assigned; they are not created here.
	 */
	public List<ReciboIva> schedules;	    // El listado de reservas teniendo en cuenta los histarios.
	public List<PaymentConcept> entries;	// Los conceptos de dicha reserva
}
