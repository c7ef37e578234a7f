package backend;

/** The calls of court bookings and services. */
final class Reservas {

    static void registrar(BackendServer server, Datos datos) {
    }
}
