package com.alralia.model.reservas;

/**
 * Artículo (suplemento) que se puede añadir a una reserva: nombre, precio y si es obligatorio.
 */

public class Articulo
{
	public String nombre;
	public float precio;
	public boolean obligatorio;
}
