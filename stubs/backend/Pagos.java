package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static backend.BackendServer.Clave.NINGUNA;
import static backend.BackendServer.Clave.PUBLICA;

/**
 * The calls of payments and credit. The state is the "pagos" section: each centre's payment
 * settings (PayPal id, merchant code and key, its web host), the charge notes (pending while they
 * have no IDFactura), the invoices, the operations made for the gateway or PayPal, the centres'
 * credit packs and the credit movements. An operation is only applied (its notes paid, or its
 * credit added) when the gateway or PayPal confirms it to the centre: the gateway by sending the
 * buyer to the operation's URL_OK page, PayPal's flow by the app calling ConfirmacionPagoMovil.
 */
final class Pagos {
    private static final DateTimeFormatter FECHA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static void registrar(BackendServer server, Datos datos) {
        JsonObject pagos = datos.seccion("pagos");
        moverAlMesActual(pagos);

        server.ruta("GET", "/api/Pagos/GetPagosXIDPersona", PUBLICA, p -> {
            int idPersona = p.entero("idPersona");
            int idInstalacion = p.entero("idInstalacion");
            JsonObject centro = centro(pagos, idInstalacion);
            if (centro == null || !esDelCentro(datos, idPersona, idInstalacion)) {
                return Respuesta.texto("null");
            }
            JsonArray pendientes = new JsonArray();
            for (JsonObject nota : de(pagos, "notasDeCargo", idPersona, idInstalacion)) {
                if (nota.get("IDFactura").isJsonNull()) {
                    JsonObject pendiente = new JsonObject();
                    pendiente.add("IDNotaDeCargo", nota.get("IDNotaDeCargo"));
                    pendiente.addProperty("Importe", euros(nota.get("Importe").getAsDouble()));
                    pendiente.add("Descripcion", nota.get("Descripcion"));
                    pendiente.add("Fecha", nota.get("Fecha"));
                    pendientes.add(pendiente);
                }
            }
            JsonArray realizados = new JsonArray();
            for (JsonObject factura : de(pagos, "facturas", idPersona, idInstalacion)) {
                double total = 0;
                List<String> conceptos = new ArrayList<String>();
                for (JsonObject nota : notasDeFactura(pagos, factura.get("IDFactura").getAsInt())) {
                    total += nota.get("Importe").getAsDouble();
                    conceptos.add(nota.get("Descripcion").getAsString());
                }
                JsonObject realizado = new JsonObject();
                realizado.add("IDFactura", factura.get("IDFactura"));
                realizado.addProperty("Importe", euros(total));
                realizado.addProperty("Descripcion", String.join(", ", conceptos));
                realizado.add("Fecha", factura.get("Fecha"));
                realizados.add(realizado);
            }
            JsonObject respuesta = new JsonObject();
            respuesta.add("PagosPendientes", pendientes);
            respuesta.add("PagosRealizados", realizados);
            respuesta.add("IdentificadorPayPal", centro.get("IdentificadorPayPal"));
            return Respuesta.json(respuesta);
        });

        server.ruta("GET", "/api/Pagos/GetDetallePagoRealizadoXID", PUBLICA, p -> {
            JsonObject factura = null;
            for (JsonElement elemento : pagos.getAsJsonArray("facturas")) {
                JsonObject f = elemento.getAsJsonObject();
                if (f.get("IDFactura").getAsInt() == p.entero("idFactura")
                        && f.get("IDInstalacion").getAsInt() == p.entero("idInstalacion")) {
                    factura = f;
                }
            }
            if (factura == null) {
                return Respuesta.texto("null");
            }
            JsonArray conceptos = new JsonArray();
            // Per VAT rate: base, VAT amount; each note's Importe includes its VAT.
            Map<Integer, double[]> porTipo = new LinkedHashMap<Integer, double[]>();
            for (JsonObject nota : notasDeFactura(pagos, factura.get("IDFactura").getAsInt())) {
                int tipo = nota.get("IVA").getAsInt();
                double total = nota.get("Importe").getAsDouble();
                double base = redondear(total * 100 / (100 + tipo));
                JsonObject concepto = new JsonObject();
                concepto.add("Concepto", nota.get("Descripcion"));
                concepto.addProperty("Base", decimal(base));
                conceptos.add(concepto);
                double[] suma = porTipo.computeIfAbsent(tipo, t -> new double[2]);
                suma[0] += base;
                suma[1] += total - base;
            }
            JsonArray ivas = new JsonArray();
            double totalBase = 0;
            double totalIva = 0;
            for (Map.Entry<Integer, double[]> tipo : porTipo.entrySet()) {
                double base = redondear(tipo.getValue()[0]);
                double iva = redondear(tipo.getValue()[1]);
                JsonObject linea = new JsonObject();
                linea.addProperty("Iva", tipo.getKey() + "%");
                linea.addProperty("Base", decimal(base));
                linea.addProperty("Importe", decimal(iva));
                linea.addProperty("Subtotal", decimal(base + iva));
                ivas.add(linea);
                totalBase += base;
                totalIva += iva;
            }
            JsonObject persona = datos.buscar("personas", "IDPersona", factura.get("IDPersona").getAsInt());
            JsonObject detalle = new JsonObject();
            detalle.add("Recibo", factura.get("Recibo"));
            detalle.add("Fecha", factura.get("Fecha"));
            detalle.add("CodigoCliente", persona.get("CodigoUsuario"));
            detalle.addProperty("Iva", redondear(totalIva));
            detalle.addProperty("BaseImponible", redondear(totalBase));
            detalle.add("ListaConceptos", conceptos);
            detalle.add("ListaIva", ivas);
            return Respuesta.json(detalle);
        });

        server.ruta("PUT", "/api/tpv/PutGenerarOperacionTPV", PUBLICA, p -> {
            int idPersona = p.entero("idPersona");
            int idInstalacion = p.entero("idInstalacion");
            JsonArray notas = new JsonArray();
            double importe = 0;
            for (String id : p.texto("notasDeCargo").split("\\|")) {
                JsonObject nota = null;
                for (JsonObject n : de(pagos, "notasDeCargo", idPersona, idInstalacion)) {
                    if (id.trim().equals(n.get("IDNotaDeCargo").getAsString()) && n.get("IDFactura").isJsonNull()) {
                        nota = n;
                    }
                }
                if (nota == null || notas.contains(nota.get("IDNotaDeCargo"))) {
                    return Respuesta.texto("null");
                }
                notas.add(nota.get("IDNotaDeCargo"));
                importe += nota.get("Importe").getAsDouble();
            }
            JsonObject operacion = new JsonObject();
            operacion.add("NotasDeCargo", notas);
            return operacion(pagos, operacion, idPersona, idInstalacion, redondear(importe), p.entero("tipoDePago"));
        });

        server.ruta("GET", "/api/Creditos/GetConfiguracionCreditos", PUBLICA, p -> {
            int idPersona = p.entero("idPersona");
            int idInstalacion = p.entero("idInstalacion");
            if (!esDelCentro(datos, idPersona, idInstalacion)) {
                return Respuesta.texto("null");
            }
            String mes = String.format("%04d-%02d", p.entero("anyo"), p.entero("mes"));
            JsonArray historico = new JsonArray();
            for (JsonObject movimiento : de(pagos, "movimientosDeCredito", idPersona, idInstalacion)) {
                if (movimiento.get("Fecha").getAsString().startsWith(mes)) {
                    JsonObject visible = movimiento.deepCopy();
                    visible.remove("IDPersona");
                    visible.remove("IDInstalacion");
                    historico.add(visible);
                }
            }
            JsonObject respuesta = new JsonObject();
            respuesta.add("ListaConfiguracionCreditos", packs(pagos, idInstalacion));
            respuesta.add("HistoricoPersona", historico);
            respuesta.addProperty("SaldoPersona", saldo(datos, idPersona, idInstalacion));
            return Respuesta.json(respuesta);
        });

        server.ruta("PUT", "/api/Creditos/PutComprarCredito", PUBLICA, p -> {
            int idPersona = p.entero("idPersona");
            int idInstalacion = p.entero("idInstalacion");
            double importe = redondear(Double.parseDouble(p.texto("importe")));
            String dias = p.texto("diasDeCaducidad");
            if (!esDelCentro(datos, idPersona, idInstalacion) || importe <= 0) {
                return Respuesta.texto("null");
            }
            // With packs only a pack can be bought (its credit plus its increment is added); a
            // centre without packs sells the amount asked for.
            double credito = importe;
            JsonArray packs = packs(pagos, idInstalacion);
            if (packs.size() > 0) {
                JsonObject elegido = null;
                for (JsonElement pack : packs) {
                    JsonObject c = pack.getAsJsonObject();
                    if (c.get("Credito").getAsDouble() == importe
                            && c.get("DiasDeCaducidad").toString().equals(dias)) {
                        elegido = c;
                    }
                }
                if (elegido == null) {
                    return Respuesta.texto("null");
                }
                credito = importe + elegido.get("Incremento").getAsDouble();
            }
            JsonObject operacion = new JsonObject();
            operacion.addProperty("Credito", credito);
            operacion.add("DiasDeCaducidad", dias.equals("null") ? JsonNull.INSTANCE : new JsonPrimitive(Integer.parseInt(dias)));
            return operacion(pagos, operacion, idPersona, idInstalacion, importe, p.entero("tipoDePago"));
        });

        // The page the card gateway sends the buyer to once the payment went through.
        server.ruta("GET", "/Movil/URL_OK.aspx", NINGUNA, p -> {
            JsonObject operacion = pendiente(pagos, p.texto("order"), 0);
            if (operacion == null) {
                return new Respuesta(404, "<html><body>Operación desconocida</body></html>");
            }
            aplicar(datos, pagos, operacion);
            return Respuesta.texto("<html><body>Pago realizado</body></html>");
        });

        // PayPal's payment reported by the app once PayPal confirmed it.
        server.ruta("GET", "/Movil/ConfirmacionPagoMovil.aspx", NINGUNA, p -> {
            JsonObject operacion = pendiente(pagos, p.texto("order"), 1);
            if (operacion == null || !String.valueOf(p.entero("idInstalacion")).equals(operacion.get("IDInstalacion").getAsString())
                    || !"approved".equals(p.texto("status"))) {
                return Respuesta.texto("KO");
            }
            operacion.addProperty("IDPayPal", p.texto("id_paypal"));
            aplicar(datos, pagos, operacion);
            return Respuesta.texto("OK");
        });
    }

    /**
     * A charge note left to pay at the centre (e.g. by a booking paid at the centre); it shows in
     * the person's pending payments. Amount in euros, VAT included.
     */
    static JsonObject anotarCargo(Datos datos, int idPersona, int idInstalacion, String descripcion, double importe, int iva) {
        JsonArray notas = datos.seccion("pagos").getAsJsonArray("notasDeCargo");
        int id = 0;
        for (JsonElement nota : notas) {
            id = Math.max(id, nota.getAsJsonObject().get("IDNotaDeCargo").getAsInt());
        }
        JsonObject nota = new JsonObject();
        nota.addProperty("IDNotaDeCargo", id + 1);
        nota.addProperty("IDPersona", idPersona);
        nota.addProperty("IDInstalacion", idInstalacion);
        nota.addProperty("Fecha", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
        nota.addProperty("Descripcion", descripcion);
        nota.addProperty("Importe", redondear(importe));
        nota.addProperty("IVA", iva);
        nota.add("IDFactura", JsonNull.INSTANCE);
        notas.add(nota);
        return nota;
    }

    /** Takes back a charge note that is still unpaid; false when it was paid meanwhile. */
    static boolean quitarCargo(Datos datos, int idNotaDeCargo) {
        JsonArray notas = datos.seccion("pagos").getAsJsonArray("notasDeCargo");
        for (int i = 0; i < notas.size(); i++) {
            JsonObject nota = notas.get(i).getAsJsonObject();
            if (nota.get("IDNotaDeCargo").getAsInt() == idNotaDeCargo && nota.get("IDFactura").isJsonNull()) {
                notas.remove(i);
                return true;
            }
        }
        return false;
    }

    /** The person's credit at the centre: the sum of their movements. */
    static double saldo(Datos datos, int idPersona, int idInstalacion) {
        double saldo = 0;
        for (JsonObject movimiento : de(datos.seccion("pagos"), "movimientosDeCredito", idPersona, idInstalacion)) {
            saldo += movimiento.get("Importe").getAsDouble();
        }
        return redondear(saldo);
    }

    /** A credit movement: positive adds credit (expiring after dias, or never when null), negative spends it. */
    static void moverCredito(Datos datos, int idPersona, int idInstalacion, double importe, Integer dias, String tipo) {
        LocalDateTime ahora = LocalDateTime.now().withNano(0);
        JsonObject movimiento = new JsonObject();
        movimiento.addProperty("IDPersona", idPersona);
        movimiento.addProperty("IDInstalacion", idInstalacion);
        movimiento.addProperty("Fecha", ahora.format(FECHA_HORA));
        movimiento.addProperty("Importe", redondear(importe));
        movimiento.addProperty("FechaDeCaducidad", dias == null ? null : ahora.plusDays(dias).format(FECHA_HORA));
        movimiento.addProperty("TipoDeMovimiento", tipo);
        datos.seccion("pagos").getAsJsonArray("movimientosDeCredito").add(movimiento);
    }

    /**
     * Records a pending operation for the amount and answers what the app needs to pay it: for card
     * (tipoDePago 0) the gateway's three fields, the merchant parameters naming the centre's
     * URL_OK/URL_KO pages for this order; for PayPal (1) the amount in euros and the order.
     */
    static Respuesta operacion(JsonObject pagos, JsonObject operacion, int idPersona, int idInstalacion,
                                       double importe, int tipoDePago) {
        JsonObject centro = centro(pagos, idInstalacion);
        if (centro == null || importe <= 0 || (tipoDePago == 1 && centro.get("IdentificadorPayPal").isJsonNull())) {
            return Respuesta.texto("null");
        }
        JsonArray operaciones = pagos.getAsJsonArray("operaciones");
        String orden = String.format("%012d", operaciones.size() + 1);
        operacion.addProperty("Orden", orden);
        operacion.addProperty("IDPersona", idPersona);
        operacion.addProperty("IDInstalacion", idInstalacion);
        operacion.addProperty("Importe", importe);
        operacion.addProperty("TipoDePago", tipoDePago);
        operacion.addProperty("Estado", "pendiente");
        operaciones.add(operacion);

        JsonObject respuesta = new JsonObject();
        if (tipoDePago == 1) {
            respuesta.addProperty("DS_MERCHANT_AMOUNT", decimal(importe));
            respuesta.addProperty("DS_MERCHANT_ORDER", orden);
            respuesta.add("DS_MERCHANT_MERCHANTCODE", centro.get("IdentificadorPayPal"));
            return Respuesta.json(respuesta);
        }
        String web = centro.get("Web").getAsString();
        JsonObject parametros = new JsonObject();
        parametros.addProperty("DS_MERCHANT_AMOUNT", String.valueOf(Math.round(importe * 100)));
        parametros.addProperty("DS_MERCHANT_ORDER", orden);
        parametros.addProperty("DS_MERCHANT_MERCHANTCODE", centro.get("CodigoComercio").getAsString());
        parametros.addProperty("DS_MERCHANT_CURRENCY", "978");
        parametros.addProperty("DS_MERCHANT_TRANSACTIONTYPE", "0");
        parametros.addProperty("DS_MERCHANT_TERMINAL", centro.get("Terminal").getAsString());
        parametros.addProperty("DS_MERCHANT_URLOK", web + "/Movil/URL_OK.aspx?order=" + orden);
        parametros.addProperty("DS_MERCHANT_URLKO", web + "/Movil/URL_KO.aspx?order=" + orden);
        String codificados = Base64.getEncoder().encodeToString(parametros.toString().getBytes(StandardCharsets.UTF_8));
        respuesta.addProperty("DS_SIGNATURE", firma(centro.get("ClaveComercio").getAsString(), codificados));
        respuesta.addProperty("DS_MERCHANTPARAMETERS", codificados);
        respuesta.addProperty("DS_SIGNATUREVERSION", "HMAC_SHA256_V1");
        return Respuesta.json(respuesta);
    }

    /**
     * Applies a confirmed operation: its notes paid under a new invoice, or its credit added; a
     * booking's operation invoices a note for the booking, which becomes active.
     */
    private static void aplicar(Datos datos, JsonObject pagos, JsonObject operacion) {
        operacion.addProperty("Estado", "pagada");
        int idPersona = operacion.get("IDPersona").getAsInt();
        int idInstalacion = operacion.get("IDInstalacion").getAsInt();
        if (operacion.has("IDReserva")) {
            JsonArray nota = new JsonArray();
            nota.add(anotarCargo(datos, idPersona, idInstalacion, operacion.get("Descripcion").getAsString(),
                    operacion.get("Importe").getAsDouble(), 21).get("IDNotaDeCargo"));
            operacion.add("NotasDeCargo", nota);
            Reservas.pagada(datos, operacion.get("IDReserva").getAsInt());
        }
        if (operacion.has("Credito")) {
            JsonElement dias = operacion.get("DiasDeCaducidad");
            moverCredito(datos, idPersona, idInstalacion, operacion.get("Credito").getAsDouble(),
                    dias.isJsonNull() ? null : dias.getAsInt(), "Compra de crédito");
            return;
        }
        JsonArray facturas = pagos.getAsJsonArray("facturas");
        int id = 0;
        for (JsonElement f : facturas) {
            id = Math.max(id, f.getAsJsonObject().get("IDFactura").getAsInt());
        }
        id++;
        JsonObject factura = new JsonObject();
        factura.addProperty("IDFactura", id);
        factura.addProperty("IDPersona", idPersona);
        factura.addProperty("IDInstalacion", idInstalacion);
        factura.addProperty("Recibo", String.format("R-%d-%06d", idInstalacion, id));
        factura.addProperty("Fecha", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
        factura.add("Orden", operacion.get("Orden"));
        facturas.add(factura);
        for (JsonElement idNota : operacion.getAsJsonArray("NotasDeCargo")) {
            for (JsonObject nota : de(pagos, "notasDeCargo", idPersona, idInstalacion)) {
                if (nota.get("IDNotaDeCargo").equals(idNota) && nota.get("IDFactura").isJsonNull()) {
                    nota.addProperty("IDFactura", id);
                }
            }
        }
    }

    /** The still pending operation of the order and payment type, or null. */
    private static JsonObject pendiente(JsonObject pagos, String orden, int tipoDePago) {
        for (JsonElement elemento : pagos.getAsJsonArray("operaciones")) {
            JsonObject operacion = elemento.getAsJsonObject();
            if (operacion.get("Orden").getAsString().equals(orden) && operacion.get("TipoDePago").getAsInt() == tipoDePago
                    && operacion.get("Estado").getAsString().equals("pendiente")) {
                return operacion;
            }
        }
        return null;
    }

    private static JsonArray packs(JsonObject pagos, int idInstalacion) {
        JsonArray packs = new JsonArray();
        for (JsonElement elemento : pagos.getAsJsonArray("packsDeCredito")) {
            if (elemento.getAsJsonObject().get("IDInstalacion").getAsInt() == idInstalacion) {
                JsonObject pack = elemento.getAsJsonObject().deepCopy();
                pack.remove("IDInstalacion");
                packs.add(pack);
            }
        }
        return packs;
    }

    private static List<JsonObject> notasDeFactura(JsonObject pagos, int idFactura) {
        List<JsonObject> notas = new ArrayList<JsonObject>();
        for (JsonElement elemento : pagos.getAsJsonArray("notasDeCargo")) {
            JsonObject nota = elemento.getAsJsonObject();
            if (!nota.get("IDFactura").isJsonNull() && nota.get("IDFactura").getAsInt() == idFactura) {
                notas.add(nota);
            }
        }
        return notas;
    }

    /** The items of a list of the section that belong to the person at the centre. */
    private static List<JsonObject> de(JsonObject pagos, String lista, int idPersona, int idInstalacion) {
        List<JsonObject> suyos = new ArrayList<JsonObject>();
        for (JsonElement elemento : pagos.getAsJsonArray(lista)) {
            JsonObject objeto = elemento.getAsJsonObject();
            if (objeto.get("IDPersona").getAsInt() == idPersona && objeto.get("IDInstalacion").getAsInt() == idInstalacion) {
                suyos.add(objeto);
            }
        }
        return suyos;
    }

    private static JsonObject centro(JsonObject pagos, int idInstalacion) {
        for (JsonElement elemento : pagos.getAsJsonArray("centros")) {
            if (elemento.getAsJsonObject().get("IDInstalacion").getAsInt() == idInstalacion) {
                return elemento.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean esDelCentro(Datos datos, int idPersona, int idInstalacion) {
        JsonObject persona = datos.buscar("personas", "IDPersona", idPersona);
        return persona != null && persona.get("IDInstalacion").getAsInt() == idInstalacion;
    }

    /**
     * The seed's credit movements are dated as if "mesDeLosDatos" were the current month; they are
     * moved by whole months so the screen, which opens on today's month, finds them there.
     */
    private static void moverAlMesActual(JsonObject pagos) {
        long meses = YearMonth.parse(pagos.get("mesDeLosDatos").getAsString()).until(YearMonth.now(), ChronoUnit.MONTHS);
        for (JsonElement elemento : pagos.getAsJsonArray("movimientosDeCredito")) {
            JsonObject movimiento = elemento.getAsJsonObject();
            for (String fecha : new String[]{"Fecha", "FechaDeCaducidad"}) {
                if (!movimiento.get(fecha).isJsonNull()) {
                    movimiento.addProperty(fecha, LocalDateTime.parse(movimiento.get(fecha).getAsString()).plusMonths(meses).format(FECHA_HORA));
                }
            }
        }
    }

    /** The merchant's signature of the parameters: HMAC-SHA256 with the centre's key, in Base64. */
    private static String firma(String clave, String parametros) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clave.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(parametros.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static double redondear(double importe) {
        return Math.round(importe * 100) / 100.0;
    }

    /** A dot-decimal amount with two decimals, as the receipt's VAT lines and PayPal take it. */
    private static String decimal(double importe) {
        return String.format(Locale.ROOT, "%.2f", importe);
    }

    /** An amount as the centre shows it, e.g. "12,50€". */
    private static String euros(double importe) {
        return decimal(importe).replace('.', ',') + "€";
    }
}
