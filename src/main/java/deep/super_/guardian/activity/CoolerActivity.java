/*
 * On start, the stoppable apps are listed on a background task, those cooled in the last 30
 * minutes are removed, and the UI thread fills the list and enables the button. A click hands a
 * copy of the apps to CleanManager, whose callbacks come back here: each onClean records the app
 * in Prefs.cooledApps and drops it from the list, and onCleanFinish stores the cooling's time and
 * temperature before moving to the result screen. apps is changed only on the UI thread.
 */
package deep.super_.guardian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import deep.super_.guardian.R;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.antivirus.guardian.settings.CleanManager;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.model.pojo.RecordState;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.BatteryUtils;
import deep.super_.guardian.util.PackageUtils;

import java.util.ArrayList;

/**
 * Cools the CPU by stopping the running apps. It shows the temperature (org_temperature, else the
 * battery's) and the apps that may be stopped; Cool down stops them with CleanManager, records the
 * cooling and opens CoolerResultActivity with the temperature measured after it.
 */
public class CoolerActivity extends LocalizedActivity implements CleanManager.CleanCallback {

    private int temperature;
    private final ArrayList<RecordState> apps = new ArrayList<RecordState>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cooler_layout);
        // A value of 0 is taken to mean no temperature was passed, so the device reading is used
        // instead.
        temperature = getIntent().getIntExtra("org_temperature", 0);
        if (temperature == 0) {
            temperature = BatteryUtils.getDeviceTemperature(this);
        }
        findViewById(TextView.class, R.id.cooler_temperature).setText(temperature + "℃");
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        findViewById(ListView.class, R.id.cooler_app_list).setAdapter(adapter);
        // The button stays disabled until the list has loaded, so cooling cannot start on an empty
        // list.
        findViewById(R.id.cooler_button).setEnabled(false);
        findViewById(R.id.cooler_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling on click keeps a second tap from starting another run; the button is
                // never enabled again, because the activity finishes in onCleanFinish.
                v.setEnabled(false);
                // A copy is passed because onClean removes entries from apps while the background
                // loop is still iterating; 100 ms pass between apps.
                CleanManager.getInstance().doMemoryClean(CoolerActivity.this, new ArrayList<RecordState>(apps), 100);
            }
        });
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final ArrayList<RecordState> list = CleanManager.getInstance().getCanCleanList(true, true);
                // Within 30 minutes of the last cooling, the apps it stopped are not stopped again.
                if (System.currentTimeMillis() - Prefs.getLong("last_cooler_time", 0L) < 1800000) {
                    // Iterating backwards keeps a removal from shifting the next element into the
                    // index just checked.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        if (Prefs.cooledApps.contains(list.get(i).name)) {
                            list.remove(i);
                        }
                    }
                }
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apps.addAll(list);
                        showApps();
                        findViewById(R.id.cooler_button).setEnabled(true);
                    }
                });
            }
        });
    }

    private void showApps() {
        adapter.clear();
        for (RecordState app : apps) {
            adapter.add(PackageUtils.getNameByPackage(app.name, app.name));
        }
        findViewById(TextView.class, R.id.cooler_status).setText(getString(R.string.cooler_apps, apps.size()));
    }

    @Override
    public void onCleanStart() {
    }

    @Override
    public void onClean(String pkg, long bytesFreed) {
        Prefs.cooledApps.add(pkg);
        // Every entry with the stopped package is removed, and the count is then redrawn from what
        // remains.
        for (int i = apps.size() - 1; i >= 0; i--) {
            if (apps.get(i).name.equals(pkg)) {
                apps.remove(i);
            }
        }
        showApps();
    }

    /** The temperature after cooling is the battery's new reading, when it is lower. */
    @Override
    public void onCleanFinish() {
        int now = BatteryUtils.getDeviceTemperature(this);
        // With a start of 45, a reading of 41 gives 41, while a reading of 47, or 0 when unknown,
        // keeps 45.
        int cooled = now > 0 && now < temperature ? now : temperature;
        // This time is what getKeepTemperature and the 30-minute filter in onCreate measure
        // against.
        Prefs.setLong("last_cooler_time", System.currentTimeMillis());
        Prefs.setKeepTemperature(cooled);
        Intent intent = new Intent(this, CoolerResultActivity.class);
        // The temperature is sent as a long extra.
        intent.putExtra("intent_data", (long) cooled);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The main screen is reopened only when no MainActivity is alive, so the user returns
        // somewhere instead of leaving the app.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(ActivityNav.getBackDestIntent(this));
        }
        finish();
    }
}
