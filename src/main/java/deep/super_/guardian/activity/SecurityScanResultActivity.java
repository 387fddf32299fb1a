/*
 * Shows the results of a security scan as two collapsible, checkable lists, and drives the
 * uninstalling of the checked apps. onCreate fills normalProblems and virusProblems from the
 * intent's "scan_result" and "unHandle_problem" extras. Those same list objects back both
 * adapters, the header tri-checkboxes and the fix button label. Pressing fix takes a snapshot of
 * the selected problems and opens one uninstall screen at a time, moving on at each onResume. Each
 * UninstallEvent removes the matching problem, and when problemCount reaches zero the result
 * screen opens; both that path and a back press save the remaining problems through
 * ProblemInfoManager before finishing.
 */
package deep.super_.guardian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import deep.super_.guardian.R;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.event.UninstallEvent;
import deep.super_.guardian.model.manager.ProblemInfoManager;
import deep.super_.guardian.model.pojo.ScanActionResult;
import deep.super_.guardian.model.pojo.SecurityProblemInfo;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.antivirus.guardian.settings.FontUtils;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.view.FeatureFillView;
import deep.super_.guardian.view.TriCheckBox;
import deep.super_.guardian.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for both list headers and the fix button, and as the status listener
 * for both header tri-checkboxes.
 */
public class SecurityScanResultActivity extends LocalizedActivity implements View.OnClickListener,
        TriCheckBox.OnStatusChangedListener {
    private LinearLayout normalHeader;
    private LinearLayout virusHeader;
    private ListView normalList;
    private ListView virusList;
    private TextView fixButton;

    private ProblemListAdapter normalAdapter;
    private ProblemListAdapter virusAdapter;

    /**
     * Counts every problem read from the two intent extras, so it starts equal to the sizes of
     * both lists combined; each uninstall event that removes a problem lowers it by one.
     */
    private int problemCount;

    private List<SecurityProblemInfo> normalProblems = new ArrayList<>();
    private List<SecurityProblemInfo> virusProblems = new ArrayList<>();
    private boolean normalExpanded = true;
    private boolean virusExpanded = true;
    /**
     * Snapshot of the selection taken when a fix run starts; fixNext walks it by index.
     */
    private List<SecurityProblemInfo> pendingProblems = new ArrayList<>();
    /**
     * Position in pendingProblems of the problem whose uninstall screen was last opened; -1 means
     * no fix run is in progress, which onResume and refreshUi both check.
     */
    private int fixIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_scan_result);
        // Must run before initViews: the adapters take these list objects and the virus
        // header's initial check status depends on normalProblems.
        loadScanData();
        initViews();
        setListeners();
        refreshUi();
        // Needed so that onEventMainThread receives UninstallEvent on the main thread; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        ActivityNav.resetHotDotInfo(16);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from an uninstall screen during a fix run moves on to the next problem; on
        // the first resume after onCreate fixIndex is still -1, so nothing happens.
        if (fixIndex != -1) {
            fixNext();
        }
    }

    @Override
    protected void logActivity() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back saves the remaining problems and may go back to the main screen, since jumpAd is
        // false.
        finishScan(false);
    }

    private void initViews() {
        normalHeader = findViewById(LinearLayout.class, R.id.normal_list_header);
        virusHeader = findViewById(LinearLayout.class, R.id.virus_list_header);
        normalList = findViewById(ListView.class, R.id.normal_list);
        virusList = findViewById(ListView.class, R.id.virus_list);
        fixButton = findViewById(TextView.class, R.id.fix_button);

        ((TextView) virusHeader.findViewById(R.id.header_select_all_textView)).setText(R.string
                .language_deep_clean);
        ((TriCheckBox) virusHeader.findViewById(R.id.item_security_checkBox))
                .setCheckStatus(normalProblems.size() > 0 ? 3 : 1);

        normalAdapter = new ProblemListAdapter(normalProblems);
        virusAdapter = new ProblemListAdapter(virusProblems);
        normalList.setAdapter(normalAdapter);
        virusList.setAdapter(virusAdapter);

        findViewById(R.id.topPart).setBackgroundColor(ResourceUtils.getColor(R.color.bg_green));
        setPageTitle(R.string.language_result);
        FontUtils.setFontType((TextView)normalHeader.findViewById(R.id
                .header_select_all_textView));
        FontUtils.setFontType((TextView)virusHeader.findViewById(R.id
                .header_select_all_textView));
    }

    private void setListeners() {
        normalHeader.setOnClickListener(this);
        virusHeader.setOnClickListener(this);
        fixButton.setOnClickListener(this);
        ((TriCheckBox) normalHeader.findViewById(R.id.item_security_checkBox))
                .setListener(this);
        ((TriCheckBox) virusHeader.findViewById(R.id.item_security_checkBox)).setListener
                (this);
    }

    private void loadScanData() {
        // The order matters: selectAllIfNoNormal must see both lists fully filled.
        readScanResults();
        readUnhandledProblems();
        selectAllIfNoNormal();
    }

    private void readScanResults() {
        ArrayList<ScanActionResult> scanResults = (ArrayList<ScanActionResult>) getIntent()
                .getSerializableExtra("scan_result");

        if (scanResults != null) {
            for (ScanActionResult scanResult : scanResults) {
                // Safe results add nothing, and an unknown action is only logged, so the other
                // results are still read.
                switch (scanResult.action) {
                    // 安全
                    case ACTION_WIFI_ENCRYPT:
                    case ACTION_SSL_SAFE:
                    case ACTION_ARP_SAFE:
                    case ACTION_DNS_SAFE:
                    case ACTION_ROOT_SAFE:
                        break;
                    case ACTION_VIRUS:
                    case ACTION_SPITE_APP:
                        if (scanResult.extra != null) {
                            for (SecurityProblemInfo problem : (List<SecurityProblemInfo>) scanResult.extra) {
                                // Scan problems of subType 5 go to the virus list unchecked; every
                                // other subType goes to the normal list checked.
                                if (5 == problem.subType) {
                                    virusProblems.add(problem);
                                    problem.selected = false;
                                } else {
                                    normalProblems.add(problem);
                                    problem.selected = true;
                                }
                                problemCount++;
                            }
                        }
                        break;
                    default:
                        Logger.error(new Exception("unhandled Action Result" + scanResult.action));
                }
            }
        }
    }

    /**
     * Unhandled problems are split on subType 0 instead. Only normal ones are forced to selected;
     * virus ones keep their stored selected flag.
     */
    private void readUnhandledProblems() {
        List<SecurityProblemInfo> unhandledProblems = (List<SecurityProblemInfo>) getIntent()
                .getSerializableExtra("unHandle_problem");

        if (unhandledProblems != null) {
            for (SecurityProblemInfo problem : unhandledProblems) {
                if (problem.subType == 0) {
                    problem.selected = true;
                    normalProblems.add(problem);
                } else {
                    virusProblems.add(problem);
                }
            }
            // Counted by list size, so every unhandled problem adds one, whichever list it joined.
            problemCount += unhandledProblems.size();
        }
    }

    private void selectAllIfNoNormal() {
        // With no normal problems, every virus problem starts selected, so the fix button is
        // usable at once.
        if (normalProblems.size() == 0) {
            for (SecurityProblemInfo problem : virusProblems) {
                problem.selected = true;
            }
        }
    }

    /**
     * The problems selected for fixing, the normal problems before the virus problems.
     */
    private List<SecurityProblemInfo> getSelectedProblems() {
        List<SecurityProblemInfo> selectedProblems = new ArrayList<SecurityProblemInfo>();
        List<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();
        problems.addAll(normalProblems);
        problems.addAll(virusProblems);
        for (SecurityProblemInfo problem : problems) {
            if (problem.selected) {
                selectedProblems.add(problem);
            }
        }
        return selectedProblems;
    }

    private void startFix() {
        // getSelectedProblems builds a new list, so removals from the two source lists by
        // uninstall events do not shift the indices fixNext uses.
        pendingProblems = getSelectedProblems();
        // Stays disabled for the whole run; fixNext re-enables it at the end, and refreshUi keeps
        // it off while fixIndex is not -1.
        fixButton.setEnabled(false);
        fixNext();
    }

    private void fixNext() {
        fixIndex++;
        // With two selected problems, startFix opens index 0, the next resume opens index 1, and
        // the resume after that reaches 2, which is past the last index 1, so the run ends here.
        if (fixIndex > pendingProblems.size() - 1) {
            fixIndex = -1;
            pendingProblems.clear();
            // If every problem was uninstalled the result screen opens; otherwise the button comes
            // back only when something is still selected.
            if (problemCount == 0) {
                showResultAd();
            } else if (getSelectedProblems().size() > 0) {
                fixButton.setEnabled(true);
            }
        } else {
            SecurityProblemInfo problem = pendingProblems.get(fixIndex);
            // Only subTypes 5 and 0 open an uninstall screen.
            switch (problem.subType) {
                case 5:
                case 0:
                    PackageUtils.showUninstallActivity(problem.packageName);
                    break;
            }
        }
    }

    private void refreshUi() {
        findViewById(TextView.class, R.id.result_header).setText(String.format(ResourceUtils
                .getString(R.string.language_security_scan_result_description), problemCount));

        // An empty list hides both its header and its list.
        virusList.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);
        normalList.setVisibility(normalProblems.size() > 0 ? View.VISIBLE : View.GONE);
        virusHeader.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);
        normalHeader.setVisibility(normalProblems.size() > 0 ? View.VISIBLE : View.GONE);

        // A collapsed section hides its list even when it has problems, and its arrow rotates back
        // to 0 from -180.
        if (normalExpanded) {
            normalAdapter.notifyDataSetChanged();
            normalHeader.findViewById(R.id.item_expandImageView).setRotation(-180);
        } else {
            normalList.setVisibility(View.GONE);
            normalHeader.findViewById(R.id.item_expandImageView).setRotation(0);
        }
        if (virusExpanded) {
            virusAdapter.notifyDataSetChanged();
            virusHeader.findViewById(R.id.item_expandImageView).setRotation(-180);
        } else {
            virusList.setVisibility(View.GONE);
            virusHeader.findViewById(R.id.item_expandImageView).setRotation(0);
        }

        // With 3 selected the label becomes the solve text plus " (3)"; with none it is the plain
        // text and disabled. A fix run in progress keeps it disabled.
        int selectedSize = getSelectedProblems().size();
        fixButton.setEnabled(selectedSize > 0 && fixIndex == -1);
        fixButton.setText(ResourceUtils.getString(R.string.language_solve) + (selectedSize > 0 ?
                " (" + selectedSize + ")" : ""));
    }

    private void showResultAd() {
        Intent intent = IntentHelper.createActivityStartIntent(this, SecurityResultAdActivity
                .class);
        intent.putExtra("back_to_main", shouldBackToMain());
        // Passes on the caller's feature id, falling back to 64 when the incoming intent has none.
        intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 64));
        startActivity(intent);
        // Passing true stops finishScan from also opening the back destination, since the result
        // screen is started instead.
        finishScan(true);
    }

    /**
     * 每个条目上的复选框状态变化后，更新对应表头的复选框并刷新界面
     */
    private void onItemChecked(SecurityProblemInfo problem) {
        // Any subType other than 0 is treated as belonging to the virus header.
        boolean isVirus = problem.subType != 0;
        TriCheckBox headerCheckbox = isVirus ?
                (TriCheckBox) virusHeader.findViewById(R.id.item_security_checkBox) :
                (TriCheckBox) normalHeader.findViewById(R.id.item_security_checkBox);
        headerCheckbox.setCheckStatus(getCheckStatus(isVirus));
        refreshUi();
    }

    private int getCheckStatus(boolean forVirus) {
        List<SecurityProblemInfo> list = forVirus ? virusProblems : normalProblems;
        int count = 0;
        for (SecurityProblemInfo problem : list) {
            if (problem.selected) {
                count++;
            }
        }
        // Order of the checks: none selected gives 3, all gives 1, some gives 2; for example 2 of
        // 5 selected gives 2, and an empty list gives 3 because count == 0 is tested first.
        return count == 0 ? 3 : count == list.size() ? 1 : 2;
    }

    /**
     * @param jumpAd 是否由于跳转到广告页
     */
    private void finishScan(boolean jumpAd) {
        // Every problem still listed is saved, selected or not; uninstalled ones were already
        // removed from the lists by onEventMainThread.
        for (SecurityProblemInfo problemInfo : normalProblems) {
            ProblemInfoManager.addProblemInfo(problemInfo, true);
        }
        for (SecurityProblemInfo problemInfo : virusProblems) {
            ProblemInfoManager.addProblemInfo(problemInfo, true);
        }
        // Back navigation is started only on a back press, when MainActivity is not already active
        // and shouldBackToMain allows it.
        if (!jumpAd && !MainActivity.isActive && shouldBackToMain()) {
            startActivity(ActivityNav.getBackDestIntent(this));
        }
        finish();
    }

    public void onEventMainThread(UninstallEvent uninstallEvent) {
        boolean removed = false;
        SecurityProblemInfo problemToBeRemoved = null;
        // Searches each list for the first problem with the uninstalled package; the break right
        // after remove is required, because continuing the for-each loop over a list just changed
        // would throw ConcurrentModificationException.
        for (SecurityProblemInfo problem : normalProblems) {
            if (uninstallEvent.packageName.equals(problem.packageName)) {
                problemToBeRemoved = problem;
                normalProblems.remove(problem);
                removed = true;
                break;
            }
        }
        for (SecurityProblemInfo problem : virusProblems) {
            if (uninstallEvent.packageName.equals(problem.packageName)) {
                problemToBeRemoved = problem;
                virusProblems.remove(problem);
                removed = true;
                break;
            }
        }
        if (removed) {
            // Lowered only once even if both lists held a problem for the package.
            problemCount--;
            refreshUi();
            ProblemInfoManager.removeProblemInfo(problemToBeRemoved, false);
            // This can happen in the middle of a fix run; pendingProblems is a separate list, so
            // the run's indices are unaffected.
            if (problemCount <= 0) {
                showResultAd();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.normal_list_header:
                normalExpanded = !normalExpanded;
                refreshUi();
                break;
            case R.id.virus_list_header:
                virusExpanded = !virusExpanded;
                refreshUi();
                break;
            case R.id.fix_button:
                startFix();
                break;
        }
    }

    @Override
    public void onStatusChanged(TriCheckBox checkBox, int oldState, int newState) {
        // Any new status except 3 selects the whole section, so 2 selects all just as 1 does.
        boolean checked = 3 != newState;
        // The checkbox is matched by identity against the normal header's; any other sender is
        // treated as the virus header.
        if (normalHeader.findViewById(R.id.item_security_checkBox) == checkBox) {
            for (SecurityProblemInfo problem : normalProblems) {
                problem.selected = checked;
            }
        } else {
            for (SecurityProblemInfo problem : virusProblems) {
                problem.selected = checked;
            }
            virusAdapter.notifyDataSetChanged();
        }
        refreshUi();
    }

    private class ProblemListAdapter extends BaseAdapter {
        private List<SecurityProblemInfo> problems;

        public ProblemListAdapter(List<SecurityProblemInfo> problems) {
            this.problems = problems;
        }

        @Override
        public int getCount() {
            return problems.size();
        }

        @Override
        public Object getItem(int position) {
            return problems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable across removals.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are only rebound, so the row checkbox listeners are attached once and
            // look up their problem through the view tag when clicked.
            View itemView = convertView == null ? createItemView(position) : convertView;
            bindItemView(itemView, position);
            return itemView;
        }

        private View createItemView(int position) {
            View itemView = null;
            // The layout is picked from the subType of the problem at the position that first
            // creates the row.
            switch (((SecurityProblemInfo) getItem(position)).subType) {
                case 0:
                    itemView = LayoutInflater.from(SecurityScanResultActivity.this).inflate
                            (R.layout.item_security_scan_result_normal, null);
                    itemView.findViewById(R.id.item_security_checkBox).setOnClickListener(new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag holds the row's current position, set in bindItemView, so
                            // the click reaches the right problem even after the row has been
                            // recycled.
                            SecurityProblemInfo problem = (SecurityProblemInfo) getItem((Integer)
                                    v.getTag());
                            // A normal row copies the checkbox's toggled state into the model.
                            problem.selected = ((CheckBox) v).isChecked();
                            onItemChecked(problem);
                        }
                    });
                    FontUtils.setFontType((TextView) itemView.findViewById(R.id
                            .item_app_name_textView));
                    break;
                case 5:
                    itemView = LayoutInflater.from(SecurityScanResultActivity.this).inflate
                            (R.layout.item_security_scan_result_virus, null);
                    itemView.findViewById(R.id.item_security_checkBox).setOnClickListener(new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SecurityProblemInfo problem = (SecurityProblemInfo) getItem((Integer)
                                    v.getTag());
                            // A virus row flips the model flag instead of reading the widget, and
                            // the next bind redraws the box from that flag.
                            problem.selected = !problem.selected;
                            onItemChecked(problem);
                        }
                    });
                    FontUtils.setFontType((TextView) itemView.findViewById(R.id
                            .item_app_name_textView));
                    break;
            }
            return itemView;
        }

        private void bindItemView(View itemView, int position) {
            SecurityProblemInfo problem = (SecurityProblemInfo) getItem(position);

            switch (problem.subType) {
                case 0:
                    ((ImageView) ViewFinder.get(itemView, R.id.item_app_icon_imageView))
                            .setImageDrawable(PackageUtils.getPackageIcon(problem.packageName));
                    ((TextView) ViewFinder.get(itemView, R.id.item_app_name_textView))
                            .setText(PackageUtils.getNameByPackage(problem.packageName));
                    ((TextView) ViewFinder.get(itemView, R.id.item_virus_description_textView))
                            .setText(problem.virusName);
                    ((CheckBox) ViewFinder.get(itemView, R.id.item_security_checkBox)).setChecked
                            (problem.selected);
                    break;
                case 5:
                    ((ImageView) ViewFinder.get(itemView, R.id.item_app_icon_imageView))
                            .setImageDrawable(PackageUtils.getPackageIcon(problem.packageName));
                    ((TextView) ViewFinder.get(itemView, R.id.item_app_name_textView))
                            .setText(PackageUtils.getNameByPackage(problem.packageName));
                    ((CheckBox) ViewFinder.get(itemView, R.id.item_security_checkBox)).setChecked
                            (problem.selected);
                    break;
                default:
                    Logger.error(new Exception("UnHandle Security Problem type when updateView"));
            }
            // The tag is set even for an unhandled subType, so a click on any row still finds its
            // problem.
            ViewFinder.get(itemView, R.id.item_security_checkBox).setTag(position);
        }
    }
}
