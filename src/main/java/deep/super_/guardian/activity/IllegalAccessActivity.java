/*
 * Builds one text row per stored record from IllegalAccessStore, and shows the rows in a plain
 * list. Each row gives the app's display name, then on a new line the timestamp formatted with the
 * default locale's date-time format.
 */
package deep.super_.guardian.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import deep.super_.guardian.R;
import deep.super_.guardian.model.pojo.IllegalAccessInfo;
import deep.super_.guardian.model.store.IllegalAccessStore;
import deep.super_.guardian.util.PackageUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The failed unlock attempts on locked apps, newest first: the app and the time of each.
 */
public class IllegalAccessActivity extends LocalizedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illegal_access);
        setPageTitle(R.string.illegal_access_title);

        DateFormat format = DateFormat.getDateTimeInstance();
        List<String> rows = new ArrayList<String>();
        for (IllegalAccessInfo info : IllegalAccessStore.getIllegalAccessInfoList()) {
            // new Date treats timeStamp as milliseconds since the epoch.
            rows.add(PackageUtils.getNameByPackage(info.packageName) + "\n" + format.format(new Date(info.timeStamp)));
        }
        ListView list = (ListView) findViewById(R.id.illegal_access_list);
        // The list shows this view instead of rows whenever rows is empty.
        list.setEmptyView(findViewById(R.id.illegal_access_empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
