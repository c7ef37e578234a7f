package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static backend.BackendServer.Clave.PUBLICA;

/**
 * The calls of court bookings and services. State (section "reservas" of the data file): each
 * centre's payment methods, the bookable activities (zones, opening hours and step, prices per
 * duration and client type, articles), each person's bonus sessions per activity, the bookings
 * (Activa, Anulada, or PendientePago while a card or PayPal operation is open), and the services
 * with their bookings. Credit, the charges left to pay at the centre and the card/PayPal
 * operations are the payments calls' (Pagos), which confirm a paid booking (pagada).
 */
final class Reservas {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter DESEADA = DateTimeFormatter.ofPattern("d-M-yyyy H:mm");

    static void registrar(BackendServer server, Datos datos) {
        JsonObject seccion = datos.seccion("reservas");

        server.ruta("GET", "/api/Reservas/GetDatosReservasXPersona", PUBLICA, p -> {
            int idInstalacion = p.entero("idInstalacion");
            int idPersona = p.entero("idPersona");
            JsonArray activas = new JsonArray();
            for (JsonObject reserva : ordenadas(objetos(seccion, "reservas"))) {
                if (entero(reserva, "IDInstalacion") == idInstalacion && entero(reserva, "IDPersona") == idPersona
                        && "Activa".equals(texto(reserva, "Estado")) && fin(reserva).isAfter(LocalDateTime.now())) {
                    JsonObject actividad = buscar(seccion, "actividades", "IDActividad", entero(reserva, "IDActividad"));
                    JsonObject fila = new JsonObject();
                    fila.addProperty("IDReserva", entero(reserva, "IDReserva"));
                    fila.add("FechaHoraInicio", reserva.get("FechaHoraInicio"));
                    fila.add("FechaHoraFin", reserva.get("FechaHoraFin"));
                    fila.addProperty("Zona", texto(zona(actividad, entero(reserva, "IDZona")), "NombreZona"));
                    fila.add("Actividad", actividad.get("Nombre"));
                    fila.add("Descripcion", reserva.get("Descripcion"));
                    activas.add(fila);
                }
            }
            JsonArray aReservar = new JsonArray();
            for (JsonObject actividad : objetos(seccion, "actividades")) {
                if (entero(actividad, "IDInstalacion") == idInstalacion && !precios(actividad, p.entero("tipoDeCliente")).isEmpty()) {
                    JsonObject fila = new JsonObject();
                    fila.add("IDActividad", actividad.get("IDActividad"));
                    fila.add("Nombre", actividad.get("Nombre"));
                    aReservar.add(fila);
                }
            }
            JsonObject respuesta = new JsonObject();
            respuesta.add("listaReservasActivas", activas);
            respuesta.add("listaActividadesAReservar", aReservar);
            return Respuesta.json(respuesta);
        });

        server.ruta("GET", "/api/Reservas/GetReservasPosiblesXIDActividadYIDPersona", PUBLICA, p -> {
            JsonObject actividad = buscar(seccion, "actividades", "IDActividad", p.entero("idActividad"));
            JsonArray huecos = new JsonArray();
            if (actividad == null || entero(actividad, "IDInstalacion") != p.entero("idInstalacion")) {
                return Respuesta.json(huecos);
            }
            List<JsonObject> precios = precios(actividad, p.entero("idTipoCliente"));
            if (precios.isEmpty()) {
                return Respuesta.json(huecos);
            }
            // A slot shows the zones free for at least the shortest duration.
            int minutos = Integer.MAX_VALUE;
            for (JsonObject precio : precios) {
                minutos = Math.min(minutos, entero(precio, "duracion"));
            }
            return Respuesta.json(huecos(actividad, LocalDateTime.parse(p.texto("fechaHoraDeseada"), DESEADA), minutos,
                    objetos(seccion, "reservas"), "IDReserva"));
        });

        server.ruta("GET", "/api/Reservas/GetDetallesNuevaReservaXActividadYPersona", PUBLICA, p -> {
            int idInstalacion = p.entero("idInstalacion");
            int idPersona = p.entero("idPersona");
            JsonObject actividad = buscar(seccion, "actividades", "IDActividad", p.entero("idActividad"));
            LocalDateTime inicio = LocalDateTime.parse(p.texto("fechaHoraDeseada"), ISO);
            int idZona = p.entero("idZona");
            JsonObject respuesta = new JsonObject();
            String motivo = motivoParaNoReservar(seccion, actividad, idInstalacion, idPersona, idZona, inicio);
            List<JsonObject> precios = actividad == null ? new ArrayList<>() : precios(actividad, p.entero("idTipoCliente"));
            JsonArray listaPrecios = new JsonArray();
            for (JsonObject precio : precios) {
                // Only the durations that end by closing time with the zone still free.
                LocalDateTime fin = inicio.plusMinutes(entero(precio, "duracion"));
                if (!fin.toLocalTime().isAfter(hora(actividad, "cierre")) && fin.toLocalDate().equals(inicio.toLocalDate())
                        && libre(objetos(seccion, "reservas"), idZona, inicio, fin)) {
                    listaPrecios.add(precio);
                }
            }
            if (motivo == null && precios.isEmpty()) {
                motivo = "Su tipo de cliente no puede reservar " + texto(actividad, "Nombre");
            } else if (motivo == null && listaPrecios.size() == 0) {
                motivo = "No queda tiempo libre en " + texto(zona(actividad, idZona), "NombreZona") + " a esa hora";
            }
            respuesta.addProperty("puedeReservar", motivo == null);
            respuesta.addProperty("mensaje", motivo == null ? "" : motivo);
            if (motivo == null) {
                JsonObject saldo = saldo(seccion, idPersona);
                JsonObject formas = buscar(seccion, "formasDePago", "IDInstalacion", idInstalacion);
                respuesta.addProperty("cantidadBonos", bonos(saldo, entero(actividad, "IDActividad")));
                respuesta.addProperty("cantidadCredito", String.valueOf(Pagos.saldo(datos, idPersona, idInstalacion)));
                respuesta.add("permitirPagosPendientes", formas.get("permitirPagosPendientes"));
                respuesta.add("permitirPagarPaypal", formas.get("permitirPagarPaypal"));
                respuesta.add("permitirPagarTPV", formas.get("permitirPagarTPV"));
                respuesta.add("listaPrecios", listaPrecios);
                respuesta.add("listaArticulos", actividad.get("articulos"));
            }
            return Respuesta.json(respuesta);
        });

        server.ruta("POST", "/api/Reservas/PutIntentarReservarPista", PUBLICA, p -> {
            int idInstalacion = p.entero("idInstalacion");
            int idPersona = p.entero("idPersona");
            int tipoDePago = p.entero("tipoDePago");
            JsonObject actividad = buscar(seccion, "actividades", "IDActividad", p.entero("idActividad"));
            int idZona = p.entero("IDZona");
            LocalDateTime inicio = LocalDateTime.parse(p.texto("fechaHoraDeseada"), ISO);
            String motivo = motivoParaNoReservar(seccion, actividad, idInstalacion, idPersona, idZona, inicio);
            LocalDateTime fin = inicio.plusMinutes(p.entero("duracion"));
            if (actividad != null && zona(actividad, idZona) != null && !libre(objetos(seccion, "reservas"), idZona, inicio, fin)) {
                return Respuesta.json("ReservaOcupada");
            }
            if (motivo != null) {
                return resultado(false, motivo);
            }
            // The total must be the price of the duration for the person's client type plus the
            // chosen articles, with every mandatory article among them.
            BigDecimal total = null;
            for (JsonObject precio : precios(actividad, p.entero("idTipoCliente"))) {
                if (entero(precio, "duracion") == p.entero("duracion")) {
                    total = importe(texto(precio, "importe"));
                }
            }
            String idArticulos = p.texto("idArticulos") == null ? "" : p.texto("idArticulos");
            List<String> elegidos = idArticulos.isEmpty() ? new ArrayList<>() : List.of(idArticulos.split("\\|"));
            for (JsonObject articulo : objetos(actividad, "articulos")) {
                boolean elegido = elegidos.contains(String.valueOf(entero(articulo, "idArticulo")));
                if (elegido && total != null) {
                    total = total.add(importe(texto(articulo, "importe")));
                } else if (articulo.get("esObligatorio").getAsBoolean()) {
                    total = null;
                }
            }
            if (total == null || total.compareTo(importe(p.texto("importeTotal"))) != 0) {
                return Respuesta.json("ImporteIncorrecto");
            }
            JsonObject saldo = saldo(seccion, idPersona);
            JsonObject formas = buscar(seccion, "formasDePago", "IDInstalacion", idInstalacion);
            JsonObject reserva = new JsonObject();
            reserva.addProperty("IDReserva", siguiente(objetos(seccion, "reservas"), "IDReserva", 9001));
            reserva.addProperty("IDInstalacion", idInstalacion);
            reserva.addProperty("IDPersona", idPersona);
            reserva.add("IDActividad", actividad.get("IDActividad"));
            reserva.addProperty("IDZona", idZona);
            reserva.addProperty("FechaHoraInicio", inicio.format(ISO));
            reserva.addProperty("FechaHoraFin", fin.format(ISO));
            reserva.addProperty("Estado", "Activa");
            reserva.addProperty("TipoDePago", tipoDePago);
            reserva.addProperty("Importe", total.toPlainString());
            reserva.addProperty("IdArticulos", idArticulos);
            String mensaje;
            String descripcion = "Reserva de " + texto(actividad, "Nombre") + " "
                    + inicio.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
            switch (tipoDePago) {
                case 0:
                case 1:
                    if (!formas.get(tipoDePago == 0 ? "permitirPagarTPV" : "permitirPagarPaypal").getAsBoolean()) {
                        return resultado(false, "El centro no admite esa forma de pago");
                    }
                    // The zone is held until the payment is confirmed for this operation.
                    reserva.addProperty("Estado", "PendientePago");
                    reserva.addProperty("Descripcion", "Reserva pendiente de pago");
                    JsonObject operacion = new JsonObject();
                    operacion.add("IDReserva", reserva.get("IDReserva"));
                    operacion.addProperty("Descripcion", descripcion);
                    Respuesta respuesta = Pagos.operacion(datos.seccion("pagos"), operacion, idPersona, idInstalacion, total.doubleValue(), tipoDePago);
                    seccion.getAsJsonArray("reservas").add(reserva);
                    return respuesta;
                case 2:
                    BigDecimal credito = BigDecimal.valueOf(Pagos.saldo(datos, idPersona, idInstalacion)).setScale(2, RoundingMode.HALF_UP);
                    if (credito.compareTo(total) < 0) {
                        return resultado(false, "No tiene crédito suficiente: le quedan " + credito.toPlainString() + " €");
                    }
                    Pagos.moverCredito(datos, idPersona, idInstalacion, total.negate().doubleValue(), null, descripcion);
                    mensaje = "Pagada con crédito. Le quedan " + credito.subtract(total).toPlainString() + " €";
                    break;
                case 3:
                    int sesiones = bonos(saldo, entero(actividad, "IDActividad"));
                    if (sesiones < 1 || !elegidos.isEmpty()) {
                        return resultado(false, sesiones < 1 ? "No le quedan sesiones de bonos para esta actividad"
                                : "Los artículos no se pueden pagar con bonos");
                    }
                    saldo.getAsJsonObject("bonos").addProperty(String.valueOf(entero(actividad, "IDActividad")), sesiones - 1);
                    mensaje = "Pagada con bonos. Le quedan " + (sesiones - 1) + " sesiones";
                    break;
                case 4:
                    if (!formas.get("permitirPagosPendientes").getAsBoolean()) {
                        return resultado(false, "El centro no admite pagos en el complejo");
                    }
                    JsonObject cargo = Pagos.anotarCargo(datos, idPersona, idInstalacion, descripcion, total.doubleValue(), 21);
                    reserva.add("IDNotaDeCargo", cargo.get("IDNotaDeCargo"));
                    mensaje = "Pague " + total.toPlainString() + " € en el complejo";
                    break;
                case 5:
                    if (total.signum() != 0) {
                        return Respuesta.json("ImporteIncorrecto");
                    }
                    mensaje = "Reserva gratuita";
                    break;
                default:
                    return resultado(false, "Forma de pago no válida");
            }
            reserva.addProperty("Descripcion", mensaje);
            seccion.getAsJsonArray("reservas").add(reserva);
            return resultado(true, mensaje);
        });

        server.ruta("POST", "/api/Reservas/PostAnularReserva", PUBLICA, p -> {
            JsonObject reserva = buscar(seccion, "reservas", "IDReserva", p.entero("idReserva"));
            Respuesta rechazo = rechazoDeAnulacion(reserva, p);
            if (rechazo != null) {
                return rechazo;
            }
            reserva.addProperty("Estado", "Anulada");
            JsonObject saldo = saldo(seccion, entero(reserva, "IDPersona"));
            BigDecimal importe = importe(texto(reserva, "Importe"));
            switch (entero(reserva, "TipoDePago")) {
                case 2:
                    Pagos.moverCredito(datos, entero(reserva, "IDPersona"), entero(reserva, "IDInstalacion"), importe.doubleValue(),
                            null, "Anulación de reserva");
                    return resultado(true, "Se le han devuelto " + importe.toPlainString() + " € de crédito");
                case 3:
                    String actividad = String.valueOf(entero(reserva, "IDActividad"));
                    saldo.getAsJsonObject("bonos").addProperty(actividad, bonos(saldo, Integer.parseInt(actividad)) + 1);
                    return resultado(true, "Se le ha devuelto la sesión de bonos");
                case 4:
                    if (Pagos.quitarCargo(datos, entero(reserva, "IDNotaDeCargo"))) {
                        return resultado(true, "Ya no tiene que pagarla en el complejo");
                    }
                    return resultado(true, "La reserva ha quedado anulada");
                default:
                    return resultado(true, "La reserva ha quedado anulada");
            }
        });

        server.ruta("GET", "/api/Servicios/GetDatosServiciosXPersona", PUBLICA, p -> {
            JsonArray activos = new JsonArray();
            for (JsonObject reserva : ordenadas(objetos(seccion, "reservasServicios"))) {
                if (entero(reserva, "IDInstalacion") == p.entero("idInstalacion") && entero(reserva, "IDPersona") == p.entero("idPersona")
                        && "Activa".equals(texto(reserva, "Estado")) && fin(reserva).isAfter(LocalDateTime.now())) {
                    JsonObject servicio = buscar(seccion, "servicios", "IDServicio", entero(reserva, "IDServicio"));
                    JsonObject fila = new JsonObject();
                    fila.add("IDReservaServicios", reserva.get("IDReservaServicios"));
                    fila.add("FechaHoraInicio", reserva.get("FechaHoraInicio"));
                    fila.add("FechaHoraFin", reserva.get("FechaHoraFin"));
                    fila.addProperty("Zona", texto(zona(servicio, entero(reserva, "IDZona")), "NombreZona"));
                    fila.add("Servicio", servicio.get("Nombre"));
                    fila.add("Descripcion", reserva.get("Descripcion"));
                    fila.add("Maquina", reserva.get("Maquina"));
                    fila.add("Monitor", reserva.get("Monitor"));
                    activos.add(fila);
                }
            }
            JsonObject respuesta = new JsonObject();
            respuesta.add("listaServiciosActivos", activos);
            return Respuesta.json(respuesta);
        });

        server.ruta("GET", "/api/Servicios/GetAnularReservaServicio", PUBLICA, p -> {
            JsonObject reserva = buscar(seccion, "reservasServicios", "IDReservaServicios", p.entero("idReserva"));
            Respuesta rechazo = rechazoDeAnulacion(reserva, p);
            if (rechazo != null) {
                return rechazo;
            }
            reserva.addProperty("Estado", "Anulada");
            return resultado(true, "El servicio de " + texto(buscar(seccion, "servicios", "IDServicio", entero(reserva, "IDServicio")), "Nombre")
                    + " ha quedado anulado");
        });

        // Free times of the centre's services from the wished date and hour, each with the zones
        // not booked then; idActividad 0 takes every service of the centre.
        server.ruta("GET", "/api/Servicios/GetServiciosPosiblesParaAppXIDActividadXIDPersona", PUBLICA, p -> {
            JsonArray huecos = new JsonArray();
            for (JsonObject servicio : objetos(seccion, "servicios")) {
                if (entero(servicio, "IDInstalacion") == p.entero("idInstalacion")
                        && (p.entero("idActividad") == 0 || entero(servicio, "IDServicio") == p.entero("idActividad"))) {
                    JsonArray deEste = huecos(servicio, LocalDateTime.parse(p.texto("fechaHoraDeseada"), DESEADA),
                            entero(servicio, "paso"), objetos(seccion, "reservasServicios"), "IDReservaServicios");
                    for (JsonElement hueco : deEste) {
                        juntar(huecos, hueco.getAsJsonObject());
                    }
                }
            }
            List<JsonObject> ordenados = objetos(huecos);
            ordenados.sort((a, b) -> texto(a, "hora").compareTo(texto(b, "hora")));
            JsonArray respuesta = new JsonArray();
            ordenados.forEach(respuesta::add);
            return Respuesta.json(respuesta);
        });
    }

    /** Why the person may not book the zone at that time, or null when they may. */
    private static String motivoParaNoReservar(JsonObject seccion, JsonObject actividad, int idInstalacion, int idPersona,
                                               int idZona, LocalDateTime inicio) {
        if (actividad == null || entero(actividad, "IDInstalacion") != idInstalacion || zona(actividad, idZona) == null) {
            return "Esa zona no se puede reservar en este centro";
        }
        if (!inicio.isAfter(LocalDateTime.now())) {
            return "Esa hora ya ha pasado";
        }
        if (inicio.toLocalTime().isBefore(hora(actividad, "apertura")) || !inicio.toLocalTime().isBefore(hora(actividad, "cierre"))) {
            return "El centro está cerrado a esa hora";
        }
        int activas = 0;
        for (JsonObject reserva : objetos(seccion, "reservas")) {
            if (entero(reserva, "IDPersona") == idPersona && entero(reserva, "IDActividad") == entero(actividad, "IDActividad")
                    && !"Anulada".equals(texto(reserva, "Estado")) && fin(reserva).isAfter(LocalDateTime.now())) {
                activas++;
            }
        }
        if (activas >= entero(actividad, "maxReservasActivas")) {
            return "Ya tiene " + activas + " reservas activas de " + texto(actividad, "Nombre") + ", el máximo permitido";
        }
        return null;
    }

    /**
     * The slots of a day's opening hours, in the activity's steps, from the wished time on and not
     * past, each with the zones free for the given minutes; slots with no free zone are left out.
     */
    private static JsonArray huecos(JsonObject actividad, LocalDateTime desde, int minutos, List<JsonObject> reservas, String clave) {
        JsonArray huecos = new JsonArray();
        LocalDate dia = desde.toLocalDate();
        for (LocalDateTime hora = dia.atTime(hora(actividad, "apertura")); !hora.plusMinutes(minutos).isAfter(dia.atTime(hora(actividad, "cierre")));
             hora = hora.plusMinutes(entero(actividad, "paso"))) {
            if (hora.isBefore(desde) || !hora.isAfter(LocalDateTime.now())) {
                continue;
            }
            JsonArray zonas = new JsonArray();
            for (JsonObject zona : objetos(actividad, "zonas")) {
                if (libre(reservas, entero(zona, "IDZona"), hora, hora.plusMinutes(minutos))) {
                    zonas.add(zona);
                }
            }
            if (zonas.size() > 0) {
                JsonObject hueco = new JsonObject();
                hueco.addProperty("hora", hora.format(ISO));
                hueco.add("listaZonas", zonas);
                huecos.add(hueco);
            }
        }
        return huecos;
    }

    /** Adds a slot to the list, merging its zones into a slot at the same time. */
    private static void juntar(JsonArray huecos, JsonObject hueco) {
        for (JsonObject otro : objetos(huecos)) {
            if (texto(otro, "hora").equals(texto(hueco, "hora"))) {
                otro.getAsJsonArray("listaZonas").addAll(hueco.getAsJsonArray("listaZonas"));
                return;
            }
        }
        huecos.add(hueco);
    }

    /** Whether no booking that isn't cancelled holds the zone at some moment between the times. */
    private static boolean libre(List<JsonObject> reservas, int idZona, LocalDateTime inicio, LocalDateTime fin) {
        for (JsonObject reserva : reservas) {
            if (entero(reserva, "IDZona") == idZona && !"Anulada".equals(texto(reserva, "Estado"))
                    && LocalDateTime.parse(texto(reserva, "FechaHoraInicio"), ISO).isBefore(fin) && fin(reserva).isAfter(inicio)) {
                return false;
            }
        }
        return true;
    }

    /** A booking held for its card or PayPal payment, now paid: it becomes active. */
    static void pagada(Datos datos, int idReserva) {
        JsonObject reserva = buscar(datos.seccion("reservas"), "reservas", "IDReserva", idReserva);
        reserva.addProperty("Estado", "Activa");
        reserva.addProperty("Descripcion", "Pagada");
    }

    /** Why the person can't cancel the booking (not theirs, not active, or already started), or null. */
    private static Respuesta rechazoDeAnulacion(JsonObject reserva, Peticion p) {
        if (reserva == null || entero(reserva, "IDPersona") != p.entero("idPersona")
                || entero(reserva, "IDInstalacion") != p.entero("idInstalacion") || !"Activa".equals(texto(reserva, "Estado"))) {
            return resultado(false, "La reserva no existe o ya está anulada");
        }
        if (!LocalDateTime.parse(texto(reserva, "FechaHoraInicio"), ISO).isAfter(LocalDateTime.now())) {
            return resultado(false, "La reserva ya ha empezado");
        }
        return null;
    }

    private static Respuesta resultado(boolean hecho, String mensaje) {
        JsonObject respuesta = new JsonObject();
        respuesta.addProperty("reservaRealizada", hecho);
        respuesta.addProperty("mensaje", mensaje);
        return Respuesta.json(respuesta);
    }

    /** The prices per duration of the activity for a client type (none when it may not book it). */
    private static List<JsonObject> precios(JsonObject actividad, int tipoCliente) {
        JsonElement precios = actividad.getAsJsonObject("precios").get(String.valueOf(tipoCliente));
        return precios == null ? new ArrayList<>() : objetos(precios.getAsJsonArray());
    }

    /** The person's bonus sessions, created empty the first time. */
    private static JsonObject saldo(JsonObject seccion, int idPersona) {
        JsonObject saldo = buscar(seccion, "saldos", "IDPersona", idPersona);
        if (saldo == null) {
            saldo = new JsonObject();
            saldo.addProperty("IDPersona", idPersona);
            saldo.add("bonos", new JsonObject());
            seccion.getAsJsonArray("saldos").add(saldo);
        }
        return saldo;
    }

    private static int bonos(JsonObject saldo, int idActividad) {
        JsonElement sesiones = saldo.getAsJsonObject("bonos").get(String.valueOf(idActividad));
        return sesiones == null ? 0 : sesiones.getAsInt();
    }

    private static BigDecimal importe(String texto) {
        return new BigDecimal(texto.trim()).setScale(2, RoundingMode.HALF_UP);
    }

    private static JsonObject zona(JsonObject actividad, int idZona) {
        for (JsonObject zona : objetos(actividad, "zonas")) {
            if (entero(zona, "IDZona") == idZona) {
                return zona;
            }
        }
        return null;
    }

    private static LocalTime hora(JsonObject actividad, String clave) {
        return LocalTime.parse(texto(actividad, clave));
    }

    private static LocalDateTime fin(JsonObject reserva) {
        return LocalDateTime.parse(texto(reserva, "FechaHoraFin"), ISO);
    }

    private static List<JsonObject> ordenadas(List<JsonObject> reservas) {
        reservas.sort((a, b) -> texto(a, "FechaHoraInicio").compareTo(texto(b, "FechaHoraInicio")));
        return reservas;
    }

    private static int siguiente(List<JsonObject> lista, String clave, int primero) {
        int mayor = primero - 1;
        for (JsonObject objeto : lista) {
            mayor = Math.max(mayor, entero(objeto, clave));
        }
        return mayor + 1;
    }

    private static JsonObject buscar(JsonObject seccion, String lista, String clave, int valor) {
        for (JsonObject objeto : objetos(seccion, lista)) {
            if (entero(objeto, clave) == valor) {
                return objeto;
            }
        }
        return null;
    }

    private static List<JsonObject> objetos(JsonObject padre, String lista) {
        return objetos(padre.getAsJsonArray(lista));
    }

    private static List<JsonObject> objetos(JsonArray array) {
        List<JsonObject> objetos = new ArrayList<>();
        for (JsonElement elemento : array) {
            objetos.add(elemento.getAsJsonObject());
        }
        return objetos;
    }

    private static int entero(JsonObject objeto, String clave) {
        return objeto.get(clave).getAsInt();
    }

    private static String texto(JsonObject objeto, String clave) {
        JsonElement valor = objeto.get(clave);
        return valor == null || valor instanceof JsonNull ? null : valor.getAsString();
    }
}
