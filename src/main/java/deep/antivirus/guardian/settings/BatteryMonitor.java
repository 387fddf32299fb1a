/*
 * Keeps the latest battery level from the event bus in a lazily created singleton, so any caller
 * can read it through the static availBatteryPercent accessor. The constructor reads the device's
 * battery capacity once and subscribes to the bus. Each BatteryChangedEvent then updates the
 * stored percentage and the derived remaining capacity on a background thread.
 */
package deep.antivirus.guardian.settings;

import com.shared.sync.SyncLock;

import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.event.BatteryChangedEvent;
import deep.super_.guardian.util.BatteryUtils;
import de.greenrobot.event.EventBus;

public class BatteryMonitor {
	private static BatteryMonitor instance;
	private static double batteryCapacity;
	private double availableCapacity;
	private volatile int batteryPercent;

	private BatteryMonitor() {
		Logger.d("battery", "before init -----");
		batteryCapacity = BatteryUtils.getBatteryCapacity(ApplicationEx.getInstance().getApplicationContext());
		EventBus.getDefault().register(this);
		Logger.d("battery", "init -----");
	}

	/**
	 * Creation happens under a lock on SyncLock's class, so two threads cannot each build an
	 * instance and register it on the bus twice.
	 */
	public static BatteryMonitor getInstance() {
		synchronized (SyncLock.class) {
			if (instance == null) {
				instance = new BatteryMonitor();
			}
		}
		return instance;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}

	@SuppressWarnings("unused")
	public void onEventBackgroundThread(BatteryChangedEvent event) {
		this.batteryPercent = event.batteryPercent();
		// Remaining capacity is the capacity scaled by the percentage, so 50 percent of 3000 gives
		// 1500.
		availableCapacity = this.batteryPercent * batteryCapacity / 100.0;
		Logger.d("battery", "avail: " + batteryPercent);
	}

	public static int availBatteryPercent() {
		return getInstance().batteryPercent;
	}
}
