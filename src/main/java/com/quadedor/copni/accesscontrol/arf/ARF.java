package com.quadedor.copni.accesscontrol.arf;

import org.bn.annotations.ASN1Module;

/**
 * ASN.1 module that holds the access rule types.
 */
@ASN1Module(   isImplicitTags =  false, name = "ARF" )
public class ARF {
}
