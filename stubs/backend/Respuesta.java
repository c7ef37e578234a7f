package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** What the stand-in server answers: an HTTP status and a body. */
public final class Respuesta {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final int estado;
    final String cuerpo;

    Respuesta(int estado, String cuerpo) {
        this.estado = estado;
        this.cuerpo = cuerpo;
    }

    /** The value as JSON: an object, an array, a number, or a quoted string such as "OK". */
    public static Respuesta json(Object valor) {
        return new Respuesta(200, GSON.toJson(valor));
    }

    /** A body sent as it is, such as the literal null the server gives for nothing found. */
    public static Respuesta texto(String cuerpo) {
        return new Respuesta(200, cuerpo);
    }
}
