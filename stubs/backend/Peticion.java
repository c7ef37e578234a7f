package backend;

import java.util.Map;

/** A call to the stand-in server: its verb, its path and its query and form parameters. */
public final class Peticion {
    public final String verbo;
    public final String ruta;
    private final Map<String, String> query;
    private final Map<String, String> formulario;

    Peticion(String verbo, String ruta, Map<String, String> query, Map<String, String> formulario) {
        this.verbo = verbo;
        this.ruta = ruta;
        this.query = query;
        this.formulario = formulario;
    }

    /** A query parameter, or null when the call doesn't send it. */
    public String texto(String nombre) {
        return query.get(nombre);
    }

    /** A query parameter that must be a whole number. */
    public int entero(String nombre) {
        String valor = query.get(nombre);
        if (valor == null) {
            throw new IllegalArgumentException("Falta el parámetro " + nombre);
        }
        return Integer.parseInt(valor.trim());
    }

    /** The form parameters of a POST, by name. */
    public Map<String, String> formulario() {
        return formulario;
    }
}
