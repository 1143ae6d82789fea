/*
 * The two alert kinds that HealthMonitor.update returns and that BoundTask passes to showAlert.
 */
package unnamed;

/** What a connection alert tells: the connection was lost, or it answers again. */
public enum HealthEvent {
    LOST,
    RESTORED
}
