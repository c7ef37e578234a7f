package com.alralia.model;

/**
 * Clase que define un grupo de actividades del calendario
 */

public class GrupoDeportivo
{
}
