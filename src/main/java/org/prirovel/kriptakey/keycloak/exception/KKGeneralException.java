/*
 * A checked exception for general failures. Its four constructors cover the standard message and
 * cause forms.
 */
package org.prirovel.kriptakey.keycloak.exception;

public class KKGeneralException extends Exception {
	
	public KKGeneralException(){}
	
	public KKGeneralException(String message){
		super(message);
	}

	public KKGeneralException(String message, Throwable cause){
		super(message, cause);
	}
	
	public KKGeneralException(Throwable cause){
		super(cause);
	}
}
