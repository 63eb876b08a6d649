/*
 * Holds the title, text, logo bitmap, instance AID and soId of one user-facing entry as plain
 * fields; the setters do no checking and nothing has a default, so any unset field reads as null.
 */
package com.syvovex.wallet.object.domain;

import android.graphics.Bitmap;

/**
 * Domain object for containing user information.
 * 
 */
public class UserInfo {

	private String title;
	private String text;
	/**
	 * An Android Bitmap held by reference, so the caller and this object share the same image.
	 */
	private Bitmap logo;
	
	/**
	 * Instance AID
	 */
	private String instanceAid;
	
	/**
	 * SO ID
	 */
	private String soId;

	public final String getInstanceAid() {
		return this.instanceAid;
	}

	public final Bitmap getLogo() {
		return this.logo;
	}

	public final String getSoId() {
		return this.soId;
	}

	public final String getText() {
		return this.text;
	}

	public final String getTitle() {
		return this.title;
	}

	public final void setInstanceAid(String value) {
		this.instanceAid = value;
	}

	public final void setLogo(Bitmap value) {
		this.logo = value;
	}

	public final void setSoId(String value) {
		this.soId = value;
	}

	public final void setText(String value) {
		this.text = value;
	}

	public final void setTitle(String value) {
		this.title = value;
	}

}
