package deep.super_.guardian.model.event;

/**
 * The outcome of sending the password to the recovery e-mail.
 */
public class EmailStatusEvent {
    public enum State { SUCCCESS, HANGON, UNCONNECTED, FAILED }

    public final State state;

    public EmailStatusEvent(State state) {
        this.state = state;
    }
}
