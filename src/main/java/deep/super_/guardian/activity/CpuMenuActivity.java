/*
 * Lets the user pick how the CPU list is sorted, storing 0 for CPU, 1 for name or 2 for memory
 * under the cpu_sort_type preference, then closes. The back arrow closes without storing anything.
 */
package deep.super_.guardian.activity;

import android.os.Bundle;
import android.view.View;

import deep.super_.guardian.R;
import deep.antivirus.guardian.settings.Prefs;

public class CpuMenuActivity extends LocalizedActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpu_menu_layout);

        bindClickListeners();
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tv_sort_by_cpu).setOnClickListener(this);       //按CPU高低排列
        findViewById(R.id.tv_sort_by_name).setOnClickListener(this);      //按名称排列
        findViewById(R.id.tv_sort_by_memory).setOnClickListener(this);    //按内存大小排列
    }

    /**
     * Any click routed here finishes the screen, after storing a sort value when the id is one of
     * the three sort options.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_sort_by_cpu:
                Prefs.setInt("cpu_sort_type", 0);
                break;
            case R.id.tv_sort_by_name:
                Prefs.setInt("cpu_sort_type", 1);
                break;
            case R.id.tv_sort_by_memory:
                Prefs.setInt("cpu_sort_type", 2);
                break;
        }
        finish();
    }
}
