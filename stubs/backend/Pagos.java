package backend;

/** The calls of payments, credit, my account and the access log. */
final class Pagos {

    static void registrar(BackendServer server, Datos datos) {
    }
}
