package backend;

/** The calls of push registration and notification texts. */
final class Notificaciones {

    static void registrar(BackendServer server, Datos datos) {
    }
}
