package backend;

/** The calls of matches. */
final class Partidos {

    static void registrar(BackendServer server, Datos datos) {
    }
}
