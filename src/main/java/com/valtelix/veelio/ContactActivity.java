/*
 * Sends a free-text message from the signed-in user to the server from a modal screen. The send
 * button is enabled only while the message field has text, and the click handler checks the text
 * again before it builds a ContactForm. sendContact posts the form with the user's bearer token
 * through Retrofit and shows a spinner until the asynchronous callback runs. On success it shows a
 * confirmation toast and closes the screen. A 401, any other error code or a network failure only
 * shows a toast and leaves the typed text in place for another try.
 */
package com.valtelix.veelio;

import android.util.Log;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.valtelix.veelio.api.UserAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.general.ContactForm;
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

@EActivity(R.layout.activity_contact)
public class ContactActivity extends MyModalActivity {

    @ViewById
    MyEditText editTextMessage;

    @ViewById
    MyButton btnSend;

    @AfterViews
    @Override
    protected void init() {
        // The base setup runs first, before the title and the button state are applied.
        super.init();

        setTitle(Utils.getString(R.string.menu_contact));
        // Starts disabled because the field is empty when the screen opens;
        // afterTextChangedOnSomeTextViews enables it on the first character typed.
        btnSend.setEnabled(false);
    }

    @AfterTextChange({R.id.editTextMessage})
    void afterTextChangedOnSomeTextViews() {
        // Runs after every edit, so clearing the field disables the button again. Whitespace
        // counts as text, so a message of a single space enables sending.
        if(!editTextMessage.getText().toString().isEmpty()) {
            btnSend.setEnabled(true);

        } else {
            btnSend.setEnabled(false);
        }
    }

    @Click({R.id.btnSend})
    void btnSendClick() {
        // Second guard on the same empty-text rule: an empty message shows a toast and sends
        // nothing.
        if(editTextMessage.getText().toString().isEmpty()) {
            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.empty_fields));

        } else {
            sendContact(editTextMessage.getText().toString());
        }
    }

    /**
     * Envía el mensaje de contacto
     * @param message Mensaje
     */
    private void sendContact(String message) {
        ContactForm contactForm = new ContactForm();
        contactForm.setMessage(message);

        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();

        UserAPI service = Utils.getRetroFitBuilder().create(UserAPI.class);
        Call<Void> call = service.sendContact(UserController.getController().getAuthorizationBearer(), contactForm);
        call.enqueue(new retrofit2.Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The spinner is dismissed first in both callbacks, so it goes away whatever the
                // outcome.
                hud.dismiss();

                if (response.isSuccessful()) {
                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.contact_sended));
                    // The screen closes only on success, so after an error the user can edit the
                    // message and send again.
                    finish();

                } else {

                    switch(response.code()){

                        case 401:
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.unauthorized));
                            break;

                        default:
                            // Codes other than 401 are logged under the tag "CODE" before the
                            // generic toast; for example, a 500 response logs "500".
                            Log.i("CODE", ""+response.code());
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                hud.dismiss();
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                Log.e("ERROR", t.toString());
            }
        });
    }
}
