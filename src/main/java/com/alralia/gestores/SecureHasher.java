package com.alralia.gestores;

import android.content.Context;

import com.psapp_bodyfactory.R;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SecureHasher {
	
	KeyType keyType;
	String secretKey;
	
	public enum KeyType {
		Publica,
		Personas
	}
	
	public SecureHasher(){}
	
	public SecureHasher(KeyType keyType, Context context){
		this.keyType = keyType;
		this.secretKey = context.getString(R.string.SECRET_KEY);
	}
	
	public String hashDefault(){
		//Método para generar un hash con una clave fija y conocida.
		return sha256Hex("YOUR_DEFAULT_KEY");
	}
	
	/**
	 * Number is written in decimal and then the secret appended, e.g. 42 becomes "42" + secret,
	 * then hashed.
	 */
	public String hashIdWithSecret(int idDispositivo){
		//Concatena el id con la clave secreta
		//y la devuelve en formato SHA-256.
		return(sha256Hex(Integer.toString(idDispositivo)+secretKey));
	}
	   
	public String sha256Hex(String data) {
		String resultado = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
		    md.update(data.getBytes("UTF-8"));
		    byte[] digest = md.digest();
		    BigInteger bi = new BigInteger(1, digest);
		    resultado = bi.toString(16);
		    // BigInteger drops leading zero bytes, so zeros are prefixed to keep the hex exactly
		    // 64 characters.
		    int padding = 64 - resultado.length();
		    for(int i=0;i<padding;i++){
		    	resultado = "0" + resultado;
		    }
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
			// Returns null on failure; callers adding it to a URL will send the text "null".
			resultado = null;
		}
		return resultado;
	}
	
	
	

}
