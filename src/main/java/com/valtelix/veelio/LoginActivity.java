/*
 * Signs a user in with email and password. The login button is enabled only while both fields have
 * text, and a press also requires the terms box to be ticked before the credentials are posted
 * with Retrofit. On success, the returned user, given the typed password, opens the session in
 * UserController and MainActivity_ starts. A 401 shows a credentials error, while other codes and
 * network failures show a general error. Other buttons open the terms page and the modal
 * restore-password and signup screens.
 */
package com.valtelix.veelio;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.valtelix.veelio.api.UserAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.controls.MyButton;
import com.valtelix.veelio.utils.controls.MyEditText;
import com.valtelix.veelio.utils.controls.MyTextView;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity {


    // Controls
    @ViewById
    MyEditText editTextUser;
    @ViewById
    MyEditText editTextPass;
    @ViewById
    MyButton btnLogin;
    @ViewById
    MyTextView termsText;
    @ViewById
    CheckBox checkboxTerms;


    @AfterViews
    protected void init() {
        // Initialize button
        btnLogin.setEnabled(false);
        termsText.setPaintFlags(termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }


    /**
     * Back is consumed with no action, so the login screen cannot be left this way.
     */
    @Override
    public void onBackPressed() {

    }


    @AfterTextChange({ R.id.editTextUser, R.id.editTextPass })
    void afterTextChangedOnSomeTextViews() {
        // The check uses the untrimmed text, so a single space counts as a filled field.
        if( ! editTextUser.getText().toString().isEmpty() && ! editTextPass.getText().toString().isEmpty() )
            btnLogin.setEnabled(true);
        else
            btnLogin.setEnabled(false);
    }


    @Click(R.id.btnLogin)
    void btnLoginClick() {
        // The fields are checked again even though the button is gated, then the terms box. Only
        // then is the request user built.
        if( editTextUser.getText().toString().isEmpty() || editTextPass.getText().toString().isEmpty() )
            Toast.makeText(this, getResources().getString(R.string.empty_fields), Toast.LENGTH_LONG).show();
        else if( !checkboxTerms.isChecked() )
            Toast.makeText(this, getResources().getString(R.string.accept_privacy_policy), Toast.LENGTH_LONG).show();
        else {
            User user = new User();
            user.setEmail(editTextUser.getText().toString());
            user.setPassword(editTextPass.getText().toString());
            login(user);
        }
    }


    @Click(R.id.terms)
    void termsClick() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/aviso-legal/"));
        startActivity(browserIntent);
    }


    /**
     * The spinner is dismissed first in both callbacks, which Retrofit delivers on the main thread
     * on Android. The password kept in the session is read from the field when the response
     * arrives, not taken from the sent user.
     */
    private void login(User user) {
        if( !user.getEmail().isEmpty() ) {
            final KProgressHUD hud = KProgressHUD.create(this).
                    setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).
                    show();

            UserAPI service = Utils.getRetroFitBuilder().create(UserAPI.class);

            Call<User> call = service.login(user);
            call.enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    hud.dismiss();

                    if( response.isSuccessful() && response.body() != null ) {
                        User userReturned = response.body();
                        userReturned.setPassword(editTextPass.getText().toString());

                        UserController.getController().openSession(userReturned);

                        Intent intent = new Intent( MyApplication.getAppContext(), MainActivity_.class );
                        startActivity(intent);
                    } else {
                        // A successful code with an empty body also ends up here and falls to the
                        // default branch. 401 means the server rejected the credentials; any other
                        // code is logged and shown as a general error.
                        switch(response.code()) {
                            case 401:
                                Utils.showToast( MyApplication.getAppContext(), Utils.getString(R.string.wrong_credentials) );
                                break;
                            default:
                                Log.i("CODE", "" + response.code());
                                Utils.showToast( MyApplication.getAppContext(), Utils.getString(R.string.general_error) );
                                break;
                        }
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    hud.dismiss();
                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));

                    Log.e("ERROR", t.toString());
                }
            });
        }
    }


    @Click(R.id.btnRestorePass)
    void btnRestorePassClick() {
        Intent intent = new Intent( this, RestorePassActivity_.class );
        // Both secondary screens are opened with the isModal extra set to true.
        intent.putExtra("isModal", true);
        startActivity(intent);
    }


    @Click(R.id.btnSignup)
    void btnSignup() {
        Intent intent = new Intent( this, SignupActivity_.class );
        intent.putExtra("isModal", true);
        startActivity(intent);
    }


}
