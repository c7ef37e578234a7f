package com.alralia.model;

import org.json.JSONObject;

/**
 * Clase que define la configuración con la que se igualará un bono de saldo que se quiera realizar
 */

public class CreditoConfig
{
	public CreditoConfig()
	{

	}

	/**
	 * Every key is optional. A missing or null key keeps the field default, except expiryDays,
	 * which becomes -1.
	 */
	public CreditoConfig (JSONObject data)
	{
		try
		{
			if (!data.isNull("IDCreditoIncremento"))
				id = data.getInt("IDCreditoIncremento");

			if (!data.isNull("Credito"))
				credit = (float)data.getDouble("Credito");

			if (!data.isNull("Incremento"))
				increment = (float)data.getDouble("Incremento");

			if (!data.isNull("DiasDeCaducidad"))
				expiryDays = data.getInt("DiasDeCaducidad");
			else
				expiryDays = -1;
		}
		catch (Exception ex) {}
	}
	public int id;
	public float credit;            // El crédito que se abonará en el monedero
	public float increment;         // El incremento que tendrá el crédito
	public int expiryDays;          // Los días que el bono tendrá como válido

	/**
	 * Amount added to the wallet, e.g. credit 20 plus increment 5 gives 25.
	 */
	public float getTotal()
	{
		return credit + increment;
	}
}
