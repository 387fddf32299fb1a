/*
 * An empty event: only its type tells a receiver anything.
 */
package deep.super_.guardian.model.event;

public class PasswordChangedEvent {
}
