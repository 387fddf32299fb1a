package deep.super_.guardian.model.event;

/** The phone was put on the charger (ACTION_POWER_CONNECTED). */
public class ChargeStartedEvent {
}
