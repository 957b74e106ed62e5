/*
 * Signs a sighash with the key that the key chain gives for a derivation path, returning the
 * signature together with a public-only copy of that key.
 */
package io.talriria.wallet.core.btc;

import java.util.List;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.signers.CustomTransactionSigner;
import org.bitcoinj.wallet.DeterministicKeyChain;

public class MultisigTransactionSigner extends CustomTransactionSigner {

	private DeterministicKeyChain keyChain;

	/**
	 * This constructor leaves keyChain null, and getSignature then fails on it.
	 */
	public MultisigTransactionSigner() {
	}

	public MultisigTransactionSigner(DeterministicKeyChain keyChain) {
		this.keyChain = keyChain;
	}

	@Override
	protected SignatureAndKey getSignature(Sha256Hash sighash, List<ChildNumber> derivationPath) {

		// Passing true creates the key if that path hasn't been derived yet.
		DeterministicKey deterministicKey = keyChain.getKeyByPath(derivationPath, true);

		// Private bytes and the parent are dropped from the returned key, so it carries public
		// data only.
		return new SignatureAndKey(deterministicKey.sign(sighash),
				deterministicKey.dropPrivateBytes().dropParent());

	}
}
