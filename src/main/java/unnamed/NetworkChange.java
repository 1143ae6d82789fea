/*
 * The outcomes a check of the underlying network can report.
 */
package unnamed;

/** How the underlying network changed since the last look. */
public enum NetworkChange {
    INITIAL,
    RESTART,
    UNCHANGED,
    WAITING
}
