/*
 * Stand-in (VPN driver library): WireGuard keys, X25519 with the JDK's XDH, in Base64 as `wg`
 * writes them; signatures with the same keys are XEdDSA (curve25519-java).
 */
package com.elvevik.nodal.core.lib.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Base64;

import javax.crypto.KeyAgreement;

import org.whispersystems.curve25519.Curve25519;

public final class Keys {

	private static final SecureRandom RANDOM = new SecureRandom();

	public final static class KeyPair {
		private final byte[] privateKey;
		private final byte[] publicKey;

		private KeyPair(byte[] privateKey, byte[] publicKey) {
			this.privateKey = privateKey;
			this.publicKey = publicKey;
		}

		public String getBase64PrivateKey() {
			return Base64.getEncoder().encodeToString(privateKey);
		}

		public String getBase64PublicKey() {
			return Base64.getEncoder().encodeToString(publicKey);
		}

		/** An XEdDSA signature (64 bytes) of the data. */
		public byte[] sign(byte[] data) {
			return Curve25519.getInstance(Curve25519.JAVA).calculateSignature(privateKey, data);
		}
	}

	private Keys() {
	}

	/** A new key pair; the private key is clamped as `wg genkey` does. */
	public static KeyPair genkey() {
		var priv = new byte[32];
		RANDOM.nextBytes(priv);
		priv[0] &= 248;
		priv[31] &= 127;
		priv[31] |= 64;
		return pubkey(priv);
	}

	/** The key pair of a private key: its public key is X25519(private, 9). */
	public static KeyPair pubkey(byte[] privateKey) {
		try {
			var kf = KeyFactory.getInstance("XDH");
			var priv = kf.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey));
			var base = kf.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)));
			var ka = KeyAgreement.getInstance("XDH");
			ka.init(priv);
			ka.doPhase(base, true);
			return new KeyPair(privateKey.clone(), ka.generateSecret());
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Not an X25519 private key.", e);
		}
	}

	/**
	 * Whether sig (Base64) is the signature of data (its UTF-8 bytes) by the holder of the
	 * private key of publicKey (Base64).
	 */
	public static boolean verifyBase64(String publicKey, String data, String sig) {
		try {
			return Curve25519.getInstance(Curve25519.JAVA).verifySignature(Base64.getDecoder().decode(publicKey),
					data.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(sig));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
