/*
 * Lets the signed-in user view and edit their profile on three tabbed panels (info, avatar,
 * password), upload a new avatar, switch the app language and delete the account. Setup wires the
 * tabs to the panels and fills the inputs from the user cached in UserController. Each server
 * action builds a UserAPI service from the shared Retrofit builder, shows a spinner and sends the
 * request asynchronously. Successful avatar uploads and profile updates replace the session user
 * through openSession, copying the cached password onto the returned user so it is kept.
 */
package com.valtelix.veelio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import cn.carbs.android.library.MDDialog;

import com.bumptech.glide.Glide;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.valtelix.veelio.api.UserAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.models.user.responses.SignupResponse;
import com.valtelix.veelio.utils.MyModalActivity;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.constants;
import com.valtelix.veelio.utils.controls.MyButton;
import com.valtelix.veelio.utils.controls.MyEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.changer.polypicker.Config;
import nl.changer.polypicker.ImagePickerActivity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Response;

@EActivity(R.layout.activity_profile)
public class ProfileActivity extends MyModalActivity {

    /**
     * Panels shown one at a time according to the tab checked in tabsGroup.
     */
    @ViewById ScrollView myInfoContainer;
    @ViewById LinearLayout myAvatarContainer;
    @ViewById LinearLayout passwordContainer;

    @ViewById RadioGroup tabsGroup;

    @ViewById Button btnAvatar;

    @ViewById ImageView imageAvatar;

    @ViewById MyEditText editTextName;
    @ViewById MyEditText editTextSurname;
    @ViewById MyEditText editTextEmail;

    @ViewById MyEditText editTextPhone;

    @ViewById MyEditText editTextLang;

    @ViewById MyEditText editTextNewPassword;
    @ViewById MyEditText editTextRepeatPassword;
    @ViewById MyEditText editTextCurrentPassword;

    @ViewById MyButton btnSave;

    @ViewById MyButton btnDeleteUser;

    /**
     * Kept as a field so the item listener, built before the dialog exists, can dismiss it;
     * assigned in editTextLangClick before show().
     */
    AlertDialog langDialog;

    @Override
    @AfterViews
    protected void init() {
        super.init();

        setTitle(Utils.getString(R.string.profile));

        // Each tab id shows its own panel and hides the other two; an id not listed leaves
        // visibility unchanged.
        tabsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged (RadioGroup group, int checkedId){
                switch(checkedId) {
                    case (R.id.radioMyInfo):
                        myInfoContainer.setVisibility(View.VISIBLE);
                        myAvatarContainer.setVisibility(View.GONE);
                        passwordContainer.setVisibility(View.GONE);
                        break;
                    case (R.id.radioMyAvatar):
                        myInfoContainer.setVisibility(View.GONE);
                        myAvatarContainer.setVisibility(View.VISIBLE);
                        passwordContainer.setVisibility(View.GONE);
                        break;
                    case (R.id.radioPassword):
                        myInfoContainer.setVisibility(View.GONE);
                        myAvatarContainer.setVisibility(View.GONE);
                        passwordContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Expects a cached user to be present, since setUserInfo dereferences it without a null
        // check.
        setUserInfo(UserController.getController().getUser());
    }

    /**
     * Copies only non-null fields into the inputs, so a null field leaves the input's existing
     * text rather than clearing it. Also called after an avatar upload to refresh the form from
     * the server reply.
     */
    private void setUserInfo(User user) {
        if (user.getName() != null)
            editTextName.setText(user.getName());

        if (user.getSurname() != null)
            editTextSurname.setText(user.getSurname());

        if (user.getEmail() != null)
            editTextEmail.setText(user.getEmail());

        if (user.getPhone() != null)
            editTextPhone.setText(user.getPhone());

        // The language comes from the controller, not the user object; its code is mapped to a
        // string resource id and shown by display name.
        String lang = UserController.getController().getLanguage();
        if (lang != null)
            editTextLang.setText(Utils.getString(Utils.getStringID(lang)));

        // Glide loads the URL asynchronously, showing no_user until it arrives; without a URL the
        // current image is left unchanged.
        if (user.getAvatar() != null && user.getAvatar().getUrlImage() != null) {
            Glide
                .with(this)
                .load(user.getAvatar().getUrlImage())
                .centerCrop()
                .placeholder(R.mipmap.no_user)
                .crossFade()
                .into(imageAvatar);
        }
    }

    @Click(R.id.btnAvatar)
    void btnAvatarClicked() {
        // Opens the picker with a one-image limit; the config goes through a static setter, so it
        // is set before the activity starts. The pick comes back in onActivityResult under
        // INTENT_REQUEST_GET_IMAGES.
        Intent intent = new Intent(this, ImagePickerActivity.class);
        Config config = new Config.Builder()
                .setTabBackgroundColor(R.color.white)
                .setTabSelectionIndicatorColor(R.color.colorAccentDisabled)
                .setCameraButtonColor(R.color.colorAccent)
                .setSelectionLimit(1)
                .build();
        ImagePickerActivity.setConfig(config);
        startActivityForResult(intent, constants.INTENT_REQUEST_GET_IMAGES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        // Only this request code with RESULT_OK is handled; a cancelled pick or any other request
        // does nothing after the super call.
        if (requestCode == constants.INTENT_REQUEST_GET_IMAGES && resultCode == RESULT_OK) {
            Parcelable[] parcelableUris = intent.getParcelableArrayExtra(ImagePickerActivity.EXTRA_IMAGE_URIS);
            if (parcelableUris != null) {
                //java doesn't allow array casting, this is a little hack
                Uri[] uris = new Uri[parcelableUris.length];
                // System.arraycopy checks each element's type at runtime, so a non-Uri element
                // would throw ArrayStoreException.
                System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);

                if (uris != null) {
                    for (Uri uri : uris) {
                        Log.i("Image Path", " uri: " + uri);

                        uploadFile(uri);
                        // The break ends the loop after its first pass, so only the first URI is
                        // uploaded, matching the selection limit of 1.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends the picked image as a multipart part named image, with a Bearer header built from the
     * stored token. The URI's path is used directly as a file path, so it must name a local file.
     */
    private void uploadFile(Uri fileUri) {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();
        UserAPI service = Utils.getRetroFitBuilder().create(UserAPI.class);

        File file = new File(fileUri.getPath());

        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        // The part's file name is the last path segment, e.g. /storage/pic.jpg gives pic.jpg.
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);

        Call<User> call = service.uploadProfileImage("Bearer " + UserController.getController().getToken()
                , body);
        call.enqueue(new retrofit2.Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // Dismissed at the start of both callbacks so the spinner ends whatever the
                // outcome.
                hud.dismiss();

                if (response.isSuccessful()) {
                    User userReturned = response.body();
                    // The returned user is stored in place of the session user, so the cached
                    // password is copied onto it first to keep it.
                    userReturned.setPassword(UserController.getController().getUser().getPassword());
                    UserController.getController().openSession(userReturned);

                    setUserInfo(userReturned);
                } else {
                    // A 401 means the token was rejected, so the session is closed as well as
                    // toasted; any other code only shows a generic error.
                    switch (response.code()) {
                        case 401:
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.unauthorized));
                            UserController.getController().closeSession();
                            break;
                        default:
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                hud.dismiss();

                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
            }
        });
    }

    @Click(R.id.btnSave)
    void btnSaveClicked() {
        // Nothing is validated or sent while btnAvatar is in the selected state.
        if (!btnAvatar.isSelected()) {
            // All four info fields are required; only isEmpty is checked, so whitespace counts as
            // content.
            if (editTextName.getText().toString().isEmpty() || editTextSurname.getText().toString().isEmpty() ||
                    editTextEmail.getText().toString().isEmpty() || editTextPhone.getText().toString().isEmpty()) {
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.empty_fields));
            } else if (!Utils.isValidEmail(editTextEmail.getText().toString())) {
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.error_email));
            } else {
                // ALL GOOD
                User myUser = new User();
                myUser.setName(editTextName.getText().toString());
                myUser.setSurname(editTextSurname.getText().toString());
                myUser.setEmail(editTextEmail.getText().toString());
                myUser.setPhone(editTextPhone.getText().toString());

                // A password change is attempted when either new-password field has text. The
                // checks run in order and only the first failure is shown: current password must
                // equal the cached one, the new one must be at least 5 characters, and both
                // entries must match. E.g. a correct current password with new "abcd" fails on
                // length before the repeat is compared.
                if (!editTextNewPassword.getText().toString().equals("")
                        || !editTextRepeatPassword.getText().toString().equals("")) {
                    if (!editTextCurrentPassword.getText().toString().equals(UserController.getController().getUser().getPassword())) {
                        Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.error_password_entered));
                    } else if (editTextNewPassword.getText().toString().length() < 5) {
                        Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.error_password_length));
                    } else if (!editTextNewPassword.getText().toString()
                            .equals(editTextRepeatPassword.getText().toString())) {
                        Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.error_repassword));
                    } else {
                        myUser.setPassword(editTextNewPassword.getText().toString());
                        updateUser(myUser);
                    }
                } else {
                    // With both new-password fields empty the update is sent with no password set
                    // on myUser.
                    updateUser(myUser);
                }
            }
        }
    }

    /**
     * Sends the edited user with the stored bearer header. On success the returned user, with the
     * token from the response, becomes the session user and the app returns to MainActivity_,
     * finishing this screen.
     */
    private void updateUser(User user) {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();
        UserAPI service = Utils.getRetroFitBuilder().create(UserAPI.class);
        Call<SignupResponse> call = service.updateMe(UserController.getController().getAuthorizationBearer(), user);
        call.enqueue(new retrofit2.Callback<SignupResponse>() {
            @Override
            public void onResponse(Call<SignupResponse> call, Response<SignupResponse> response) {
                hud.dismiss();

                // A 2xx with a missing body or missing user falls to the switch and is reported by
                // its status code like any other failure.
                if (response.isSuccessful() && response.body() != null && response.body().getUser() != null) {
                    User userReturned = response.body().getUser();
                    userReturned.setToken(response.body().getToken()); //We save the token
                    // Keeps the new password if one was sent, otherwise the previously cached one,
                    // so the session holds the password now in effect.
                    userReturned.setPassword(user.getPassword() != null ? user.getPassword() : UserController.getController().getUser().getPassword());

                    UserController.getController().openSession(userReturned);

                    Intent intent = new Intent(MyApplication.getAppContext(), MainActivity_.class);
                    startActivity(intent);
                    finish();
                } else {
                    switch (response.code()) {
                        case 401:
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.unauthorized));
                            break;
                        // A 409 is reported as the email already being in use.
                        case 409:
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.email_already_exists));
                            break;
                        default:
                            // Unlisted codes are logged for diagnosis before the generic toast.
                            Log.i("CODE",""+response.code());
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<SignupResponse> call, Throwable t) {
                hud.dismiss();
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                Log.e("ERROR", t.toString());
            }
        });
    }

    /**
     * Asks for confirmation first; the cancel listener is empty. Accepting calls unsubscribe with
     * the bearer header and, on success, closes the session and finishes this screen.
     */
    @Click(R.id.btnDeleteUser)
    void btnDeleteUserClick() {
        new MDDialog.Builder(this)
                .setMessages(new String[]{Utils.getString(R.string.delete_user_text) })
                .setTitle("")
                .setNegativeButton(Utils.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton(Utils.getString(R.string.accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final KProgressHUD hud = KProgressHUD.create(ProfileActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .show();
                        UserAPI service = Utils.getRetroFitBuilder().create(UserAPI.class);
                        Call<Void> call = service.unsubscribe(UserController.getController().getAuthorizationBearer());
                        call.enqueue(new retrofit2.Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                hud.dismiss();
                                // The session is closed only after the server confirms, so a
                                // failed request leaves the user signed in.
                                if (response.isSuccessful()) {
                                    UserController.getController().closeSession();

                                    Utils.showToast(ProfileActivity.this, Utils.getString(R.string.request_delete_user_text));
                                    finish();
                                } else {
                                    // Unlike the avatar upload, a 401 here only shows a toast and
                                    // leaves the session open.
                                    switch (response.code()) {
                                        case 401:
                                            Utils.showToast(MyApplication.getAppContext(), getResources().getString(R.string.unauthorized));
                                            break;
                                        default:
                                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                                            break;
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                // Network or conversion failures dismiss the spinner and show the
                                // generic error, leaving the screen open.
                                hud.dismiss();
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                            }
                        });
                    }
                })
                .setPrimaryTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setWidthMaxDp(600)
                .create()
                .show();
    }

    @Click(R.id.editTextLang)
    void editTextLangClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Utils.getString(R.string.profile));

        // Codes and their display names are built in the same order, so a tapped index maps
        // straight back to its code, e.g. item 1 is "en".
        final List<String> langs = new ArrayList<>();
        langs.add("es");
        langs.add("en");

        final List<String> langNames = new ArrayList<>();

        for (String lang : langs) {
            langNames.add(Utils.getString(Utils.getStringID(lang)));
        }

        // Passing -1 means no item starts checked; a single tap both selects and applies the
        // choice.
        builder.setSingleChoiceItems(langNames.toArray(new String[langNames.size()]), -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                editTextLang.setText(langNames.get(item));
                // The language is stored in UserController on its own, not sent with the profile
                // save.
                UserController.getController().setLanguage(langs.get(item));

                langDialog.dismiss();
                // The screen is finished right after the choice, without saving any other edits.
                finish();
            }
        });

        langDialog = builder.create();
        langDialog.show();
    }
}
