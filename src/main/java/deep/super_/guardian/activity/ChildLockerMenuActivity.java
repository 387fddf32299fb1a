/*
 * Shows the child-lock settings menu: a back button, a dialog for choosing between a four-digit
 * and a pattern lock, a link to the illegal-access list, and a forgotten-password form that stores
 * a recovery email. The lock choices live in the items list, filled in onCreate. LockTypeAdapter
 * reads that list by position to draw the dialog rows, and the row click handler reads it to set
 * the shared ChildLockerHelper.inputMode. onClick dispatches every bound view. The email form
 * appears in this same screen by hiding the main menu layout, and its confirm button validates and
 * saves the address.
 */
package deep.super_.guardian.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import deep.super_.guardian.R;
import deep.super_.guardian.app.ApplicationEx;
import deep.antivirus.guardian.settings.FontUtils;
import deep.super_.guardian.util.StringUtils;
import deep.super_.guardian.util.ToastUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.childlock.ChildLockerHelper;

import java.util.ArrayList;
import java.util.List;

import thirdparty.locker.util.LockerResources;

public class ChildLockerMenuActivity extends LocalizedActivity implements View.OnClickListener {

    /**
     * Lock choices shown in the type dialog; a position in this list is the dialog row index, so 0
     * is the four-digit lock and 1 the pattern lock.
     */
    private List<LockTypeItem> items;

    public ChildLockerMenuActivity() {
        items = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_menu);

        findViewById(TextView.class, R.id.tv_security_title).setText(R.string.lock_menu_title);
        FontUtils.setFontTypeTransation(getWindow().getDecorView(), new int[] {R.id.tv_font_type_1});

        // All five clickable views route to onClick on this activity.
        bindClicks(new int[] {R.id.iv_back, R.id.change_lock_type, R.id.illegal_access,  R.id.forget_password, R.id.btn_confirm}, this);
        // Labels are read from string resources at creation time; the order of these two adds
        // fixes the row order in the dialog.
        items.add(new LockTypeItem(ResourceUtils.getString(R.string.lock_type_digits), ChildLockerHelper.InputType.DIGITS4));
        items.add(new LockTypeItem(ResourceUtils.getString(R.string.lock_type_pattern), ChildLockerHelper.InputType.PATTERN));


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onViewIllegalAccessList(View view) {

        Intent intent = new Intent(this, IllegalAccessActivity.class);
        intent.putExtra("package_name", "");
        startActivity(intent);
        // Closing this menu after launching the list means Back from that list does not return
        // here.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.change_lock_type:
                showPwdTypeMenu();
                break;
            case R.id.illegal_access:
                onViewIllegalAccessList(view);
                break;
            case R.id.forget_password:
                showEmailForm();
                break;
            case R.id.btn_confirm:
                Log.d("pwd", "email confirmed.");
                saveEmail();
                break;
        }
    }

    private void saveEmail() {
        EditText emailEditText = (EditText)findViewById(R.id.edit_input_email);
        emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        EditText confirmEditText = (EditText)findViewById(R.id.edit_confirm_email);
        confirmEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        String email = emailEditText.getText().toString();
        String confirmEmail = confirmEditText.getText().toString();

        if (!StringUtils.isEmail(email)) {
            ToastUtils.showToast(ResourceUtils.getString(R.string.email_invalid), Toast.LENGTH_SHORT);

        } else {
            if (!email.equals(confirmEmail)) {
                ToastUtils.showToast(ResourceUtils.getString(R.string.email_mismatch), Toast.LENGTH_SHORT);
            } else {
                Log.d("pwd", confirmEditText.getText().toString());
                // Writes the confirmed address under the setting_email_key resource key, and apply
                // commits the pending write.
                LockerResources rs = new LockerResources(ApplicationEx.getInstance());
                rs.putString(R.string.setting_email_key, confirmEditText.getText().toString());
                rs.apply();
                ToastUtils.showToast(ResourceUtils.getString(R.string.email_saved), Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    /**
     * Switches to the email form in place: the title changes, the main menu layout is hidden and
     * the forgot-password layout becomes visible, so no new activity is started.
     */
    private void showEmailForm() {
        findViewById(TextView.class, R.id.tv_security_title).setText(ResourceUtils.getString(R.string.email_form_title));
        findViewById(R.id.main_menu_layout).setVisibility(View.GONE);
        findViewById(R.id.forget_password_layout).setVisibility(View.VISIBLE);
    }

    private void showPwdTypeMenu() {
        Log.d("pwd", "showPwdtypechooseMenu() executed.");
        // No dialog is built for an activity that is already finishing, since its window is going
        // away.
        if (isFinishing()) {
            return;

        }
        final Dialog dialog = new Dialog(this, R.style.ListDialogTheme);
        View dialogView = View.inflate(this, R.layout.dialog_lock_type, null);
        // Tapping outside dismisses the dialog without changing the lock type.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(dialogView);
        ListView lv_pwd_list = (ListView) dialogView.findViewById(R.id.lv_pwd_list);
        lv_pwd_list.setAdapter(new LockTypeAdapter());
        lv_pwd_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                dialog.dismiss();
                // Sets the shared input mode directly from the tapped row, then returns result
                // code 1 to the caller and closes.
                ChildLockerHelper.inputMode = items.get(position).getInputType();
                setResult(1);
                finish();
            }
        });
        dialog.show();


    }

    /**
     * Feeds the items list to the type dialog, using each row's position as its id.
     */
    private class LockTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = View.inflate(ChildLockerMenuActivity.this, R.layout.item_lock_type, null);
            TextView tvTypeName = (TextView) itemView.findViewById(R.id.tv_language_name);
            ImageView ivSelect = (ImageView) itemView.findViewById(R.id.iv_check_flag);
            tvTypeName.setText(items.get(position).getLabel());
            // Only the row whose type equals the current shared input mode shows the check mark,
            // so at most one of the two distinct types is ticked.
            if (ChildLockerHelper.inputMode == items.get(position).getInputType()) {
                ivSelect.setVisibility(View.VISIBLE);
            } else {
                ivSelect.setVisibility(View.GONE);
            }
            return itemView;
        }
    }

    /**
     * Pairs a display label with the lock input type it selects.
     */
    private class LockTypeItem {
        private String label;
        private ChildLockerHelper.InputType inputType;

        public LockTypeItem(String label, ChildLockerHelper.InputType inputType) {
            this.label = label;
            this.inputType = inputType;
        }

        public String getLabel() {
            return label;
        }

        public ChildLockerHelper.InputType getInputType() {
            return inputType;
        }
    }
}
