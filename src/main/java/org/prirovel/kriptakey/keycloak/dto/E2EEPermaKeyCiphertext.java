/*
 * Holds a ciphertext made under a permanent key. It records the partition, key ID, key version and
 * algorithm name, plus the Base64 ciphertext, MAC and IV, all as public fields.
 */
package org.prirovel.kriptakey.keycloak.dto;

public class E2EEPermaKeyCiphertext {

	public Integer partitionId;
	public String permanentKeyId;
	public Integer keyVersion;
	public String algo;
	public String b64Ciphertext;
	public String b64MAC;
	public String b64IV;
	
	/**
	 * Leaves every field null; callers then assign the public fields one by one.
	 */
	public E2EEPermaKeyCiphertext() {
		
	}
	
	public E2EEPermaKeyCiphertext(Integer partitionId,
			String permanentKeyId,
			Integer keyVersion,
			String algo,
			String b64Ciphertext,
			String b64MAC,
			String b64IV) {
		this.partitionId = partitionId;
		this.permanentKeyId = permanentKeyId;
		this.keyVersion = keyVersion;
		this.algo = algo;
		this.b64Ciphertext = b64Ciphertext;
		this.b64MAC = b64MAC;
		this.b64IV = b64IV;
	}
}
