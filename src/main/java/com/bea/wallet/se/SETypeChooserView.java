/*
 * Builds the SE type chooser view. It inflates a layout with two image buttons, tags them with
 * SE_TYPE_UICC and SE_TYPE_COPNIWAVE, and gives both the same click listener, so that listener
 * tells the choice apart through getTag. The support setters show or hide each button, and the
 * helpers turn a clicked View back into an ImageButton.
 */
package com.bea.wallet.se;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.belvelio.app.ipay.R;

public class SETypeChooserView {
	
    public static final String SE_TYPE_UICC = "SE_TYPE_UICC";
	public static final String SE_TYPE_COPNIWAVE = "SE_TYPE_COPNIWAVE";
	
    private LayoutInflater layInFlater = null;
	private View seChooserView = null;
    
	private ImageButton butUicc = null;
	private ImageButton butCopni = null;
	
    public SETypeChooserView(final Context context, View.OnClickListener clickListener) {
    	layInFlater = LayoutInflater.from(context);
    	seChooserView = layInFlater.inflate(R.layout.bea_view_se_type_choose, null, false);
    	
    	butUicc = (ImageButton) seChooserView.findViewById(R.id.but_uicc);
    	butUicc.setTag(SE_TYPE_UICC);
    	butUicc.setOnClickListener(clickListener);
    	
    	butCopni = (ImageButton) seChooserView.findViewById(R.id.but_copni);
    	butCopni.setTag(SE_TYPE_COPNIWAVE);
    	butCopni.setOnClickListener(clickListener);
    }
	
    /**
     * GONE also frees the button's layout space, unlike INVISIBLE.
     */
    public void setSupportForUICC(boolean isSupport){
    	if(isSupport){
    		butUicc.setVisibility(View.VISIBLE);
    	} else {
    		butUicc.setVisibility(View.GONE);
    	}
    }

    public void setSupportForOTI(boolean isSupport){
    	if(isSupport){
    		butCopni.setVisibility(View.VISIBLE);
    	} else {
    		butCopni.setVisibility(View.GONE);
    	}
    }

    
    /**
	 * @param v
	 * @return            true     : ImageButton
     *                    false    : not ImageButton
	 */
    public boolean isButtonTypeMach(View v){
    	// Any ImageButton passes, not just these two; null fails because instanceof is false for
    	// null.
    	if(v instanceof ImageButton){
    		return true;
    	} 
    	return false;
    }
    
    /**
     * @param v
     * @return    View param transtype to ImageButton, the result actually reference the param
     */
    public ImageButton converViewToButton(View v){
    	// Returns the same object cast, or null for null or non-ImageButton views.
    	if(isButtonTypeMach(v)){
    		return (ImageButton)v;
    	} 
    	return null;
    }
    
    public View getContentView(){
    	return seChooserView;
    }
}
