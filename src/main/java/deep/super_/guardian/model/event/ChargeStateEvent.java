package deep.super_.guardian.model.event;

/** The charger was connected or disconnected; posted after ChargeStartedEvent or ChargeStoppedEvent. */
public class ChargeStateEvent {
}
