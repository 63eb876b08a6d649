package com.bea.ipay.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bea.wallet.dataobject.CardItemDataObject;
import com.bea.wallet.unit.WLog;
import com.belvelio.app.ipay.R;

/**
 * page item view fragment showing a single card
 */
public class CardListPaggerItemFragment extends Fragment {
    
    /* defined variable */
    private TextView cardNoTextView = null; //define card no text view
    private TextView defaultCardTextView = null; //define default card text view
    private ImageView cardImageView = null;  //define card image view

    /* card info shown by this page */
    private CardItemDataObject itemData=null;
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Views are looked up once here, so onStart, which fills them, must run after this.
        View v=inflater.inflate(R.layout.bea_fragment_cardlist_pagger_item, container, false);
        
        cardNoTextView = (TextView)v.findViewById(R.id.tv_cardno);
        defaultCardTextView = (TextView)v.findViewById(R.id.tv_defaultcard);
        cardImageView = (ImageView) v.findViewById(R.id.imgv_card);             
        
        return v;
    }
    
    @Override
    public void onStart() {
        // All three setters do nothing when setCardItemDataObject was not called before onStart.
        // They run on every start, so new data set later shows on the next onStart.
        setCardNoToView();
        setDefaultCardLabel();
        setCardImage();
        super.onStart();
    }
    
    /**
     * config card no info to view
     */
    private void setCardNoToView() {  
        if(itemData !=null) {
            String _cardNo = itemData.getVMPAPartialPan();  
            
            //if the card no is null or empty show the default card number string
            if((_cardNo==null)||(_cardNo!=null && _cardNo.equals("")))               
               _cardNo = getResources().getString(R.string.str_default_card_num);                    
                                    
            // full card no info : string label card number + card no          
            String _num = getActivity().getResources().getString(R.string.label_f_cardlist_pagger_cardnotext);
            // For a card no "1234" this gives the label text, a space, then "1234". Null or empty
            // falls back to the default card number string.
            _num = _num + " " + _cardNo;
            
            if(cardNoTextView != null) 
                cardNoTextView.setText(_num);
        }            
    }
    
    /**
     * if card is default card show defaultcard label  
     */
    private void setDefaultCardLabel() {
        if(itemData != null &&  defaultCardTextView != null) {          
            // INVISIBLE rather than GONE keeps the label's space in the layout, so the rest of the
            // page does not move between default and other cards.
            if(itemData.isDefaultCard()) 
                defaultCardTextView.setVisibility(View.VISIBLE);             
            else 
                defaultCardTextView.setVisibility(View.INVISIBLE);               
        }    
    }
    
    /**
     * config card image; locked cards (status 3) use the locked image,
     * falling back to the standard locked drawable
    */  
    private void setCardImage() {       
        if(itemData!=null && cardImageView != null) {
            int _resId = itemData.getCardImageResourceId();
            // Status 3 always shows a locked image. A locked id of 0 or below means there is none,
            // so the standard locked drawable is used instead of the card image.
            if(itemData.getCardStatus()==3 && 
               itemData.getCardLockedImageResourceId()<=0)              
                _resId = R.drawable.bea_ititanium_standard_locked;  
            else if(itemData.getCardStatus()==3)
                _resId = itemData.getCardLockedImageResourceId();
         
            try{         
                 // A missing resource is only logged, and the view keeps whatever image it already
                 // had.
                 cardImageView.setImageResource(_resId);      
            }
            catch(Resources.NotFoundException rnfe) {
                WLog.e("setCardImage-->NotFoundException:"+rnfe.toString());
            }         
        }   
    }
    
    /**
     * set card item data to fragment
     * @param itemData card data to show
     */
    public void setCardItemDataObject(CardItemDataObject itemData) {
        this.itemData = itemData;     
    }
}
