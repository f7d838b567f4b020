/*
 * Wraps an RSA public key and exports it as a JSON Web Key marked for signing. A key can arrive as
 * base64 modulus and exponent strings, as a base64 X.509 certificate, or as encoded public-key
 * bytes. generatePublicKey builds the java.security.PublicKey from the strings, and getExponent
 * and getModulus work the other way, deriving the strings from the built key and caching them. The
 * setters write each value to its field and to the inherited data map, under the same keys
 * initialize reads, so the map and the fields stay in step.
 */
package com.adventnet.iam;

import com.zoho.protobuf.ByteString;
import com.zoho.resource.CodecUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class JWPublicKey extends VO {
	public static final Logger LOGGER = Logger.getLogger(JWPublicKey.class.getName());
	String exponent = null;
	String  modulus = null;
	String  base64EncodedPublicKey = null;
	/**
	 * Stays null until a build succeeds; while it is null, getPublicKey retries the build on each
	 * call.
	 */
	PublicKey publicKey;
    String keyId;

    public JWPublicKey()	{
	}

    public JWPublicKey(Map<String, Object> map) {
        super(map);
        initialize(map);
    }

        @Override
	public void initialize(Map<String, Object> map) {
		super.initialize(map);
        this.keyId = (String) map.get("kID");
        this.exponent = (String) map.get("exponent");
        this.modulus = (String) map.get("modulus");
        this.base64EncodedPublicKey = (String) map.get("public_key");
        generatePublicKey();
	}
	
    /**
     * Only stores the strings and the kid; the key is built on the first getPublicKey call. data
     * is replaced first because the setters write into it.
     */
    public JWPublicKey(String exponent, String modulus, String kid)	{
        data = new HashMap(3);
                setExponent(exponent);
                setModulus(modulus);
                setKid(kid);
        }
        
    /**
     * The string must be a base64 X.509 certificate, not a bare key, because generatePublicKey
     * passes the decoded bytes to a CertificateFactory.
     */
    public JWPublicKey(String base64EncodedPublicKey,String kid) {
        data = new HashMap(2);
                setBase64EncodedPublicKey(base64EncodedPublicKey);
                setKid(kid);
        }
        
    /**
     * Builds the RSA key here from X.509-encoded key bytes. The getExponent and getModulus calls
     * then fill those fields and their data entries from the key. If the algorithm or key spec
     * fails, the error is logged and exponent, modulus and keyId all stay null.
     */
    public JWPublicKey(ByteString pubByteArray, String kid) {
            data = new HashMap(3);
                try {
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubByteArray.toByteArray());
                    this.publicKey = keyFactory.generatePublic(keySpec);
                    getExponent();
                    getModulus();
                    this.keyId = kid;
                }
                catch (NoSuchAlgorithmException | InvalidKeySpecException e)
                {
                    LOGGER.log(Level.SEVERE, "Exception while creating public key ", e);
                }
            }
	
    public void setExponent(String exponent) {
        data.put("exponent", exponent);
		this.exponent = exponent;
	}
    public void setModulus(String modulus) {
                data.put("modulus", modulus);
		this.modulus = modulus;
	}
    public void setKid(String kid) {
                data.put("kID", kid);
                keyId = kid;
        }
        
        public void setBase64EncodedPublicKey(String base64EncodedPublicKey) {
                data.put("public_key", base64EncodedPublicKey);
                this.base64EncodedPublicKey = base64EncodedPublicKey;
	}
	
	/**
	 * Being synchronized and returning early once a key exists, it builds the key at most once
	 * even with concurrent callers. When both are present, a certificate string takes precedence
	 * over modulus and exponent. Any exception is logged and leaves publicKey null.
	 */
	public synchronized void generatePublicKey() {
		if(publicKey != null) return;
		try { 
			if( base64EncodedPublicKey != null ) { 
				byte[] pubKeyBytes = CodecUtil.BASE64_DECODE(base64EncodedPublicKey);
				CertificateFactory cf = CertificateFactory.getInstance("X509");
				X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(pubKeyBytes));
				publicKey = cert.getPublicKey();
				return;
			}
			KeyFactory kf =  KeyFactory.getInstance("RSA");
			// Signum 1 reads the decoded bytes as an unsigned big-endian number, so a single byte
			// 0x80 becomes 128 rather than -128.
			BigInteger mod = new BigInteger(1, CodecUtil.BASE64_DECODE(this.modulus));
			BigInteger exp = new BigInteger(1, CodecUtil.BASE64_DECODE(this.exponent));
			publicKey = kf.generatePublic(new RSAPublicKeySpec(mod, exp));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while creating public key {0}, modulus {1}, exponent {2} exception {3}"
					,new Object[] {base64EncodedPublicKey, modulus, exponent, e});
		}
	}
	
	public PublicKey getPublicKey() {
        if(publicKey == null) {
            generatePublicKey();
        }
		return publicKey;
	}

    public String getExponent () {
        if(exponent != null) return exponent;
        // Computed from the key on first use and cached through setExponent, which also records it
        // in data. A non-RSA key, or a key that failed to build, yields null.
        if(getPublicKey() != null && getPublicKey() instanceof RSAPublicKey) {
            setExponent(CodecUtil.BASE64_URL_ENCODE(((RSAPublicKey)(publicKey)).getPublicExponent().toByteArray()));
            return exponent;
        }
        return null;
    }
    public String getModulus () {
        if(this.modulus != null) return this.modulus;
        if(getPublicKey() != null && getPublicKey() instanceof RSAPublicKey) {
            // Takes the same lazy path as getExponent. toByteArray gives the two's-complement
            // form, so a modulus whose top bit is set is encoded with a leading zero byte.
            setModulus(CodecUtil.BASE64_URL_ENCODE(((RSAPublicKey)(getPublicKey())).getModulus().toByteArray()));
            return modulus;
        }
        return null;
    }
    public JSONObject getAsJSON() {
        // kty, alg and use are fixed values; e and n come from the lazy getters and are null when
        // no RSA key could be built.
        JSONObject keyObj = new JSONObject();
        keyObj.put("kty", "RSA");
        keyObj.put("alg", "RS256");
        keyObj.put("use", "sig");
        keyObj.put("kid", keyId);
        keyObj.put("e", getExponent());
        keyObj.put("n", getModulus());
        return keyObj;
    }
}
