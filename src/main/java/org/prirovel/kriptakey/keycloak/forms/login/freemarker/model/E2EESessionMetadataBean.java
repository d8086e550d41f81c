/*
 * Holds E2EE session metadata for JSON output. The constructor fixes the session ID, OAEP label
 * and public key, and the client ID and name are added later through setters. Jackson writes the
 * getters under the names in their JsonProperty annotations.
 */
package org.prirovel.kriptakey.keycloak.forms.login.freemarker.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class E2EESessionMetadataBean {

	private String e2eeSessionId;
	private String publicKey;
	private String oaepLabel;
	private String clientId;
	private String clientName;
	
	/**
	 * The argument order is not the field order: the label comes second and the public key third.
	 * Swapping them at a call site would silently put the key in oaepLabel. The client fields
	 * start null until the setters run.
	 */
	public E2EESessionMetadataBean(String sessionId, String label, String pubKey) {
        this.e2eeSessionId = sessionId;
        this.oaepLabel = label;
        this.publicKey = pubKey;
        this.clientId = null;
        this.clientName = null;
    } 
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	@JsonProperty("clientId")
	public String getClientId() {
		return this.clientId;
	}
	
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	
	@JsonProperty("clientName")
	public String getClientName() {
		return this.clientName;
	}
	
	/**
	 * The getter names getSessionId and getLabel differ from the output names. The annotations
	 * keep the JSON keys as e2eeSessionId and oaepLabel.
	 */
	@JsonProperty("e2eeSessionId")
    public String getSessionId() {
        return e2eeSessionId;
    } 
	
	@JsonProperty("oaepLabel")
    public String getLabel() {
       return oaepLabel;
    }
	
	@JsonProperty("publicKey")
	public String getPublicKey() {
        return publicKey;
    }
	
}
