/*
 * Collects six registration fields and keeps the sign-up button enabled only while all of them are
 * filled. On click it validates the entries and posts a new User to the sign-up endpoint. The
 * checks run in order: empty fields, email format, a password of at least five characters, then a
 * matching confirmation, and only the first failing check shows a toast. On success the returned
 * user gets the token and the typed password, a session opens through UserController, and
 * MainActivity_ replaces this screen. A 409 reply shows the email-exists message, and any other
 * failure shows the general error.
 */
package com.valtelix.veelio;

import android.content.Intent;
import android.util.Log;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.valtelix.veelio.api.UserAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.models.user.responses.SignupResponse;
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
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_signup)
public class SignupActivity extends MyModalActivity {

    @ViewById MyEditText editTextName;
    @ViewById MyEditText editTextSurname;
    @ViewById MyEditText editTextEmail;
    @ViewById MyEditText editTextPhone;
    @ViewById MyEditText editTextPassword;
    @ViewById MyEditText editTextRePassword;
    @ViewById MyButton btnSignup;

    /**
     * Runs once the annotated views are bound. The button starts disabled because every field is
     * empty at that point; afterTextChangedOnSomeTextViews enables it later.
     */
    @AfterViews
    @Override
    protected void init() {
        super.init();

        this.setTitle("");
        btnSignup.setEnabled(false);
    }

    /**
     * Fires after an edit to any of the six fields and re-checks all six, so clearing the phone
     * after filling everything disables the button again. Whitespace-only text counts as
     * non-empty.
     */
    @AfterTextChange({R.id.editTextName, R.id.editTextSurname, R.id.editTextEmail, R.id.editTextPhone, R.id.editTextPassword, R.id.editTextRePassword})
    void afterTextChangedOnSomeTextViews(){
        if(editTextName.getText().toString().isEmpty() || editTextSurname.getText().toString().isEmpty() || editTextEmail.getText().toString().isEmpty() || editTextPhone.getText().toString().isEmpty() || editTextPassword.getText().toString().isEmpty() || editTextRePassword.getText().toString().isEmpty()) {
            btnSignup.setEnabled(false);
        } else {
            btnSignup.setEnabled(true);
        }
    }

    @Click(R.id.btnSignup)
    void  btnSignupClick() {

        // Repeats the text watcher's emptiness check before validating, so a click with a blank
        // field only shows a toast.
        if(editTextName.getText().toString().isEmpty() || editTextSurname.getText().toString().isEmpty() || editTextEmail.getText().toString().isEmpty() || editTextPhone.getText().toString().isEmpty() || editTextPassword.getText().toString().isEmpty() || editTextRePassword.getText().toString().isEmpty()) {
            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.empty_fields));
        } else {
            if(!Utils.isValidEmail(editTextEmail.getText().toString())){
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.error_email));
            } else if(editTextPassword.getText().length() < 5){
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.error_password_length));
            } else if(!editTextPassword.getText().toString().equals(editTextRePassword.getText().toString())){
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.error_repassword));
            } else {
                User myUser = new User();
                myUser.setName(editTextName.getText().toString());
                myUser.setSurname(editTextSurname.getText().toString());
                myUser.setEmail(editTextEmail.getText().toString());
                myUser.setPhone(editTextPhone.getText().toString());
                myUser.setPassword(editTextPassword.getText().toString());

                signup(myUser);
            }

        }
    }

    /**
     * Shows a spinner, builds a UserAPI from the shared Retrofit builder and sends the call
     * asynchronously. Both callbacks dismiss the spinner first, so it never stays up after the
     * request ends.
     */
    private void signup(User user){

        final KProgressHUD hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

        UserAPI service = Utils.getRetroFitBuilder().create(UserAPI.class);
        Call<SignupResponse> call = service.signup(user);
        call.enqueue(new Callback<SignupResponse>() {
            @Override
            public void onResponse(Call<SignupResponse> call, Response<SignupResponse> response) {

                hud.dismiss();

                // A 2xx status alone is not enough: the body and its user must also be present. A
                // 2xx with an empty body falls into the default branch of the status switch below.
                if (response.isSuccessful() && response.body() != null && response.body().getUser() != null) {

                    User userReturned = response.body().getUser();
                    // The response carries the token apart from the user, so it is copied onto the
                    // user before the session opens. The password is read back from the field when
                    // the reply arrives.
                    userReturned.setToken(response.body().getToken());
                    userReturned.setPassword(editTextPassword.getText().toString());

                    UserController.getController().openSession(userReturned);
                    
                    Intent intent = new Intent(MyApplication.getAppContext(), MainActivity_.class);
                    startActivity(intent);
                    // Finishing removes the sign-up screen, so back does not return to it once the
                    // session is open.
                    finish();
                } else {
                    switch (response.code()) {
                        case 409:
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.email_already_exists));
                            break;
                        default:
                            Log.i("CODE", ""+response.code() );
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                            break;
                    }
                }
            }
            // A network or conversion failure has no status code, so only the general error is
            // shown and the throwable is logged.
            @Override
            public void onFailure(Call<SignupResponse>call, Throwable t) {

                hud.dismiss();

                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                Log.e("ERROR", t.toString());

            }
        });
    }
}
