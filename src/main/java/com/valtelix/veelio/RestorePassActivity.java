/*
 * Collects an email and asks the server to restore the password of the matching account. The
 * button is enabled only while the field has text; a click re-checks emptiness and email format,
 * and only then posts a User holding just the email through UserAPI.restorePass with a spinner
 * shown. Success shows a toast and closes the screen; failures show a toast and leave it open.
 */
package com.valtelix.veelio;

import android.util.Log;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.valtelix.veelio.api.UserAPI;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.MyModalActivity;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.controls.MyButton;
import com.valtelix.veelio.utils.controls.MyEditText;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Response;

@EActivity(R.layout.activity_restore_pass)
public class RestorePassActivity extends MyModalActivity {

    @ViewById MyEditText editTextUser;

    @ViewById MyButton btnRestorePass;

    @Override
    @AfterViews
    protected void init() {
        super.init();
        setTitle(Utils.getString(R.string.restore_pass_title));
        // Starts disabled; the text-change handler enables it once there is input.
        btnRestorePass.setEnabled(false);
    }

    /**
     * Runs after each edit of editTextUser; clearing the text disables the button again.
     */
    @AfterTextChange(R.id.editTextUser)
    void afterTextChangedOnSomeTextViews() {

        if (!editTextUser.getText().toString().isEmpty()) {
            btnRestorePass.setEnabled(true);
        } else {
            btnRestorePass.setEnabled(false);
        }
    }

    @Click(R.id.btnRestorePass)
    void btnRestorePassClick(){
        // Emptiness is re-checked even though the disabled button normally blocks empty clicks,
        // then the email format.
        if (editTextUser.getText().toString().isEmpty()) {
            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.empty_fields));
        } else if (!Utils.isValidEmail(editTextUser.getText().toString())) {
            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.error_email));
        } else {
            User myUser = new User();
            myUser.setEmail(editTextUser.getText().toString());
            // ALL GOOD
            restorePass(myUser);

        }
    }

    private void restorePass(User user){
        // Skips the request for an empty email; the click handler already ensures it is not.
        if (!user.getEmail().isEmpty()) {
            final KProgressHUD hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .show();
            UserAPI service = Utils.getRetroFitBuilder().create(UserAPI.class);
            Call<Void> call = service.restorePass(user);
            call.enqueue(new retrofit2.Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    hud.dismiss();

                    if (response.isSuccessful()) {
                        Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.pass_restored));
                        finish();
                    } else {
                        // A 401 is reported as no account for the email; other codes are logged
                        // and shown as a general error.
                        switch (response.code()) {
                            case 401:
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.user_not_found));
                                break;
                            default:
                                Log.i("CODE",""+response.code());
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                                break;
                        }
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // Network or conversion failures dismiss the spinner, show the generic error
                    // and log the throwable, leaving the screen open to retry.
                    hud.dismiss();
                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                    Log.e("ERROR", t.toString());
                }
            });
        }
    }
}
