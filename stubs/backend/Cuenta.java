package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.Clave.PUBLICA;

/** The calls of my account and the access log. */
final class Cuenta {

    /** The person's keys that my account may change, as it posts them. */
    private static final List<String> EDITABLES = Arrays.asList("DNI", "Nombre", "Apellidos", "Nick", "Sexo",
            "FechaDeNacimiento", "DireccionTipoDeVia", "DireccionNombreVia", "DireccionNumero", "DireccionPiso",
            "DireccionPuerta", "DireccionBloque", "DireccionEscalera", "Direccion", "Localidad", "CP", "Provincia",
            "Movil", "Telefono", "Email", "Banco", "Contrasena");

    static void registrar(BackendServer server, Datos datos) {
        JsonObject cuenta = datos.seccion("cuenta");

        // The centre's edit permissions for the person's data (sent with sha=).
        server.ruta("GET", "/api/MiCuenta/GetConfiguracionWeb", PUBLICA, p -> {
            JsonObject permisos = buscar(cuenta.getAsJsonArray("permisos"), "IDInstalacion", p.entero("idInstalacion"));
            if (permisos == null) {
                return Respuesta.texto("null");
            }
            JsonObject respuesta = permisos.deepCopy();
            respuesta.remove("IDInstalacion");
            return Respuesta.json(respuesta);
        });

        // Saves the fields sent into the stored person (the password too), so the next login sees them.
        server.ruta("POST", "/api/MiCuenta/PostActualizarPersona", PUBLICA, p -> {
            Map<String, String> campos = p.formulario();
            JsonObject persona = campos.containsKey("idPersona")
                    ? datos.buscar("personas", "IDPersona", Integer.parseInt(campos.get("idPersona"))) : null;
            if (persona == null || persona.get("IDInstalacion").getAsInt() != p.entero("idInstalacion")
                    || !EDITABLES.containsAll(sinIdPersona(campos))) {
                return Respuesta.json("KO");
            }
            for (String campo : sinIdPersona(campos)) {
                String valor = campos.get(campo);
                if (campo.equals("Contrasena")) {
                    persona.addProperty("Password", valor);
                } else if (campo.equals("FechaDeNacimiento")) {
                    // Sent as dd-MM-yyyy, kept as the server's yyyy-MM-ddT00:00:00.
                    String[] partes = valor.split("-");
                    persona.addProperty(campo, partes[2] + "-" + partes[1] + "-" + partes[0] + "T00:00:00");
                } else {
                    persona.addProperty(campo, valor);
                }
            }
            return Respuesta.json("OK");
        });

        // The person's accesses in a month (fecha=yyyyMM); without fecha, the latest month that has any.
        server.ruta("GET", "/api/Accesos/GetAccesosXPersona", PUBLICA, p -> {
            int idPersona = p.entero("idPersona");
            JsonObject persona = datos.buscar("personas", "IDPersona", idPersona);
            if (persona == null || persona.get("IDInstalacion").getAsInt() != p.entero("idInstalacion")) {
                return Respuesta.texto("null");
            }
            List<JsonObject> suyos = new ArrayList<JsonObject>();
            String ultimoMes = null;
            for (JsonElement elemento : cuenta.getAsJsonArray("accesos")) {
                JsonObject acceso = elemento.getAsJsonObject();
                if (acceso.get("IDPersona").getAsInt() == idPersona) {
                    suyos.add(acceso);
                    String mes = mes(acceso);
                    if (ultimoMes == null || mes.compareTo(ultimoMes) > 0) {
                        ultimoMes = mes;
                    }
                }
            }
            String fecha = p.texto("fecha");
            if (fecha == null) {
                LocalDate hoy = LocalDate.now();
                fecha = ultimoMes != null ? ultimoMes : String.format("%04d%02d", hoy.getYear(), hoy.getMonthValue());
            }
            JsonArray lista = new JsonArray();
            suyos.sort((a, b) -> a.get("FechaHora").getAsString().compareTo(b.get("FechaHora").getAsString()));
            for (JsonObject acceso : suyos) {
                if (mes(acceso).equals(fecha)) {
                    String fechaHora = acceso.get("FechaHora").getAsString();
                    JsonObject fila = new JsonObject();
                    fila.addProperty("Fecha", fechaHora.substring(8, 10) + "/" + fechaHora.substring(5, 7) + "/" + fechaHora.substring(0, 4));
                    fila.addProperty("Hora", fechaHora.substring(11, 16));
                    fila.add("Mensaje", acceso.get("Mensaje"));
                    lista.add(fila);
                }
            }
            JsonObject respuesta = new JsonObject();
            respuesta.addProperty("Fecha", fecha);
            respuesta.add("Accesos", lista.size() == 0 ? JsonNull.INSTANCE : lista);
            return Respuesta.json(respuesta);
        });
    }

    private static List<String> sinIdPersona(Map<String, String> campos) {
        List<String> nombres = new ArrayList<String>(campos.keySet());
        nombres.remove("idPersona");
        return nombres;
    }

    /** The yyyyMM of an access. */
    private static String mes(JsonObject acceso) {
        String fechaHora = acceso.get("FechaHora").getAsString();
        return fechaHora.substring(0, 4) + fechaHora.substring(5, 7);
    }

    private static JsonObject buscar(JsonArray lista, String clave, int valor) {
        for (JsonElement elemento : lista) {
            JsonObject objeto = elemento.getAsJsonObject();
            if (objeto.get(clave).getAsInt() == valor) {
                return objeto;
            }
        }
        return null;
    }
}
