package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

/** The chain's data that the stand-in server holds in memory, seeded from its data file. */
public final class Datos {
    private final JsonObject raiz;

    private Datos(JsonObject raiz) {
        this.raiz = raiz;
    }

    static Datos cargar(String fichero) throws IOException {
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(fichero)), "UTF-8")) {
            return new Datos(JsonParser.parseReader(in).getAsJsonObject());
        }
    }

    /** A list of the data file, such as "personas" or "instalaciones". */
    public JsonArray lista(String nombre) {
        return raiz.getAsJsonArray(nombre);
    }

    /** An area's part of the data file, such as "reservas". */
    public JsonObject seccion(String nombre) {
        return raiz.getAsJsonObject(nombre);
    }

    /** The element of a list whose key has the value, or null. */
    public JsonObject buscar(String lista, String clave, int valor) {
        for (JsonElement elemento : lista(lista)) {
            JsonObject objeto = elemento.getAsJsonObject();
            if (objeto.has(clave) && objeto.get(clave).getAsInt() == valor) {
                return objeto;
            }
        }
        return null;
    }

    public String texto(String nombre) {
        return raiz.get(nombre).getAsString();
    }

    /**
     * The app's secretKey: the SHA-256 of the installation id followed by the app's secret, or of
     * the default key for the calls that use hashDefault(). Some calls send it as sha.
     */
    boolean claveValida(BackendServer.Clave clave, Peticion peticion) {
        if (clave == BackendServer.Clave.NINGUNA) {
            return true;
        }
        String enviada = peticion.texto("secretKey") != null ? peticion.texto("secretKey") : peticion.texto("sha");
        String esperada = clave == BackendServer.Clave.DEFECTO
                ? sha256(texto("claveDefecto"))
                : sha256(peticion.texto("idInstalacion") + texto("claveSecreta"));
        return esperada.equals(enviada);
    }

    static String sha256(String texto) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return String.format("%064x", new BigInteger(1, digest.digest(texto.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
