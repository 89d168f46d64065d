package com.valtelix.veelio.controllers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.orm.SugarRecord;
import com.valtelix.veelio.MyApplication;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.constants;

import java.util.Locale;

/**
 * Clase para el control del usuario de la aplicación
 *
 */

public class UserController {

    /**
     * In-memory only, never persisted: openSession sets it false and closeSession sets it true, so
     * it starts false on every process start.
     */
    public Boolean mustLogin = false;

    //----------------------------------------------------------------------------------------------
    // Basic

    private static UserController CONTROLLER = null;

    /**
     * Creates the single shared instance lazily on the first call.
     */
    public static UserController getController(){
        if (CONTROLLER == null){
            CONTROLLER = new UserController();
        }
        return CONTROLLER;
    }

    //----------------------------------------------------------------------------------------------
    // Functions


    /**
     * Open a session: store the user id and token and save the user.
     *
     * @param user the user
     */
    public void openSession(User user){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // A null user still clears mustLogin but stores no id or token.
        if (user != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("id_user", user.getId());
            editor.putString("token", user.getToken());
            editor.apply();
            // getLanguage looks the user up by the id just put. apply() updates the in-memory
            // preferences at once, so a copy already saved under that id keeps its locale.
            // Otherwise the device language is used.
            user.setLocale(getLanguage());
            user.saveIt();
        }
        mustLogin = false;
    }


    /**
     * Get the stored user.
     *
     * @return the user
     */
    public User getUser(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // -1 is the value closeSession writes when no session is open.
        long userID = pref.getLong("id_user", -1);
        return SugarRecord.findById(User.class, userID);
    }


    /**
     * Close the session. Delete the user and clear the stored id and token.
     */
    public void closeSession(){
        //Buscar en la base de datos al usuario
        User myUser = getUser();
        // The user must be deleted before id_user is reset below, since getUser finds it through
        // that id.
        if (null != myUser) {
            SugarRecord.delete(myUser);
        }
        truncateDB();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("id_user", -1);
        // Putting a null string removes the key, so getToken returns null and isUserLogued returns
        // false afterwards.
        editor.putString("token", null);
        mustLogin = true;
        editor.apply();
    }


    /**
     * Hook for cleaning the DB when the user closes the session; currently does nothing.
     */
    private void truncateDB(){
    }


    //----------------------------------------------------------------------------------------------
    // Boolean

    /**
     * Check if the user has an open session.
     *
     * @return if true the user has an open session
     */
    public Boolean isUserLogued(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        String userToken = pref.getString("token", null);
        // An empty token also counts as logged out.
        return userToken != null && !userToken.equals("");
    }


    //----------------------------------------------------------------------------------------------
    // Strings (languages)


    /**
     * Return the configured language for MyUser
     *
     * @return the language
     */
    public String getLanguage(){
        User myUser = getUser();
        return (myUser != null && myUser.getLocale() != null) ? myUser.getLocale() : getDeviceLanguage();
    }


    /**
     * Return the device language
     *
     * @return the language
     */
    public String getDeviceLanguage(){
        String lang = Locale.getDefault().getLanguage();

        Boolean existLanguage = false;
        // A device language missing from LANGUAGES_AVAILABLE falls back to "es". For example, a
        // device set to "fr" yields "es" unless "fr" is listed.
        for (String language : constants.LANGUAGES_AVAILABLE){
            if (language.equals(lang)){
                existLanguage = true;
                break;
            }
        }

        if (! existLanguage) {
            lang = constants.DEFAULT_LANGUAGE;
        }
        return lang;
    }


    /**
     * Set the preference language
     *
     * @param lang language
     */
    public void setLanguage(String lang){
        User myUser = getUser();
        // With no stored user the choice is not saved, and getLanguage keeps returning the device
        // language.
        if (myUser != null) {
            myUser.setLocale(lang);
            myUser.saveIt();
        }
    }


    //----------------------------------------------------------------------------------------------
    // Token


    /**
     * Set the token the user.
     *
     * @param token the token of the user in string
     */
    public void setToken(String token){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", token);
        editor.apply();
    }


    /**
     * Get the stored token
     *
     * @return the token of the user
     */
    public String getToken(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        return pref.getString("token", null);
    }


    /**
     * Return the full authorization string for backend calls
     *
     * @return authorization bearer string
     */
    public String getAuthorizationBearer(){
        // With no stored token this yields the literal "Bearer null".
        return "Bearer " + getToken();
    }


    /**
     * Only the token is removed; id_user stays. getUser still returns the stored record while
     * isUserLogued returns false.
     */
    public void removeToken(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("token");
        editor.apply();
    }


}
