package com.alralia.model;

/**
 * Una clase colectiva de un día, tal como la envía el servidor.
 */

public class ClaseColectiva
{
	public int id;
	/**
	 * -1 when the class has no article; such classes are booked without credits.
	 */
	public int idArticulo = -1;
	public String nombre;
	/**
	 * Start as sent by the server, "yyyy-MM-ddTHH:mm:ss".
	 */
	public String horaInicio;
	public int color;
	/**
	 * Greater than 0 when a seat has to be chosen.
	 */
	public int plazas;
	public int zona;
	public String nombreZona;
	public int idImagen;
	/**
	 * Image version; "null" when the class has no image.
	 */
	public String fechaModificacionImagen;
	public boolean reservadaPorLaPersona;
	/**
	 * Why the class cannot be booked; null when it can.
	 */
	public String razonReserva;
	public String nombrePlaza;
	/**
	 * Capacity and bookings made are kept as sent. Nothing here checks that reservasHechas stays
	 * within capacidad.
	 */
	public int capacidad;
	public int reservasHechas;
	public String nombreAgrupacion;
	/**
	 * Kept separately from fechaModificacionImagen; nothing in this class ties the two together.
	 */
	public boolean tieneImagen;
}
