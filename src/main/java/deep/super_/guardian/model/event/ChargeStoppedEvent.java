package deep.super_.guardian.model.event;

/** The phone was taken off the charger (ACTION_POWER_DISCONNECTED). */
public class ChargeStoppedEvent {
}
