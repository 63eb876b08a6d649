package com.bea.ipay.unit.dataobject;

/**
 * One row of the card detail list: a title, its content and how the row is shown and clicked.
 */
public class TwoRowItemDataObject {
	private String title=null;
	private String content=null;
	private int itemType=0;
	private int contentTextType=0;
	
	public void setTitle(String title){
		this.title=title;
	}
	public String getTitle(){
		return title;
	}
	public void setContent(String content){
		this.content=content;
	}
	public String getContent(){
		return content;
	}
	public void setItemType(int itemType){
		this.itemType=itemType;
	}
	public int getItemType(){
		return itemType;
	}
	public void setContentTextType(int contentTextType){
		this.contentTextType=contentTextType;
	}
	public int getContentTextType(){
		return contentTextType;
	}
}
