package org.bn.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* This annotation is used on class fields for assigning
* information how the specific field should be encoded/decoded.
* 
*/
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ASN1Element {

	/**
	 * Attribute used as identifier (reference) for specific field.
	 */
	String name() default "";

	/**
	 * Numeric representation of the field position.
	 */
	int order() default 0;

	/**
	 * Tag class of the field.
	 */
	int tagClass() default 128;

	/**
	 * This is numeric representation of field tag as is used for example in ASN.1 specifications.
	 */
	int tag() default 0;

	/**
	 * Marks whether the field has a default value.
	 */
	boolean hasDefaultValue() default false;

	/**
	 * Set this value to 'true' if current field is optional field in SEQUENCE or SET types. 
	 */
	boolean isOptional() default true;

	/**
	 * Marks whether current fields has implicit or explicit tagging behaviour.
	 */
	boolean isImplicitTag() default true;

	/**
	 * Marks whether the field is tagged.
	 */
	boolean hasTag() default false;
}
