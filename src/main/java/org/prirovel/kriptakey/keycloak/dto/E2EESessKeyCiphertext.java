/*
 * Holds an encrypted payload tied to an E2EE session and read from JSON. fromJSON maps the JSON
 * object onto the public fields with Jackson. The JSON keys ciphertext and metadata land in
 * b64Ciphertext and b64Metadata, and the other keys map by the same name.
 */
package org.prirovel.kriptakey.keycloak.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON properties with no matching field are skipped rather than failing the parse. Expected
 * properties that are missing stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class E2EESessKeyCiphertext {

	@JsonProperty("e2eeSessionId")
	public String e2eeSessionId;
	
	@JsonProperty("sessionKeyAlgo")
	public String sessionKeyAlgo;
	
	@JsonProperty("macAlgo")
	public String macAlgo;
	
	/**
	 * The JSON key is ciphertext, not the field name, so senders must use ciphertext.
	 */
	@JsonProperty("ciphertext")
	public String b64Ciphertext;
	
	@JsonProperty("metadata")
	public String b64Metadata;
	
	public E2EESessKeyCiphertext() {
		
	}
	
	public E2EESessKeyCiphertext(String e2eeSessionId,
			String sessionKeyAlgo,
			String macAlgo,
			String b64Ciphertext,
			String b64Metadata) {
		this.e2eeSessionId = e2eeSessionId;
		this.sessionKeyAlgo = sessionKeyAlgo;
		this.macAlgo = macAlgo;
		this.b64Ciphertext = b64Ciphertext;
		this.b64Metadata = b64Metadata;
	}
	
	/**
	 * Uses a fresh ObjectMapper on each call. For example, {"ciphertext":"abc","extra":1} yields
	 * b64Ciphertext "abc" with the other fields null. Malformed JSON surfaces as
	 * JsonProcessingException or JsonMappingException.
	 */
	public static E2EESessKeyCiphertext fromJSON(String json) throws JsonMappingException, JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(json, E2EESessKeyCiphertext.class);
	}
}
