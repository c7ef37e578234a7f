package com.b.a;

/** The person's client type: its id and its value, as the server sends them. */
public class TipoCliente {
    int id;
    String valor;

    /**
     * Both values are stored as given; valor is not checked for null.
     */
    public TipoCliente(int id, String valor) {
        this.id = id;
        this.valor = valor;
    }

    public int getId() {
        return id;
    }

    public String getValor() {
        return valor;
    }
}
