package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * The calls of matches: a person's upcoming matches, the open matches of a day that the person
 * can join, and the person's played matches of a month. The seeded matches are dated in days from
 * the day the server starts ("Dia", "Inicio", "Fin"), and get their dates then.
 */
final class Partidos {

    static void registrar(BackendServer server, Datos datos) {
        JsonObject seccion = datos.seccion("partidos");
        for (JsonElement elemento : seccion.getAsJsonArray("partidos")) {
            fechar(elemento.getAsJsonObject(), LocalDate.now());
        }

        server.ruta("GET", "/api/partidos/GetPartidosFuturosXIDPersona", BackendServer.Clave.PUBLICA, p -> {
            int persona = p.entero("idPersona");
            LocalDateTime ahora = LocalDateTime.now();
            return Respuesta.json(buscar(datos, p.entero("idInstalacion"),
                    partido -> juega(partido, persona) && inicio(partido).isAfter(ahora)));
        });

        server.ruta("GET", "/api/partidos/GetPartidosDisponiblesParaUnaPersona", BackendServer.Clave.PUBLICA, p -> {
            int persona = p.entero("idPersona");
            LocalDate dia = leerFecha(p.texto("fecha"));
            return Respuesta.json(buscar(datos, p.entero("idInstalacion"),
                    partido -> inicio(partido).toLocalDate().equals(dia) && !juega(partido, persona)
                            && partido.getAsJsonArray("Jugadores").size() < partido.get("NumeroPersonas").getAsInt()));
        });

        server.ruta("GET", "/api/partidos/GetPartidosXIDPersonaYMes", BackendServer.Clave.PUBLICA, p -> {
            int persona = p.entero("idPersona");
            int mes = p.entero("mes");
            int anyo = p.entero("anyo");
            LocalDateTime ahora = LocalDateTime.now();
            return Respuesta.json(buscar(datos, p.entero("idInstalacion"),
                    partido -> juega(partido, persona) && inicio(partido).getMonthValue() == mes
                            && inicio(partido).getYear() == anyo && inicio(partido).isBefore(ahora)));
        });
    }

    /** Gives a seeded match its date and times, counted from the given day. */
    private static void fechar(JsonObject partido, LocalDate hoy) {
        if (partido.has("Dia")) {
            String dia = hoy.plusDays(partido.get("Dia").getAsInt()).toString();
            partido.addProperty("Fecha", dia + "T00:00:00");
            partido.addProperty("HoraInicio", dia + "T" + partido.get("Inicio").getAsString() + ":00");
            partido.addProperty("HoraFin", dia + "T" + partido.get("Fin").getAsString() + ":00");
        }
    }

    /** The day the app sends, as dd/MM/yyyy (the tab's today) or dd-MM-yyyy (the date picker). */
    private static LocalDate leerFecha(String fecha) {
        if (fecha == null) {
            throw new IllegalArgumentException("Falta el parámetro fecha");
        }
        return LocalDate.parse(fecha.trim().replace('-', '/'), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private static LocalDateTime inicio(JsonObject partido) {
        return LocalDateTime.parse(partido.get("HoraInicio").getAsString());
    }

    private static boolean juega(JsonObject partido, int persona) {
        for (JsonElement jugador : partido.getAsJsonArray("Jugadores")) {
            if (jugador.getAsInt() == persona) {
                return true;
            }
        }
        return false;
    }

    /** The installation's matches that pass the filter, by start time, as the app reads them. */
    private static JsonArray buscar(Datos datos, int idInstalacion, Predicate<JsonObject> filtro) {
        List<JsonObject> elegidos = new ArrayList<JsonObject>();
        for (JsonElement elemento : datos.seccion("partidos").getAsJsonArray("partidos")) {
            JsonObject partido = elemento.getAsJsonObject();
            if (partido.get("IDInstalacion").getAsInt() == idInstalacion && filtro.test(partido)) {
                elegidos.add(partido);
            }
        }
        elegidos.sort(Comparator.comparing(Partidos::inicio));
        JsonArray respuesta = new JsonArray();
        for (JsonObject partido : elegidos) {
            respuesta.add(respuesta(datos, partido));
        }
        return respuesta;
    }

    private static JsonObject respuesta(Datos datos, JsonObject partido) {
        JsonObject r = new JsonObject();
        for (String clave : new String[]{"IDReserva", "IDActividadLibre", "IDZona", "NumeroPersonas",
                "HorasAntelacionAnulacion", "PermitirAnular", "NivelUnico", "NombreZona", "NombreActividadLibre",
                "Fecha", "HoraInicio", "HoraFin"}) {
            r.add(clave, partido.get(clave));
        }
        JsonArray apuntados = new JsonArray();
        for (JsonElement id : partido.getAsJsonArray("Jugadores")) {
            JsonObject jugador = jugador(datos, id.getAsInt());
            // The chain's persons keep their nick and e-mail in "personas"; the other players here.
            JsonObject persona = datos.buscar("personas", "IDPersona", id.getAsInt());
            JsonObject apuntado = new JsonObject();
            apuntado.add("IDReserva", partido.get("IDReserva"));
            apuntado.add("IDPersona", id);
            apuntado.add("Nick", (persona != null ? persona : jugador).get("Nick"));
            apuntado.add("Nivel", jugador.get("Nivel"));
            apuntado.add("Email", (persona != null ? persona : jugador).get("Email"));
            apuntados.add(apuntado);
        }
        r.add("listaPersonasApuntadas", apuntados);
        return r;
    }

    private static JsonObject jugador(Datos datos, int id) {
        for (JsonElement elemento : datos.seccion("partidos").getAsJsonArray("jugadores")) {
            if (elemento.getAsJsonObject().get("IDPersona").getAsInt() == id) {
                return elemento.getAsJsonObject();
            }
        }
        throw new IllegalStateException("Jugador desconocido " + id);
    }
}
