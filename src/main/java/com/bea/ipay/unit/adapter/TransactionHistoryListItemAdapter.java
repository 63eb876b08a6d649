/*
 * Binds transaction log entries to list rows showing a date, a currency name and an amount, with
 * rows alternating in background. A holder stored as the row's tag keeps the row's text views, so
 * recycled rows skip inflation and view lookups.
 */
package com.bea.ipay.unit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bea.ipay.unit.CurrencyTypeController;
import com.bea.ipay.unit.FormatController;
import com.bea.ipay.unit.dataobject.TransHistoryListItemDataObject;
import com.belvelio.app.ipay.R;
import com.syvovex.wallet.object.domain.TransactionLog;

import java.util.ArrayList;

public class TransactionHistoryListItemAdapter extends BaseAdapter {
	private ArrayList<TransactionLog> list = null;
	private LayoutInflater layoutInflater = null;
	private CurrencyTypeController currencyController = null;
		
	public TransactionHistoryListItemAdapter(Context context, ArrayList<TransactionLog> list) {
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
		currencyController = new CurrencyTypeController(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TransHistoryListItemDataObject _holder = null;
		// A null `convertView` means there is no recycled row, so one is inflated and its views
		// are cached in a new holder.
		if (convertView == null) {
			_holder = new TransHistoryListItemDataObject();
			
			convertView = layoutInflater.inflate(R.layout.bea_view_trans_history_list_item, null);
			
			_holder.setObjectTextViewDate((TextView) convertView.findViewById(R.id.tv_date));
			_holder.setObjectTextViewCCY((TextView) convertView.findViewById(R.id.tv_ccy));
			_holder.setObjectTextViewAmount((TextView) convertView.findViewById(R.id.tv_amount));
			
			convertView.setTag(_holder);
		} else {
			_holder = (TransHistoryListItemDataObject) convertView.getTag();
		}
				
		TransactionLog _item = list.get(position);
		
		_holder.setData(_item);
		
		// Resetting Row Background depend on position for every time 
		if ( (position+1) % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.bea_borderlist_thin_gray);
		} else {
			convertView.setBackgroundColor(convertView.getResources().getColor(android.R.color.white));
		}
		
		// date
		// Expect format| input: dd/MM/yy | output: dd MMM yyyy
		String _transData = FormatController.changeDateFormat("dd/MM/yy", "dd MMM yyyy", _item.getTransactionDate());
		_holder.getObjectTextViewDate().setText(_transData);

		// currencyCode
		int _ccycode = _item.getCurrencyCode();
		String _ccy = currencyController.getCurrencyName(_ccycode);
		_holder.getObjectTextViewCCY().setText(_ccy);

		// amount
		String _amount = "" + FormatController.changeFloatFormat(
				"%.2f", Float.parseFloat(_item.getTransactionAmount()));
		_holder.getObjectTextViewAmount().setText(_amount);
		
		return convertView;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
