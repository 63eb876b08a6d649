/*
 * Inflates the SE type confirmation layout with no parent and lets the caller set its icon;
 * getContentView hands back the root for the caller to place in a dialog or container.
 */
package com.bea.wallet.se;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.belvelio.app.ipay.R;

public class SETypeChooseConfirmView {
	
	private LayoutInflater layInFlater = null;
	private View seChooseView = null;
	
	private ImageView icon = null;
	
    public SETypeChooseConfirmView(final Context context) {
    	layInFlater = LayoutInflater.from(context);
    	seChooseView = layInFlater.inflate(R.layout.bea_view_se_type_choose_confirm, null, false);
    	icon = (ImageView) seChooseView.findViewById(R.id.imgv_seicon);
    }
	
	/**
	 * Does nothing if the inflated layout had no imgv_seicon view.
	 */
	public void setSETypeImage(int resourceId){
		if(icon != null){
			icon.setImageResource(resourceId);
		}
	}
	
	public View getContentView(){
		return seChooseView;
	}
}
