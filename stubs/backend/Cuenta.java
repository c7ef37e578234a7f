package backend;

/** The calls of my account and the access log. */
final class Cuenta {

    static void registrar(BackendServer server, Datos datos) {
    }
}
