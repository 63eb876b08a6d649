/*
 * Holds the title and content TextViews of one two-row list item together with its
 * TwoRowItemDataObject. It has only plain accessors, and every field starts as null.
 */
package com.bea.ipay.unit.dataobject;

import android.widget.TextView;

public class TwoRowListItemDataObject {
	private TwoRowItemDataObject data=null;
	private TextView tvTitle=null;
	private TextView tvContent=null;
	

	
	public void setObjectTextViewTitle(TextView titleTV){
		tvTitle=titleTV;
	}
	public TextView getObjectTextViewTitle(){
		return tvTitle;
	}
	public void setObjectTextViewContent(TextView contentTV){
		tvContent=contentTV;
	}
	public TextView getObjectTextViewContent(){
		return tvContent;
	}
	public void setData(TwoRowItemDataObject dataObj){
		data=dataObj;
	}
	public TwoRowItemDataObject getData(){
		return data;
	}

	
	
}
