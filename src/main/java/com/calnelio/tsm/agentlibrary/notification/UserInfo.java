/*
 * Holds optional display data for the user: title, text, logo bitmap, instance AID and SO ID, each
 * null until set. The copy constructor copies all five references, so the copy shares the same
 * Bitmap object and strings. isEmpty reports whether all five are still null.
 */
package com.calnelio.tsm.agentlibrary.notification;

import android.graphics.Bitmap;

/**
 * Optional information (title, text, logo, instance AID, SO ID) for the user.
 *
 */
public class UserInfo {

    private String text = null;
    private String title = null;
    private Bitmap logo = null;
    private String instanceAID = null;
    private String soID  = null;

    public UserInfo(){}

    /**
     * A null argument throws NullPointerException, because its fields are read without a check.
     */
    public UserInfo(UserInfo userInfo){

        this.title = userInfo.title;
        this.text = userInfo.text;
        this.logo = userInfo.logo;
        this.instanceAID = userInfo.instanceAID;
        this.soID  = userInfo.soID;
    }

    public String getInstanceAID() {

        return this.instanceAID;
    }

    public Bitmap getLogo() {

        return this.logo;
    }

    public String getSoID() {

        return this.soID;
    }

    public String getText() {

        return this.text;
    }

    public String getTitle() {

        return this.title;
    }

    /**
     * An empty string counts as set; only null fields make this return true.
     */
    public boolean isEmpty(){

        if (text == null && title == null && instanceAID == null && soID == null && logo == null)
            return true;
        return false;
    }

    public void setInstanceAID(String instanceAID) {

        this.instanceAID = instanceAID;
    }

    public void setLogo(Bitmap logo) {

        this.logo = logo;
    }

    public void setSoID(String soID) {

        this.soID = soID;
    }

    public void setText(String text) {

        this.text = text;
    }

    public void setTitle(String title) {

        this.title = title;
    }
}
