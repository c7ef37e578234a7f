package backend;

/** The calls of payments and credit. */
final class Pagos {

    static void registrar(BackendServer server, Datos datos) {
    }
}
