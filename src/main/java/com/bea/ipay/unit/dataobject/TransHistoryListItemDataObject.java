/*
 * Holds the date, currency and amount TextViews of one transaction-history row together with the
 * TransactionLog shown in it. It has only plain setters and getters, and every field starts as
 * null.
 */
package com.bea.ipay.unit.dataobject;

import android.widget.TextView;

import com.syvovex.wallet.object.domain.TransactionLog;

public class TransHistoryListItemDataObject {
	private TextView tvDate=null;
	private TextView tvCCY=null;
	private TextView tvAmount=null;
	private TransactionLog data=null;
	
	public void setObjectTextViewDate(TextView dateTV){
		tvDate=dateTV;
	}
	public TextView getObjectTextViewDate(){
		return tvDate;
	}
	public void setObjectTextViewCCY(TextView ccyTV){
		tvCCY=ccyTV;
	}
	public TextView getObjectTextViewCCY(){
		return tvCCY;
	}
	public void setObjectTextViewAmount(TextView amountTV){
		tvAmount=amountTV;
	}
	public TextView getObjectTextViewAmount(){
		return tvAmount;
	}
	public void setData(TransactionLog dataObj){
		data=dataObj;
	}
	public TransactionLog getData(){
		return data;
	}

	
	
}
