package com.alralia.model.parcel;

/**
 *
 * Clase que contiene las características de una opción de la duración del bloque seleccionado.
 * Se utilizará dicha opción en el caudro de diálogo para seleccionar una duración para la reserva que se quiere efectuar.
 */

public class DuracionOpcion
{
	public DuracionOpcion()
	{

	}
	/**
	 * id identifies the option; value holds the duration as a float.
	 */
	public int id;
	public float value;


}
