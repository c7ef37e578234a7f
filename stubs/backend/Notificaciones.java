package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static backend.BackendServer.Clave.DEFECTO;
import static backend.BackendServer.Clave.PUBLICA;

/** The calls of push registration and notification texts. */
final class Notificaciones {

    static void registrar(BackendServer server, Datos datos) {
        JsonObject seccion = datos.seccion("notificaciones");

        // A device (its push registration id) belongs to the last person registered on it.
        server.ruta("PUT", "/api/Notificaciones/PutPersonaAppnotificacion", PUBLICA, p -> {
            int idPersona = p.entero("idPersona");
            if (datos.buscar("personas", "IDPersona", idPersona) == null) {
                return Respuesta.texto("null");
            }
            JsonArray dispositivos = seccion.getAsJsonArray("dispositivos");
            JsonObject dispositivo = null;
            for (JsonElement elemento : dispositivos) {
                if (elemento.getAsJsonObject().get("Codigo").getAsString().equals(p.texto("codigo"))) {
                    dispositivo = elemento.getAsJsonObject();
                }
            }
            if (dispositivo == null) {
                dispositivo = new JsonObject();
                dispositivo.addProperty("IDDispositivo", seccion.get("siguienteIDDispositivo").getAsInt());
                seccion.addProperty("siguienteIDDispositivo", seccion.get("siguienteIDDispositivo").getAsInt() + 1);
                dispositivo.addProperty("Codigo", p.texto("codigo"));
                dispositivos.add(dispositivo);
            }
            dispositivo.addProperty("IDPersona", idPersona);
            dispositivo.addProperty("IDInstalacion", p.entero("idInstalacion"));
            dispositivo.addProperty("TipoDispositivo", p.texto("tipoDispositivo"));
            dispositivo.addProperty("VersionApp", p.entero("versionApp"));
            dispositivo.addProperty("NombreDispositivo", p.texto("nombreDispositivo"));
            return Respuesta.json(dispositivo.get("IDDispositivo").getAsInt());
        });

        // The text of a notification sent, as it is; the literal null for an unknown one.
        server.ruta("GET", "/api/Notificaciones/GetTextoNotificacionAppXID", DEFECTO, p -> {
            for (JsonElement elemento : seccion.getAsJsonArray("textos")) {
                JsonObject texto = elemento.getAsJsonObject();
                if (texto.get("IDTexto").getAsString().equals(p.texto("idTexto"))) {
                    return Respuesta.texto(texto.get("Texto").getAsString());
                }
            }
            return Respuesta.texto("null");
        });
    }
}
