package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import static backend.BackendServer.Clave.DEFECTO;
import static backend.BackendServer.Clave.PUBLICA;

/** The start-up calls: installation data, the chain's centres, login, the main menu, and notifications. */
final class Core {

    static void registrar(BackendServer server, Datos datos) {
        server.ruta("GET", "/api/RecuperarDatosApp/GetDatosInstalacion", PUBLICA, p -> {
            JsonObject instalacion = datos.buscar("instalaciones", "IDInstalacion", p.entero("idInstalacion"));
            if (instalacion == null) {
                return Respuesta.texto("null");
            }
            JsonObject urls = new JsonObject();
            urls.add("URL_DarDeAlta", instalacion.get("URL_DarDeAlta"));
            urls.add("URL_RecordarCotnraseña", instalacion.get("URL_RecordarContrasena"));
            return Respuesta.json(urls);
        });

        server.ruta("GET", "/api/InstalacionesApp/GetInstalacionesApp", DEFECTO, p -> {
            int cadena = p.entero("codigoCadena");
            JsonArray centros = new JsonArray();
            for (JsonElement elemento : datos.lista("instalaciones")) {
                JsonObject instalacion = elemento.getAsJsonObject();
                if (instalacion.get("CodigoCadena").getAsInt() == cadena) {
                    JsonObject centro = new JsonObject();
                    for (String clave : new String[]{"NombreInstalacion", "IDInstalacion", "Activo", "Provincia"}) {
                        centro.add(clave, instalacion.get(clave));
                    }
                    centros.add(centro);
                }
            }
            return Respuesta.json(centros);
        });

        server.ruta("GET", "/api/login/GetPersonaXEmailPassword", PUBLICA, p -> {
            JsonObject persona = buscarPersona(datos, p.texto("email"), p.entero("idInstalacion"));
            JsonObject respuesta = new JsonObject();
            if (persona == null || !persona.get("Password").getAsString().equals(p.texto("password"))) {
                respuesta.addProperty("Codigo", 1);
                respuesta.addProperty("Mensaje", "El e-mail o la contraseña no son correctos");
                respuesta.addProperty("LoginPermitido", false);
                respuesta.add("Persona", JsonNull.INSTANCE);
            } else if (!persona.get("AccesoApp").getAsBoolean()) {
                respuesta.addProperty("Codigo", 2);
                respuesta.addProperty("Mensaje", "Su usuario no tiene acceso a la aplicación, consulte en su centro");
                respuesta.addProperty("LoginPermitido", false);
                respuesta.add("Persona", JsonNull.INSTANCE);
            } else {
                JsonObject publica = persona.deepCopy();
                publica.remove("Password");
                publica.remove("AccesoApp");
                respuesta.addProperty("Codigo", 0);
                respuesta.add("Mensaje", JsonNull.INSTANCE);
                respuesta.addProperty("LoginPermitido", true);
                respuesta.add("Persona", publica);
            }
            return Respuesta.json(respuesta);
        });

        server.ruta("GET", "/api/RecuperarDatosApp/GetRecuperarMenu", PUBLICA, p -> {
            JsonObject instalacion = datos.buscar("instalaciones", "IDInstalacion", p.entero("idInstalacion"));
            if (instalacion == null || !"menu".equals(p.texto("menu"))) {
                return Respuesta.texto("null");
            }
            JsonArray menu = new JsonArray();
            for (JsonElement opcion : instalacion.getAsJsonArray("menu")) {
                for (JsonElement entrada : datos.lista("opcionesMenu")) {
                    if (entrada.getAsJsonObject().get("irDirecto").getAsString().equals(opcion.getAsString())) {
                        menu.add(entrada);
                    }
                }
            }
            return Respuesta.json(menu);
        });
    }

    /** The person with the e-mail, preferring the one of the given installation. */
    private static JsonObject buscarPersona(Datos datos, String email, int idInstalacion) {
        JsonObject encontrada = null;
        for (JsonElement elemento : datos.lista("personas")) {
            JsonObject persona = elemento.getAsJsonObject();
            if (persona.get("Email").getAsString().equalsIgnoreCase(email)
                    && (encontrada == null || persona.get("IDInstalacion").getAsInt() == idInstalacion)) {
                encontrada = persona;
            }
        }
        return encontrada;
    }
}
