package com.alralia.model;

import java.util.List;

/**
 * Listado de clases que habrán en un día en concreo
 */

public class DiaClases
{
	/**
	 * name labels the day; items stays null until assigned.
	 */
	public String name;
	public List<ClaseColectiva> items;
}
