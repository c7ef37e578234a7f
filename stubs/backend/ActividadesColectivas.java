package backend;

/** The calls of group classes, their seats and images. */
final class ActividadesColectivas {

    static void registrar(BackendServer server, Datos datos) {
    }
}
