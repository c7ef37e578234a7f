package com.alralia.model;

/**
 * Clase que contiene todos los datos de una opción del menú.
 */

public class MenuOption
{
	public String name;
	public String description;
	public boolean enabled;

	/**
	 * Plain bounds; nothing here checks that min is not above max.
	 */
	public int minCapacity;
	public int maxCapacity;

	public int imageResId;
	public String goDirect;
	public int type;
	/**
	 * Separate from enabled; nothing in this class relates the two.
	 */
	public boolean active;
}
