package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the sports centre chain's backend server, which can't be had here. It answers the
 * app's calls (https://localhost:8443/api/Controller/Action?query) over TLS with a self-signed key
 * for localhost (localhost.p12 beside this file), holding the chain's data in memory, seeded from
 * datos.json beside this file, and computing every answer from that state and the request.
 * It runs alone (main) or in-process from the tests (start/stop).
 */
public final class BackendServer {
    public static final int PORT = 8443;
    public static final String KEYSTORE = "stubs/backend/localhost.p12";
    public static final String KEYSTORE_PASSWORD = "servidor";
    public static final String DATA = "stubs/backend/datos.json";

    private final HttpsServer server;
    private final Datos datos;
    private final Map<String, Ruta> rutas = new HashMap<String, Ruta>();

    /** One endpoint: the key it checks and what it answers. */
    public interface Ruta {
        Respuesta responder(Peticion peticion);
    }

    /** Which secretKey an endpoint takes. */
    public enum Clave { PUBLICA, DEFECTO, NINGUNA }

    private BackendServer(int port, Datos datos) throws Exception {
        this.datos = datos;
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::atender);
        Core.registrar(this, datos);
        Reservas.registrar(this, datos);
        ActividadesColectivas.registrar(this, datos);
        Pagos.registrar(this, datos);
        Partidos.registrar(this, datos);
        Cuenta.registrar(this, datos);
        Notificaciones.registrar(this, datos);
    }

    /** Starts a server on port with the seed data read afresh from the data file. */
    public static BackendServer start(int port) throws Exception {
        BackendServer backend = new BackendServer(port, Datos.cargar(DATA));
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public Datos datos() {
        return datos;
    }

    /** Registers an endpoint under its verb and path, e.g. ("GET", "/api/login/GetPersona..."). */
    public void ruta(String verbo, String ruta, Clave clave, Ruta respuesta) {
        rutas.put(verbo + " " + ruta.toLowerCase(), peticion -> {
            if (!datos.claveValida(clave, peticion)) {
                return new Respuesta(401, "\"SecretKey incorrecta\"");
            }
            return respuesta.responder(peticion);
        });
    }

    private void atender(HttpExchange exchange) throws IOException {
        Respuesta respuesta;
        try {
            String path = exchange.getRequestURI().getPath();
            Peticion peticion = new Peticion(exchange.getRequestMethod(), path,
                    parametros(exchange.getRequestURI().getRawQuery()), parametros(leer(exchange.getRequestBody())));
            Ruta ruta = rutas.get(exchange.getRequestMethod() + " " + path.toLowerCase());
            if (ruta != null) {
                synchronized (datos) {
                    respuesta = ruta.responder(peticion);
                }
            } else if (rutas.keySet().stream().anyMatch(k -> k.endsWith(" " + path.toLowerCase()))) {
                respuesta = new Respuesta(405, "\"Método no permitido\"");
            } else {
                respuesta = new Respuesta(404, "\"No encontrado\"");
            }
        } catch (RuntimeException e) {
            respuesta = new Respuesta(400, "\"" + e.getMessage() + "\"");
        }
        byte[] body = respuesta.cuerpo.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(respuesta.estado, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String leer(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parametros(String texto) throws IOException {
        Map<String, String> parametros = new HashMap<String, String>();
        if (texto == null || texto.isEmpty()) {
            return parametros;
        }
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            String nombre = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            parametros.put(URLDecoder.decode(nombre, "UTF-8"), URLDecoder.decode(valor, "UTF-8"));
        }
        return parametros;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        start(PORT);
        System.out.println("Servidor de pruebas en https://localhost:" + PORT + "/api/");
    }
}
