package com.alralia.model;

import java.util.List;

/**
 * Listado de clases que habrán en un día en concreo
 */

public class DiaClases
{
	/**
	 * fecha labels the day (dd-MM-yyyy); clases stays null until assigned.
	 */
	public String fecha;
	public List<ClaseColectiva> clases;
}
