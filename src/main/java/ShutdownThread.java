/**
 * Thread subclass adding no members, so it keeps Thread's default behaviour.
 */
class ShutdownThread extends Thread {
}
