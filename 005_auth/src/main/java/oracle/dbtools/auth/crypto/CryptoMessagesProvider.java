/*
 * Turns a ciphertext string of the form payload~hmac back into a message of multi-valued string
 * pairs, and hands out builders for making new messages. decode splits the text on "~", decodes
 * both halves with Base64.safeBase64ToByteArray, rejects any encoding that is not canonical,
 * checks the HMAC through the CryptoProvider, and then decrypts and deserializes the payload.
 * Builders get the same serializer, encryption flag and crypto provider that decode uses.
 */
package oracle.dbtools.auth.crypto;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class CryptoMessagesProvider implements CryptoMessages {

	private final CryptoProvider crypto;
	private final boolean encrypt;
	private final Log log;
	private final MultiAssociativeArrays.Serializer<String, String> serializer = MultiAssociativeArrays.stringSerializer();
	
	/**
	 * Standard Constructor
	 * @param log the log
	 * @param keys the crypto keys
	 * @param secureEntropy the source of secure entropy
	 */
	public CryptoMessagesProvider( Log log , CryptoKeys keys, SecureEntropy secureEntropy){
		this(log, new CryptoProvider(keys, secureEntropy));
	}
	
	/**
	 * Injector constructor,
	 * @param log the log
	 * @param crypto the crypto provider
	 */
	@Inject
	CryptoMessagesProvider(Log log, CryptoProvider crypto){
		this.log = log;
		this.crypto = crypto;
		// Both constructors end here, so encrypt is always true and decode always decrypts a
		// verified payload before reading it.
		this.encrypt = true;
	}
	
	@Override
	public CryptoMessage.Builder builder() {
		return new CryptoMessageBuilder(
				this.serializer,
				this.encrypt,
				this.crypto);
	}

	@Override
	public CryptoMessage.Builder builder(CryptoMessage existing) {
		final CryptoMessage.Builder result = builder();
		// The new builder starts with the existing message's values copied in, and more can be
		// added before it is built.
		result.add(existing.payload());
		return result;
	}

	@Override
	public CryptoMessage decode(String ciphertext) {
		// "abc~def" gives two sections and goes on; "abc~" gives ["abc", ""] and "a~b~c" gives
		// three sections, and both are rejected by the check below.
		final String[] sections = ciphertext.split("~", -1); // -1 keeps empty sections		
		if(sections.length!=2 || sections[0].isEmpty() || sections[1].isEmpty()){
			log.fine("ciphertext missing ~ delimiter, could not decode");
			return null;
		}
		try{
			final byte[] payload = Base64.safeBase64ToByteArray(sections[0]);
			final byte[] hmac = Base64.safeBase64ToByteArray(sections[1]);
			// Re-encoding the decoded bytes and comparing the result with the input means only the
			// canonical text for a given byte array is accepted, so variant spellings of the same
			// bytes return null.
			if(!sections[0].equals(Base64.byteArrayToSafeBase64(payload)) || !sections[1].equals(Base64.byteArrayToSafeBase64(hmac))){
				log.fine("failed to decode a non-canonical ciphertext encoding");			
				return null;
			}
			// The HMAC is checked before decryption, so decrypt and deserialize only ever run on
			// payloads that pass verification.
			if(!crypto.verify(payload, hmac)){
				log.fine("failed to verify the ciphertext's hmac");
				return null;
			}else{
				final byte[] plaintext;
				try {
					plaintext = encrypt ? crypto.decrypt(payload): payload;
					final ByteArrayInputStream stream = new ByteArrayInputStream(plaintext);
					final MultiAssociativeArray<String, String> values = serializer.read(stream);
					return new CryptoMessageImpl(ciphertext, values);
				} catch (Throwable t) {
					throw new CryptoMessageException(t);
				}
			}
		}catch(IllegalArgumentException | ArrayIndexOutOfBoundsException e){
			log.fine(String.format("Failed to decoded the ciphertext with base64 encoding: %s", e.getMessage()));
			return null;
		}
	}
}
