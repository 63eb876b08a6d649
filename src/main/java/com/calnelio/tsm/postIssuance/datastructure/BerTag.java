/*
 * Reads a byte array into a class code, a form code and six bit flags, and keeps the whole input
 * as hex text. Only parse creates instances, and the getters just return what parse stored, so an
 * instance does not change after parsing.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import com.calnelio.tsm.util.HexUtils;

public class BerTag
{
  public static final int CLASS_UNIVERSAL = 0;
  public static final int CLASS_APPLICATION = 1;
  public static final int CLASS_PRIVATE = 2;
  public static final int CLASS_CONTEXT = 3;
  private int tagClass;
  private int tagForm;
  private String value = "";

  private boolean bit6 = false;
  private boolean bit5 = false;
  private boolean bit4 = false;
  private boolean bit3 = false;
  private boolean bit3Second =false;
  private boolean bit2 = false;
  
  // Class and form come from the first byte, the flags from bytes 3 and 4.
  public static BerTag parse(byte[] tlv)
  {
    BerTag tag = new BerTag();
    tag.value = HexUtils.bytesToHexSeparated(tlv, "");
    // The 0x80 bit is tested first, so 0xC0 and 0x80 both give class 3, 0x40 gives 1, and a byte
    // with neither bit gives 0.
    if ((tlv[0] & 0x80) == 128)
      tag.tagClass = 3;
    else if ((tlv[0] & 0x40) == 64)
      tag.tagClass = 1;
    else {
      tag.tagClass = 0;
    }
    // Form follows the same pattern: 0x20 gives 2 even when 0x10 is also set, 0x10 alone gives 1,
    // otherwise 0.
    if ((tlv[0] & 0x20) == 32)
      tag.tagForm = 2;
    else if ((tlv[0] & 0x10) == 16)
      tag.tagForm = 1;
    else
    {
      tag.tagForm = 0;
    }
    	// Indexes 3 and 4 are read, so the array needs at least five bytes or parse throws
    	// ArrayIndexOutOfBoundsException.
    	if ((tlv[3] & 0x40) == 64)
    	{
    		tag.bit6 = true;
    	}
    	if ((tlv[3] & 0x20) == 32)
    	{
    		tag.bit5 = true;
    	}	
    	if ((tlv[3] & 0x10) == 16)
    	{
    		tag.bit4 = true;
    	}	
    	if ((tlv[3] & 0x8) == 8)
    	{
    		tag.bit3 = true;
    	}	
    	if ((tlv[4] & 0x8) == 8)
    	{
    		tag.bit3Second = true;
    	}
    	if ((tlv[4] & 0x4) == 4)
    	{
    		tag.bit2 = true;
    	}
    	
    return tag;
  }

  public String getValue() {
    return this.value;
  }

  public int getTagClass() {
    return this.tagClass;
  }

  public int getTagForm() {
    return this.tagForm;
  }
  
  public boolean isBit6(){
	  return bit6;
  }
  
  public boolean isBit5(){
	  return bit5;
  }
  
  public boolean isBit4(){
	  return bit4;
  }
  
  public boolean isBit3(){
	  return bit3;
  }
  
  public boolean isBit3Second(){
	  return bit3Second;
  }
  
  public boolean isBit2(){
	  return bit2;
  }
}
