/*
 * Holds the signed-in user's account data and moves it to and from the app's preferences through
 * AppSettings, not the database. The Context constructor reads every field back, and save writes
 * every field, each under the key named by the matching constant. Both need a Context.
 */
package com.garmeria.irib.model;

import android.content.Context;

import com.garmeria.irib.util.AppSettings;
import com.garmeria.irib.util.HashUtils;

import java.util.Map;

public class ProfileModel {

    private String mUsername, mPassword, mToken, mCreated, mExpire, mEmail, mPhone, mUnique;
    /**
     * These are preference keys; changing one leaves values already stored under the old key
     * unread.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String TOKEN = "token";
    public static final String CREATED = "created";
    public static final String EXPIRE = "expire";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String UNIQUE = "unique";

    /**
     * The parameter order puts expire before created, which differs from the field order, so
     * callers must pass them in that order.
     */
    public ProfileModel(String mUsername, String mPassword, String mToken, String mExpire, String mCreated, String mEmail, String mPhone, String mUnique) {
        this.mCreated = mCreated;
        this.mExpire = mExpire;
        this.mUsername = mUsername;
        this.mPassword = mPassword;
        this.mToken = mToken;
        this.mEmail = mEmail;
        this.mPhone = mPhone;
        this.mUnique = mUnique;
    }

    public ProfileModel(Context context){
        // Missing keys give null, while a key stored with a non-String value makes its cast throw
        // ClassCastException.
        Map<String, ?> preferences = AppSettings.getPreferences(context).getAll();
        mUsername = (String) preferences.get(USERNAME);
        // After a save, this holds the stored hash, not the entered password.
        mPassword = (String) preferences.get(PASSWORD);
        mToken = (String) preferences.get(TOKEN);
        mCreated = (String) preferences.get(CREATED);
        mExpire = (String) preferences.get(EXPIRE);
        mEmail = (String) preferences.get(EMAIL);
        mPhone = (String) preferences.get(PHONE);
        mUnique = (String) preferences.get(UNIQUE);
    }

    /**
     * Writes all eight fields every time, including null ones.
     */
    public void save(Context context){
        AppSettings.saveString(context, USERNAME, mUsername);
        // only the password's hash is kept
        AppSettings.saveString(context, PASSWORD, mPassword == null ? null : HashUtils.hash(mPassword));
        AppSettings.saveString(context, TOKEN, mToken);
        AppSettings.saveString(context, EXPIRE, mExpire);
        AppSettings.saveString(context, CREATED, mCreated);
        AppSettings.saveString(context, EMAIL, mEmail);
        AppSettings.saveString(context, PHONE, mPhone);
        AppSettings.saveString(context, UNIQUE, mUnique);
    }

    public String getmCreated() {
        return mCreated;
    }

    public void setmCreated(String mCreated) {
        this.mCreated = mCreated;
    }

    public String getmExpire() {
        return mExpire;
    }

    public void setmExpire(String mExpire) {
        this.mExpire = mExpire;
    }

    public String getmUsername() {
        return mUsername;
    }

    public void setmUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getmPassword() {
        return mPassword;
    }

    public void setmPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public String getmToken() {
        return mToken;
    }

    public void setmToken(String mToken) {
        this.mToken = mToken;
    }

    public String getmEmail() {
        return mEmail;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getmPhone() {
        return mPhone;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getmUnique() {
        return mUnique;
    }

    public void setmUnique(String mUnique) {
        this.mUnique = mUnique;
    }


}
