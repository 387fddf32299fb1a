/*
 * Hosts a settings screen with three choices: the app language, the page shown by default, and a
 * quick-charging toggle. onCreate builds the language and page lists in initViews and then wires
 * the click listeners, and onClick routes each row to a dialog or to the toggle. The two dialogs
 * share list fields with their adapters, which read languages and pages directly and check the
 * stored preferences again when drawing each row's mark. Choosing a new language saves it,
 * finishes this screen and starts a fresh one with the "langchanged" extra set.
 */
package deep.super_.guardian.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import deep.super_.guardian.R;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.model.event.LanguageChangeEvent;
import deep.super_.guardian.model.pojo.LanguageItem;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.util.AppConfig;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.StatisticsLogger;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends LocalizedActivity implements View.OnClickListener {

	/**
	 * Filled once by setAppLanguage. Its order is the row order of LanguageAdapter, so the
	 * position passed to the dialog's click listener indexes straight into it.
	 */
	private List<LanguageItem> languages = new ArrayList<LanguageItem>();
	private AppConfig languageManager;
	/**
	 * True when this instance was started after a language switch, read from the "langchanged"
	 * extra in initViews, and checked by finishWithResult on the way out.
	 */
	private boolean languageChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews and bindClickListeners, because both look up
		// views by id.
		setContentView(2130903062);
		initViews();
		bindClickListeners();
	}

	@Override
	public void onBackPressed() {
		// Leaves through finishWithResult so the language flag is handled the same way as for the
		// on-screen back button.
		finishWithResult();
	}

	private void bindClickListeners() {
		findViewById(R.id.rl_language).setOnClickListener(this);
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.rl_default_page).setOnClickListener(this);
		findViewById(R.id.rl_quick_charging).setOnClickListener(this);
	}

	/**
	 * show the language dialog
	 */
	private void showLanguageDialog() {
		// Shows nothing if the activity is already finishing, since a dialog cannot be shown on a
		// window that is being torn down.
		if (isFinishing()) {
			return;
		}
		final Dialog dialog = new Dialog(this, 2131492873);
		View view = View.inflate(this, 2130903078, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);
		ListView listView = (ListView) view.findViewById(R.id.lv_language);
		LanguageAdapter adapter = new LanguageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
				dialog.dismiss();
				// Compares against the saved "lion_language" preference, not the current locale.
				// The default "" matches no short name, so the first pick always counts as a
				// change.
				String language = application.getGlobalSettingPreference().getString("lion_language", "");
				String currLanguage = languages.get(i).getShortName();
				if (!language.equals(currLanguage)) {
					// The new code goes to AppConfig and is refreshed before the preference is
					// written. Then this instance is finished, LanguageChangeEvent is posted, and
					// only then is a new SettingActivity started, so its views load in the new
					// language.
					languageManager.saveLanguage(languages.get(i).getShortName());
					// refresh language
					AppConfig.get().refreshLanguage();

					application.getGlobalSettingPreference().edit().putString("lion_language", currLanguage).commit();
					SettingActivity.this.finish();
					EventBus.getDefault().post(new LanguageChangeEvent());

					// restart this screen so the new language takes effect
					Intent intent = IntentHelper.createActivityStartIntent(SettingActivity.this, SettingActivity.class);
					intent.putExtra("langchanged", true);
					// Sets the flag on the instance that is finishing. The new instance gets its
					// own value from the extra in initViews.
					SettingActivity.this.languageChanged = true;
					SettingActivity.this.startActivity(intent);
				}
			}
		});
		dialog.show();
	}

	private void notifyLanguageChanged() {
	}

	private ListView pageListView;
	private PageAdapter pageAdapter;
	/**
	 * Three fixed entries whose index field equals their list position (0, 1, 2), so the number
	 * stored under "default_show_page" also works as a list index.
	 */
	private List<PageItem> pages;

	private void initViews() {
		// AppConfig must be fetched before setAppLanguage runs, because that method reads the
		// current language from it.
		languageManager = AppConfig.get();
		setAppLanguage();
		pageAdapter = new PageAdapter();
		languageChanged = getIntent().getBooleanExtra("langchanged", false);
		findViewById(TextView.class, R.id.txt_setting).setText(2131099927);
		// Defaults to 1, the second entry, when nothing is stored. pages.get(index) below expects
		// a stored value of 0, 1 or 2.
		int index = Prefs.getInt("default_show_page", 1);
		pages = new ArrayList<SettingActivity.PageItem>();
		pages.add(new PageItem(0, ResourceUtils.getString(2131099698)));
		pages.add(new PageItem(1, ResourceUtils.getString(2131099679)));
		pages.add(new PageItem(2, ResourceUtils.getString(2131099919)));

		findViewById(TextView.class, R.id.txt_default_page).setText(pages.get(index).title);

		boolean quickChargingEnable = Prefs.getBoolean("quick_charging_enable", false);
		// The two drawable ids stand for on and off, and they must match the pair used in
		// toggleQuickCharging.
		findViewById(ImageView.class, R.id.iv_toggle_chargin).setImageResource(quickChargingEnable ? 2130837603 : 2130837602);
	}

	/**
	 * Builds the sixteen language entries in display order and shows the current language's own
	 * name in the language row. If the code matches none of the branches, that row's text stays
	 * unchanged.
	 */
	private void setAppLanguage() {

		LanguageItem english = new LanguageItem("English", "en");
		LanguageItem chinese = new LanguageItem("中文", "zh");
		LanguageItem arabic = new LanguageItem("العربية", "ar");
		LanguageItem de = new LanguageItem("Deutsch", "de");
		LanguageItem es = new LanguageItem("Español", "es");
		LanguageItem fr = new LanguageItem("Français", "fr");
		LanguageItem hi = new LanguageItem("हिन्दी", "hi");
		LanguageItem in = new LanguageItem("Indonesia", "in");
		LanguageItem it = new LanguageItem("Italiano", "it");
		LanguageItem ja = new LanguageItem("日本語", "ja");
		LanguageItem ko = new LanguageItem("한국어", "ko");
		LanguageItem pt = new LanguageItem("Português", "pt");
		LanguageItem ru = new LanguageItem("Русский", "ru");
		LanguageItem th = new LanguageItem("ไทย", "th");
		LanguageItem tr = new LanguageItem("Türkçe", "tr");
		LanguageItem vi = new LanguageItem("Tiếng Việt", "vi");

		languages.add(english);
		languages.add(chinese);
		languages.add(arabic);
		languages.add(de);
		languages.add(es);
		languages.add(fr);
		languages.add(hi);
		languages.add(in);
		languages.add(it);
		languages.add(ja);
		languages.add(ko);
		languages.add(pt);
		languages.add(ru);
		languages.add(th);
		languages.add(tr);
		languages.add(vi);

		// Each branch pairs a short code with the display name used in the list above; for
		// example, a saved "fr" shows "Français".
		if (languageManager.getLanguage().equals("en")) {
			findViewById(TextView.class, R.id.txt_language).setText("English");
		} else if (languageManager.getLanguage().equals("zh")) {
			findViewById(TextView.class, R.id.txt_language).setText("中文");
		} else if (languageManager.getLanguage().equals("ar")) {
			findViewById(TextView.class, R.id.txt_language).setText("العربية");
		} else if (languageManager.getLanguage().equals("de")) {
			findViewById(TextView.class, R.id.txt_language).setText("Deutsch");
		} else if (languageManager.getLanguage().equals("es")) {
			findViewById(TextView.class, R.id.txt_language).setText("Español");
		} else if (languageManager.getLanguage().equals("fr")) {
			findViewById(TextView.class, R.id.txt_language).setText("Français");
		} else if (languageManager.getLanguage().equals("hi")) {
			findViewById(TextView.class, R.id.txt_language).setText("हिन्दी");
		} else if (languageManager.getLanguage().equals("in")) {
			findViewById(TextView.class, R.id.txt_language).setText("Indonesia");
		} else if (languageManager.getLanguage().equals("it")) {
			findViewById(TextView.class, R.id.txt_language).setText("Italiano");
		} else if (languageManager.getLanguage().equals("ja")) {
			findViewById(TextView.class, R.id.txt_language).setText("日本語");
		} else if (languageManager.getLanguage().equals("ko")) {
			findViewById(TextView.class, R.id.txt_language).setText("한국어");
		} else if (languageManager.getLanguage().equals("pt")) {
			findViewById(TextView.class, R.id.txt_language).setText("Português");
		} else if (languageManager.getLanguage().equals("ru")) {
			findViewById(TextView.class, R.id.txt_language).setText("Русский");
		} else if (languageManager.getLanguage().equals("th")) {
			findViewById(TextView.class, R.id.txt_language).setText("ไทย");
		} else if (languageManager.getLanguage().equals("tr")) {
			findViewById(TextView.class, R.id.txt_language).setText("Türkçe");
		} else if (languageManager.getLanguage().equals("vi")) {
			findViewById(TextView.class, R.id.txt_language).setText("Tiếng Việt");
		}
	}

	private void toggleQuickCharging() {
		// Flips the stored flag: false or missing becomes true, and true becomes false.
		boolean value = Prefs.getBoolean("quick_charging_enable", false) ? false : true;
		Prefs.setBoolean("quick_charging_enable", value);
		findViewById(ImageView.class, R.id.iv_toggle_chargin).setImageResource(value ? 2130837603 : 2130837602);
		// The event is logged inside its own session start/end pair, and its name is chosen by the
		// new value.
		StatisticsLogger.onStartSession(ApplicationEx.getInstance());
		StatisticsLogger.logEvent(value ? "SmartLock开启-设置项" : "SmartLock关闭-设置项");
		StatisticsLogger.onEndSession(ApplicationEx.getInstance());
	}

	private void finishWithResult() {
		// Only a screen opened after a language switch calls notifyLanguageChanged before it
		// finishes.
		if (languageChanged) {
			notifyLanguageChanged();
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		// A click on any id other than the four bound rows reaches default and does nothing.
		switch (v.getId()) {
			case R.id.ib_back:
				finishWithResult();
				break;
			case R.id.rl_language:
				showLanguageDialog();
				break;
			case R.id.rl_default_page:
				showPageDialog();
				break;
			case R.id.rl_quick_charging:
				toggleQuickCharging();
				break;

			default:
				break;
		}
	}

	/**
	 * Reuses the single pageAdapter built in initViews but assigns pageListView again each time
	 * the dialog opens.
	 */
	private void showPageDialog() {
		if (isFinishing()) {
			return;
		}
		final Dialog dialog = new Dialog(this, 2131492873);
		View view = View.inflate(this, 2130903080, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);
		pageListView = (ListView) view.findViewById(R.id.lv_page);
		pageListView.setAdapter(pageAdapter);
		pageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
				PageItem item = pages.get(i);
				// Stores the entry's index field, which is also its position, so both the
				// adapter's mark and the lookup in initViews read it back. For example, picking
				// the third entry stores 2 and logs "key" as "2".
				Prefs.setInt("default_show_page", item.index);
				findViewById(TextView.class, R.id.txt_default_page).setText(item.title);
				dialog.dismiss();
				Map<String, String> flurryMap = new HashMap<String, String>();
				flurryMap.put("key", item.index + "");
				StatisticsLogger.logEvent("设置启动页面", flurryMap);
			}
		});
		dialog.show();
	}

	/**
	 * Pairs the number stored for a page with its localized title.
	 */
	private class PageItem {
		int index;
		String title;

		public PageItem(int index, String title) {
			this.index = index;
			this.title = title;
		}
	}

	class PageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object getItem(int position) {
			return pages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(SettingActivity.this, 2130903132, null);
			PageItem item = (PageItem) getItem(position);
			TextView pageTxt = (TextView) view.findViewById(R.id.txt_page);
			ImageView iconImg = (ImageView) view.findViewById(R.id.iv_page);
			pageTxt.setText(item.title);
			// Reads the preference for every row, so the mark follows the last saved choice each
			// time the dialog opens.
			int index = Prefs.getInt("default_show_page", 1);
			if (index == item.index) {
				iconImg.setVisibility(View.VISIBLE);
			} else {
				iconImg.setVisibility(View.GONE);
			}
			return view;
		}

	}

	class LanguageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return languages.size();
		}

		@Override
		public Object getItem(int position) {
			return languages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {

			view = View.inflate(SettingActivity.this, 2130903114, null);
			TextView txtView = (TextView) view.findViewById(2131558909);

			ImageView imgView = (ImageView) view.findViewById(R.id.img_select_language);

			txtView.setText(languages.get(i).getLanguageName());

			// Marks the row whose short code ends the current resource locale's language; for
			// example, "ja" marks 日本語. This checks the applied locale, not the saved preference.
			if (SettingActivity.this.getResources().getConfiguration().locale.getLanguage().toLowerCase().endsWith(languages.get(i).getShortName())) {
				imgView.setVisibility(View.VISIBLE);
			} else {
				imgView.setVisibility(View.GONE);
			}

			return view;
		}

	}

}
