package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

import static backend.BackendServer.Clave.NINGUNA;
import static backend.BackendServer.Clave.PUBLICA;

/**
 * The calls of group classes, their seats and images. Classes with an article are paid from the
 * person's credit at the centre, the one the payments calls keep (Pagos.saldo).
 * Each centre's weekly timetable ("horario") gives one class a day on each of its weekdays; a
 * class's id is its timetable entry's id times 100000 plus its date's day number. The bookings
 * ("reservas", seeded from "reservasIniciales" counted in days from today) are the state the
 * calls read and change.
 */
final class ActividadesColectivas {
    private static final DateTimeFormatter FECHA_APP = DateTimeFormatter.ofPattern("yyyy-dd-MM");
    private static final DateTimeFormatter FECHA_DIA = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter FECHA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private ActividadesColectivas() {
    }

    static void registrar(BackendServer server, Datos datos) {
        JsonObject seccion = datos.seccion("actividadesColectivas");
        JsonArray reservas = new JsonArray();
        for (JsonElement elemento : seccion.getAsJsonArray("reservasIniciales")) {
            JsonObject inicial = elemento.getAsJsonObject();
            JsonObject reserva = inicial.deepCopy();
            reserva.remove("IDHorario");
            reserva.remove("DentroDeDias");
            reserva.addProperty("IDClaseColectiva", idClase(inicial.get("IDHorario").getAsInt(),
                    LocalDate.now().plusDays(inicial.get("DentroDeDias").getAsInt())));
            reservas.add(reserva);
        }
        seccion.add("reservas", reservas);

        server.ruta("GET", "/api/ActividadesColectivas/GetClasesColectivasParaReservar", PUBLICA, p -> {
            LocalDate desde = LocalDate.parse(p.texto("fechaAEmpezar"), FECHA_APP);
            JsonObject persona = datos.buscar("personas", "IDPersona", p.entero("idPersona"));
            if (persona == null) {
                return Respuesta.texto("null");
            }
            return Respuesta.json(dias(datos, p.entero("idInstalacion"), desde, p.entero("dias"), persona, p.entero("idTipoDeCliente")));
        });

        server.ruta("GET", "/api/ActividadesColectivas/GetRecuperarClasesColectivasPublica", PUBLICA, p ->
                Respuesta.json(dias(datos, p.entero("idInstalacion"), LocalDate.now(), seccion.get("diasPublicos").getAsInt(), null, 0)));

        server.ruta("GET", "/api/ActividadesColectivas/GetPlazasClaseColectiva", PUBLICA, p -> {
            JsonObject zona = buscar(seccion, "zonas", "IDZona", p.entero("idZona"));
            if (zona == null || zona.getAsJsonArray("plazas").size() == 0) {
                return Respuesta.texto("null");
            }
            JsonArray lista = new JsonArray();
            for (JsonElement elemento : zona.getAsJsonArray("plazas")) {
                JsonObject plaza = elemento.getAsJsonObject().deepCopy();
                plaza.addProperty("IDZona", zona.get("IDZona").getAsInt());
                plaza.addProperty("EstaReservada", reservaDePlaza(seccion, p.entero("idClaseColectiva"), plaza.get("IDPlaza").getAsInt()) != null);
                lista.add(plaza);
            }
            JsonObject respuesta = new JsonObject();
            respuesta.add("filas", zona.get("filas"));
            respuesta.add("columnas", zona.get("columnas"));
            respuesta.add("listaPlazas", lista);
            return Respuesta.json(respuesta);
        });

        server.ruta("GET", "/api/ActividadesColectivas/GetImporteXIDArticulo", PUBLICA, p -> {
            JsonObject actividad = buscar(seccion, "actividades", "IDActividad", p.entero("idActividadColectiva"));
            JsonElement importe = actividad == null ? null : importe(seccion, actividad, p.entero("idTipoDeCliente"));
            return importe == null ? Respuesta.texto("null") : Respuesta.json(importe);
        });

        server.ruta("GET", "/api/Creditos/GetCreditoXPersona", PUBLICA, p ->
                Respuesta.json(Pagos.saldo(datos, p.entero("idPersona"), p.entero("idInstalacion"))));

        server.ruta("PUT", "/api/ActividadesColectivas/PutIntentarReservarClaseColectiva", PUBLICA, p ->
                Respuesta.json(reservar(datos, p.entero("idPersona"), p.entero("idClaseColectiva"), p.entero("idPlaza"), false)));

        server.ruta("PUT", "/api/ActividadesColectivas/PutIntentarReservarClaseColectivaConCredito", PUBLICA, p ->
                Respuesta.json(reservar(datos, p.entero("idPersona"), p.entero("idClaseColectiva"), p.entero("idPlaza"), true)));

        server.ruta("POST", "/api/ActividadesColectivas/PostAnularClaseColectiva", PUBLICA, p -> {
            Map<String, String> formulario = p.formulario();
            int idPersona = Integer.parseInt(formulario.get("idPersona"));
            int idClase = Integer.parseInt(formulario.get("idClaseColectiva"));
            JsonArray lista = seccion.getAsJsonArray("reservas");
            JsonObject reserva = reservaDePersona(seccion, idClase, idPersona);
            if (reserva == null || inicio(seccion, idClase).isBefore(LocalDateTime.now())) {
                return Respuesta.json("KO");
            }
            lista.remove(reserva);
            if (reserva.get("Importe").getAsDouble() > 0) {
                Pagos.moverCredito(datos, idPersona, Integer.parseInt(formulario.get("idInstalacion")),
                        reserva.get("Importe").getAsDouble(), null, "Anulación de clase colectiva");
            }
            return Respuesta.json("OK");
        });

        server.ruta("GET", "/api/ActividadesColectivas/GetImagenActividadColectiva", NINGUNA, p ->
                imagen(buscar(seccion, "actividades", "IDActividad", p.entero("id"))));

        server.ruta("GET", "/api/ActividadesColectivas/GetImagenTipoDePlaza", NINGUNA, p ->
                imagen(buscar(seccion, "tiposDePlaza", "IDTipoDePlaza", p.entero("id"))));
    }

    /** The days from desde, each with its classes in the centre; for a person, with their bookings. */
    private static JsonArray dias(Datos datos, int idInstalacion, LocalDate desde, int numero, JsonObject persona, int idTipoDeCliente) {
        JsonObject seccion = datos.seccion("actividadesColectivas");
        JsonArray dias = new JsonArray();
        for (LocalDate fecha = desde; fecha.isBefore(desde.plusDays(numero)); fecha = fecha.plusDays(1)) {
            JsonArray clases = new JsonArray();
            for (JsonElement elemento : seccion.getAsJsonArray("horario")) {
                JsonObject horario = elemento.getAsJsonObject();
                if (horario.get("IDInstalacion").getAsInt() == idInstalacion && horario.getAsJsonArray("Dias").contains(new JsonPrimitive(fecha.getDayOfWeek().getValue()))) {
                    clases.add(clase(seccion, horario, fecha, persona, idTipoDeCliente));
                }
            }
            JsonObject dia = new JsonObject();
            dia.addProperty("fecha", fecha.format(FECHA_DIA));
            dia.add("clases", clases);
            dias.add(dia);
        }
        return dias;
    }

    private static JsonObject clase(JsonObject seccion, JsonObject horario, LocalDate fecha, JsonObject persona, int idTipoDeCliente) {
        JsonObject actividad = buscar(seccion, "actividades", "IDActividad", horario.get("IDActividad").getAsInt());
        JsonObject zona = buscar(seccion, "zonas", "IDZona", horario.get("IDZona").getAsInt());
        int id = idClase(horario.get("IDHorario").getAsInt(), fecha);
        JsonObject clase = new JsonObject();
        clase.addProperty("Id", id);
        clase.add("IDArticulo", actividad.get("IDArticulo"));
        clase.add("Nombre", actividad.get("Nombre"));
        clase.addProperty("HoraInicio", inicio(seccion, id).format(FECHA_HORA));
        clase.add("color", actividad.get("color"));
        clase.addProperty("plazas", zona.getAsJsonArray("plazas").size());
        clase.add("Zona", zona.get("IDZona"));
        clase.add("nombreZona", zona.get("Nombre"));
        clase.add("idImagen", actividad.get("IDActividad"));
        clase.add("FechaModificacionImagen", actividad.get("FechaModificacionImagen"));
        clase.addProperty("Capacidad", horario.get("Capacidad").getAsInt());
        clase.addProperty("ReservasHechas", reservasDeClase(seccion, id));
        clase.add("NombreAgrupacion", actividad.get("NombreAgrupacion"));
        clase.addProperty("TieneImagen", !actividad.get("Imagen").isJsonNull());
        if (persona != null) {
            JsonObject reserva = reservaDePersona(seccion, id, persona.get("IDPersona").getAsInt());
            JsonObject plaza = reserva == null ? null : buscar(zona, "plazas", "IDPlaza", reserva.get("IDPlaza").getAsInt());
            String razon = razon(seccion, horario, id, idTipoDeCliente);
            clase.addProperty("EstaReservadaPorLaPersona", reserva != null);
            clase.add("razonReserva", reserva != null || razon == null ? JsonNull.INSTANCE : new JsonPrimitive(razon));
            clase.addProperty("nombrePlaza", plaza == null ? "" : plaza.get("Nombre").getAsString());
        }
        return clase;
    }

    /** Why the class can't be booked by a client of this type, or null when it can. */
    private static String razon(JsonObject seccion, JsonObject horario, int idClase, int idTipoDeCliente) {
        if (inicio(seccion, idClase).isBefore(LocalDateTime.now())) {
            return "La clase ya ha comenzado";
        }
        if (!horario.get("ReservableApp").getAsBoolean()) {
            return "No se puede reservar la clase desde la App";
        }
        if (!horario.getAsJsonArray("TiposDeCliente").contains(new JsonPrimitive(idTipoDeCliente))) {
            return "Esta clase es solo para abonados";
        }
        if (reservasDeClase(seccion, idClase) >= horario.get("Capacidad").getAsInt()) {
            return "La clase está completa";
        }
        return null;
    }

    /** Books the class for the person, with the seat (-1: none), paying it from credit or not: "code|message". */
    private static String reservar(Datos datos, int idPersona, int idClase, int idPlaza, boolean conCredito) {
        JsonObject seccion = datos.seccion("actividadesColectivas");
        JsonObject persona = datos.buscar("personas", "IDPersona", idPersona);
        JsonObject horario = buscar(seccion, "horario", "IDHorario", idClase / 100000);
        if (persona == null || horario == null || !horario.getAsJsonArray("Dias").contains(new JsonPrimitive(fecha(idClase).getDayOfWeek().getValue()))) {
            return "0|La clase no existe";
        }
        if (reservaDePersona(seccion, idClase, idPersona) != null) {
            return "0|Ya tienes reservada esta clase";
        }
        String razon = razon(seccion, horario, idClase, persona.get("IDTipoDeCliente").getAsInt());
        if (razon != null) {
            return "0|" + razon;
        }
        JsonObject zona = buscar(seccion, "zonas", "IDZona", horario.get("IDZona").getAsInt());
        if (zona.getAsJsonArray("plazas").size() > 0) {
            if (buscar(zona, "plazas", "IDPlaza", idPlaza) == null) {
                return "0|Elige una plaza de la sala";
            }
            if (reservaDePlaza(seccion, idClase, idPlaza) != null) {
                return "0|Esa plaza ya está reservada";
            }
        } else {
            idPlaza = -1;
        }
        JsonObject actividad = buscar(seccion, "actividades", "IDActividad", horario.get("IDActividad").getAsInt());
        double importe = 0;
        if (!actividad.get("IDArticulo").isJsonNull()) {
            if (!conCredito) {
                return "0|Esta clase se paga con crédito";
            }
            importe = importe(seccion, actividad, persona.get("IDTipoDeCliente").getAsInt()).getAsDouble();
            int idInstalacion = persona.get("IDInstalacion").getAsInt();
            if (Pagos.saldo(datos, idPersona, idInstalacion) < importe) {
                return "0|No tienes crédito suficiente para reservar esta clase";
            }
            Pagos.moverCredito(datos, idPersona, idInstalacion, -importe, null, "Reserva de " + actividad.get("Nombre").getAsString());
        }
        JsonObject reserva = new JsonObject();
        reserva.addProperty("IDPersona", idPersona);
        reserva.addProperty("IDPlaza", idPlaza);
        reserva.addProperty("Importe", importe);
        reserva.addProperty("IDClaseColectiva", idClase);
        seccion.getAsJsonArray("reservas").add(reserva);
        return "1|Reserva realizada correctamente";
    }

    /** The price of the activity's article for the client type, or null when it has none. */
    private static JsonElement importe(JsonObject seccion, JsonObject actividad, int idTipoDeCliente) {
        if (actividad.get("IDArticulo").isJsonNull()) {
            return null;
        }
        JsonObject articulo = buscar(seccion, "articulos", "IDArticulo", actividad.get("IDArticulo").getAsInt());
        JsonObject precio = buscar(articulo, "Precios", "IDTipoDeCliente", idTipoDeCliente);
        return precio == null ? null : precio.get("Importe");
    }

    private static Respuesta imagen(JsonObject propietario) {
        if (propietario == null || propietario.get("Imagen").isJsonNull()) {
            return new Respuesta(404, "\"No encontrado\"");
        }
        try {
            byte[] png = Files.readAllBytes(Paths.get("stubs/backend", propietario.get("Imagen").getAsString()));
            return Respuesta.json(Base64.getEncoder().encodeToString(png));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int idClase(int idHorario, LocalDate fecha) {
        return idHorario * 100000 + (int) fecha.toEpochDay();
    }

    private static LocalDate fecha(int idClase) {
        return LocalDate.ofEpochDay(idClase % 100000);
    }

    private static LocalDateTime inicio(JsonObject seccion, int idClase) {
        return fecha(idClase).atTime(LocalTime.parse(buscar(seccion, "horario", "IDHorario", idClase / 100000).get("Hora").getAsString()));
    }

    private static int reservasDeClase(JsonObject seccion, int idClase) {
        int n = 0;
        for (JsonElement reserva : seccion.getAsJsonArray("reservas")) {
            if (reserva.getAsJsonObject().get("IDClaseColectiva").getAsInt() == idClase) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject reservaDePersona(JsonObject seccion, int idClase, int idPersona) {
        for (JsonElement elemento : seccion.getAsJsonArray("reservas")) {
            JsonObject reserva = elemento.getAsJsonObject();
            if (reserva.get("IDClaseColectiva").getAsInt() == idClase && reserva.get("IDPersona").getAsInt() == idPersona) {
                return reserva;
            }
        }
        return null;
    }

    private static JsonObject reservaDePlaza(JsonObject seccion, int idClase, int idPlaza) {
        for (JsonElement elemento : seccion.getAsJsonArray("reservas")) {
            JsonObject reserva = elemento.getAsJsonObject();
            if (reserva.get("IDClaseColectiva").getAsInt() == idClase && reserva.get("IDPlaza").getAsInt() == idPlaza) {
                return reserva;
            }
        }
        return null;
    }

    /** The element of the object's list whose key has the value, or null. */
    private static JsonObject buscar(JsonObject objeto, String lista, String clave, int valor) {
        for (JsonElement elemento : objeto.getAsJsonArray(lista)) {
            if (elemento.getAsJsonObject().get(clave).getAsInt() == valor) {
                return elemento.getAsJsonObject();
            }
        }
        return null;
    }
}
