package io.talriria.wallet.core.btc;

import io.talriria.wallet.core.btc.exception.InvalidTransactionException;
import io.talriria.wallet.core.btc.exception.RequestAlreadySignedException;
import io.talriria.wallet.core.btc.exception.SigningTransactionFailedException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.InsufficientMoneyException;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionConfidence;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.Script.ScriptType;
import org.bitcoinj.script.ScriptException;
import org.bitcoinj.script.ScriptPattern;
import org.bitcoinj.signers.TransactionSigner;
import org.bitcoinj.signers.TransactionSigner.ProposedTransaction;
import org.bitcoinj.utils.Threading;
import org.bitcoinj.wallet.CoinSelection;
import org.bitcoinj.wallet.CoinSelector;
import org.bitcoinj.wallet.DecryptingKeyBag;
import org.bitcoinj.wallet.KeyChainGroup;
import org.bitcoinj.wallet.RedeemData;
import org.bitcoinj.wallet.Wallet;
import org.bitcoinj.wallet.Wallet.BalanceType;
import org.bitcoinj.wallet.Wallet.CouldNotAdjustDownwards;
import org.bitcoinj.wallet.Wallet.DustySendRequested;
import org.bitcoinj.wallet.Wallet.ExceededMaxTransactionSize;
import org.bitcoinj.wallet.Wallet.MultipleOpReturnRequested;
import org.bitcoinj.wallet.listeners.WalletCoinsReceivedEventListener;
import org.bitcoinj.wallet.listeners.WalletCoinsSentEventListener;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultisigWallet extends Wallet {

    private static final Logger LOG = LoggerFactory.getLogger(MultisigWallet.class);

    private WalletCoinsSentEventListener sentListener;
    private WalletCoinsReceivedEventListener receivedListener;

    /**
     * Creates a new wallet with the given keychain group and no transactions.
     *
     * @param description       is kept in a field in the wallet. This description will be used as the wallet ID.
     * @param params            indicates the network to be used. TestNet3Params or RegTestParams, or MainNetParams.
     * @param keyChainGroup     keychain to be used with the wallet.
     */
    public MultisigWallet(String description, NetworkParameters params,
                          KeyChainGroup keyChainGroup) {
        // The description doubles as the wallet ID returned by getWalletId.
        super(params, keyChainGroup);

        this.setDescription(description);
        // Clearing from height 0 removes every transaction, so the wallet starts empty.
        super.clearTransactions(0);

    }

    /**
     * Listeners run on the thread that raises the event. The references are kept so
     * removeWalletListeners can detach them.
     */
    public void addWalletListeners(WalletCoinsSentEventListener sentListener,
                                   WalletCoinsReceivedEventListener receivedListener) {

        this.sentListener = sentListener;
        this.receivedListener = receivedListener;
        this.addCoinsReceivedEventListener(Threading.SAME_THREAD, this.receivedListener);
        this.addCoinsSentEventListener(Threading.SAME_THREAD, this.sentListener);
    }

    public String getWalletId() {
        return super.getDescription();
    }

    /**
     * Each balance is a plain decimal string in bitcoin units, with no exponent notation.
     */
    public MultisigWalletBalance getWalletBalance() {
        MultisigWalletBalance walletBalance = new MultisigWalletBalance();
        walletBalance.setAvailable(super.getBalance(BalanceType.AVAILABLE).toPlainString());
        walletBalance.setEstimated(super.getBalance(BalanceType.ESTIMATED).toPlainString());
        walletBalance.setAvailableSpendable(super.getBalance(BalanceType.AVAILABLE_SPENDABLE).toPlainString());
        walletBalance.setEstimatedSpendable(super.getBalance(BalanceType.ESTIMATED_SPENDABLE).toPlainString());

        return walletBalance;
    }

    /**
     * Fields are nulled after removal, so calling this twice, or before adding listeners, does
     * nothing.
     */
    public void removeWalletListeners() {

        if (this.sentListener != null) {
            this.removeCoinsSentEventListener(this.sentListener);
            this.sentListener = null;
        }

        if (this.receivedListener != null) {
            this.removeCoinsReceivedEventListener(this.receivedListener);
            this.receivedListener = null;
        }
    }

    /**
     * Builds, optionally signs, and returns the transaction as hex under the wallet lock.
     * userKeySigner may be null.
     */
    public String buildAndSignTransaction(MultisigSendRequest multisigSendRequest, TransactionSigner userKeySigner) {
        return this.buildAndSign(multisigSendRequest, userKeySigner);
    }

    /**
     * SneakyThrows lets checked exceptions such as InsufficientMoneyException leave callers
     * without being declared, so they must still expect them.
     */
    @SneakyThrows
    private String buildAndSign(MultisigSendRequest multisigSendRequest, TransactionSigner userKeySigner) {
        CoinSelection coinSelection = null;
        // The wallet lock is reentrant, so signRequestInputs can take it again from inside this
        // method.
        lock.lock();
        try {
            // check if the request has already been signed
            if (multisigSendRequest.isCompleted() || multisigSendRequest.isHalfSigned()) {
                throw new RequestAlreadySignedException("request has been signed already.");
            }

            // find out how much total output value, and retrieve total output request from multisig send request
            Coin totalOutputValue = Coin.ZERO;
            List<TransactionOutput> outputs = multisigSendRequest.getTransaction().getOutputs();
            for (TransactionOutput out : outputs) {
                totalOutputValue = totalOutputValue.add(out.getValue());
            }

            // find out how much total input value, and retrieve total input request from multisig send request
            Coin totalInputValue = Coin.ZERO;
            List<TransactionInput> inputs = multisigSendRequest.getTransaction().getInputs();
            for (TransactionInput input : inputs) {
                // Inputs with no connected output count as zero here, so selection gathers the
                // full output value and whatever those inputs are worth ends up as fee.
                if (input.getConnectedOutput() != null) {
                    totalInputValue = totalInputValue.add(input.getConnectedOutput().getValue());
                } else {
                    LOG.warn(
                            "SendRequest transaction already has inputs but we don't know how much they are worth - they will be added to fee.");
                }
            }

            // The amount coin selection must gather. For example, outputs of 50000 with a
            // connected input of 20000 give 30000.
            Coin value = totalOutputValue.subtract(totalInputValue);
            LOG.debug("total value of the transaction is : " + value);

            // if you are ensuring min required fee and not emptying the wallet, then we need to make sure that the
            // outputs of the request transaction are not too small
            if (multisigSendRequest.isEnsureMinRequiredFee() && !multisigSendRequest.isEmptyWallet()) {
                int opReturnCount = 0;
                for (TransactionOutput output : multisigSendRequest.getTransaction().getOutputs()) {
                    // the output is already small, throw exception.
                    if (output.isDust()) {
                        throw new DustySendRequested();
                    }
                    // if its an op return transaction, then increase the op return count.
                    if (ScriptPattern.isOpReturn(output.getScriptPubKey())) {
                        ++opReturnCount; // Only 1 OP_RETURN is allowed.
                    }
                }
                // can only recognize one op return output type in the send request.
                if (opReturnCount > 1) {
                    throw new MultipleOpReturnRequested();
                }
            }

            // retrieve all the eligible utxos to use as inputs.
            List<TransactionOutput> eligibleCandidates = getSpendCandidates();

            // variables to keep track of fee, coin selection status, and output changes.
            TransactionOutput bestChangeOutput = null;
            List<Coin> updatedOutputValues = null;

            if (!multisigSendRequest.isEmptyWallet()) {
                SelectionResult selection = selectCoins(multisigSendRequest, value,
                        multisigSendRequest.isEnsureMinRequiredFee(), eligibleCandidates);
                coinSelection = selection.selection;
                bestChangeOutput = selection.changeOutput;
                updatedOutputValues = selection.outputValues;
            } else {
                // an empty wallet transaction sends everything to its single output.
                if (multisigSendRequest.getTransaction().getOutputs().size() != 1) {
                    throw new InvalidTransactionException("Empty wallet TX must have a single output only.");
                }
                // use the coin selector of the request if given, otherwise the one of the wallet.
                CoinSelector selector = multisigSendRequest.getCoinSelector() == null ? coinSelector
                        : multisigSendRequest.getCoinSelector();
                // Asking for the maximum money amount makes the selector gather every eligible
                // output. The single output then receives the whole gathered value, and any fee
                // comes off it below.
                coinSelection = selector.select(params.getMaxMoney(), eligibleCandidates);
                multisigSendRequest.getTransaction().getOutput(0).setValue(coinSelection.valueGathered);
            }

            // setting the inputs for the transaction
            for (TransactionOutput selectedOutput : coinSelection.gathered)
                multisigSendRequest.getTransaction().addInput(selectedOutput);

            // The fee step of the empty-wallet path; on the other path selectCoins has already
            // paid the fee. At this point the inputs are present but unsigned, so the size is the
            // serialized length plus the estimated bytes needed to spend each selected output.
            if (multisigSendRequest.isEmptyWallet()) {
                // set the the fee required for a request to handle both 0 and non-0 fee case.
                Coin fee = multisigSendRequest.getFeePerKb() == null ? Coin.ZERO : multisigSendRequest.getFeePerKb();

                Transaction tx = multisigSendRequest.getTransaction();

                // check if minimum fee is required.
                boolean requiredMinFee = multisigSendRequest.isEnsureMinRequiredFee();
                // estimate the size in bytes.
                int size = tx.unsafeBitcoinSerialize().length + getInputBytes(coinSelection);

                // The fee is the per-kB rate scaled by bytes. For example, 10000 per kB over 250
                // bytes gives 10000 * 250 / 1000 = 2500.
                Coin totalFee = fee.multiply(size).divide(1000);

                // if minimum fee is needed to be ensured, and the fee is smaller
                // than the reference min fee, then we need to adjust the fee to included min fee.
                if (requiredMinFee && totalFee.compareTo(Transaction.REFERENCE_DEFAULT_MIN_TX_FEE) < 0) {
                    totalFee = Transaction.REFERENCE_DEFAULT_MIN_TX_FEE;
                }

                // adjust the first output after subtracting the transaction fee
                TransactionOutput output = tx.getOutput(0);
                output.setValue(output.getValue().subtract(totalFee));

                // ...unless thats dust or negative in which case its an error
                if (output.isDust())
                    throw new CouldNotAdjustDownwards();
            }

            // Set only when recipients pay fees: each output less its share of the fee.
            if (updatedOutputValues != null) {
                for (int i = 0; i < updatedOutputValues.size(); i++) {
                    multisigSendRequest.getTransaction().getOutput(i).setValue(updatedOutputValues.get(i));
                }
            }
            // The change output is appended after the request's outputs, so it stays last unless
            // shuffled.
            if (bestChangeOutput != null) {
                multisigSendRequest.getTransaction().addOutput(bestChangeOutput);
            }

            // Now shuffle the outputs to obfuscate which is the change.
            if (multisigSendRequest.isShuffleOutputs())
                multisigSendRequest.getTransaction().shuffleOutputs();

            // Now sign the inputs, thus proving that we are entitled to redeem the connected outputs.
            if (multisigSendRequest.isSignInputs())
                signRequestInputs(multisigSendRequest, userKeySigner);

            // check size
            final int size = multisigSendRequest.getTransaction().unsafeBitcoinSerialize().length;
            if (size > Transaction.MAX_STANDARD_TX_SIZE)
                throw new ExceededMaxTransactionSize();

            // set the confidence source and purpose
            multisigSendRequest.getTransaction().getConfidence().setSource(TransactionConfidence.Source.SELF);
            multisigSendRequest.getTransaction().setPurpose(Transaction.Purpose.USER_PAYMENT);
            multisigSendRequest.getTransaction().setExchangeRate(multisigSendRequest.getExchangeRate());
            multisigSendRequest.getTransaction().setMemo(multisigSendRequest.getMemo());

            // lets mark this sendrequest as signed, and maybe able to export as hex.
            multisigSendRequest.completed = true;

            return Hex.toHexString(multisigSendRequest.getTransaction().unsafeBitcoinSerialize());
        } finally {
            lock.unlock();
        }
    }

    @SneakyThrows
    private void signRequestInputs(MultisigSendRequest request, TransactionSigner userKeySigner) {
        lock.lock();
        try {
            // input arrays to loop through
            Transaction transaction = request.getTransaction();
            List<TransactionInput> inputs = transaction.getInputs();
            List<TransactionOutput> outputs = transaction.getOutputs();

            // Signing requires at least one input and one output.
            if (inputs.size() <= 0) {
                throw new InvalidTransactionException("input size cannot be equal or smaller than 0.");
            }

            if (outputs.size() <= 0) {
                throw new InvalidTransactionException("output size cannot be equal or smaller than 0.");
            }

            // have to decrypt using AES key if the wallet contains encrypted keys.
            DecryptingKeyBag bag = new DecryptingKeyBag(this, request.getAesKey());

            int numInputs = transaction.getInputs().size();

            for (int i = 0; i < numInputs; i++) {
                TransactionInput txIn = transaction.getInput(i);
                TransactionOutput connectedOutput = txIn.getConnectedOutput();
                // Inputs without a connected output are skipped and not given placeholders.
                if (connectedOutput != null) {
                    Script scriptPubKey = connectedOutput.getScriptPubKey();
                    // Inputs whose script already verifies are left untouched. Only the remaining
                    // inputs get placeholder scripts that the signers below fill in.
                    try {
                        // now check if the input is properly signed.
                        txIn.getScriptSig().correctlySpends(transaction, i, txIn.getWitness(),
                                connectedOutput.getValue(), connectedOutput.getScriptPubKey(),
                                Script.ALL_VERIFY_FLAGS);
                        continue;
                    } catch (ScriptException e) {
                        // input contained an incorrect signature
                        LOG.debug("input contained an incorrect signature.");
                    }
                    RedeemData redeemData = txIn.getConnectedRedeemData(bag);
                    if (redeemData == null) {
                        throw new InvalidTransactionException(
                                "Transaction exists in wallet that we cannot redeem:"
                                        + txIn.getOutpoint().getHash());
                    }
                    // The empty scripts reserve room for signatures using the first redeem key,
                    // and the signers replace them.
                    txIn.setScriptSig(scriptPubKey.createEmptyInputScript(redeemData.keys.get(0),
                            redeemData.redeemScript));
                    txIn.setWitness(scriptPubKey.createEmptyWitness(redeemData.keys.get(0)));
                }
            }

            // sign all inputs with the wallet's signers, then with the key given by the user.
            ProposedTransaction proposal = new ProposedTransaction(transaction);

            // Every wallet signer must succeed before the user key signs. Any failure aborts the
            // whole build.
            List<TransactionSigner> signers = this.getTransactionSigners();
            for (TransactionSigner s : signers) {
                if (!s.signInputs(proposal, bag)) {
                    throw new SigningTransactionFailedException("failed to sign transaction with owner key.");
                }
            }

            // With no user signer, only the wallet's own signers sign.
            if (userKeySigner != null) {
                if (!userKeySigner.signInputs(proposal, bag)) {
                    throw new SigningTransactionFailedException("failed to sign transaction with user key.");
                }
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Estimates the number of bytes needed to spend the selected outputs.
     */
    @SneakyThrows
    private int getInputBytes(CoinSelection selection) {
        int numberOfBytes = 0;
        for (TransactionOutput output : selection.gathered) {
            try {
                Script script = output.getScriptPubKey();
                ECKey key = null;
                Script redeemScript = null;

                // p2pkh and p2wpkh need the key of the wallet.
                // if it is a p2sh, the wallet must have the redeem script corresponds to the script hash.

                if (ScriptPattern.isP2PKH(script)) {
                    key = findKeyFromPubKeyHash(ScriptPattern.extractHashFromP2PKH(script), ScriptType.P2PKH);
                    if (key == null) {
                        throw new InvalidTransactionException("Key is null for P2PKH. "
                                + "Coin selection includes unspendable outputs");
                    }
                } else if (ScriptPattern.isP2WPKH(script)) {
                    key = findKeyFromPubKeyHash(ScriptPattern.extractHashFromP2WH(script), ScriptType.P2WPKH);
                    if (key == null) {
                        throw new InvalidTransactionException("Key is null for P2WPKH. "
                                + "Coin selection includes unspendable outputs");
                    }
                } else if (ScriptPattern.isP2SH(script)) {
                    RedeemData data = findRedeemDataFromScriptHash(ScriptPattern.extractHashFromP2SH(script));
                    redeemScript = data.redeemScript;
                    if (redeemScript == null) {
                        throw new InvalidTransactionException("RedeemScript is null. "
                                + "Coin selection includes unspendable outputs");
                    }
                }

                numberOfBytes += script.getNumberOfBytesRequiredToSpend(key, redeemScript);

            } catch (ScriptException e) {
                // If we get here it means an unknown or corrupt script for which we don't know the script sig size.
                throw new InvalidTransactionException(e);
            }
        }

        return numberOfBytes;
    }

    private void copyInputs(Transaction transaction, List<TransactionInput> inputs) {
        for (TransactionInput input : inputs) {
            transaction.addInput(new TransactionInput(super.params, transaction, input.bitcoinSerialize()));
        }
    }

    /**
     * Selects coins for the request, repeating until the collected fee covers the fee of the built transaction.
     */
    @SneakyThrows
    private SelectionResult selectCoins(MultisigSendRequest multisigSendRequest, Coin requestedOutputValue,
                                        boolean ensureMinRequiredFee, List<TransactionOutput> candidates) {
        // Selects coins for the requested value, rebuilding a trial transaction on each pass. The
        // pass ends once the fee carried into it is at least the fee computed for the transaction
        // it built. The first pass carries a zero fee.
        Coin additionalFee = Coin.ZERO;
        while (true) {
            SelectionResult result = new SelectionResult();

            Transaction transaction = new Transaction(params);

            // Copying through serialization gives the trial transaction its own input objects, so
            // each pass leaves the request's transaction unchanged.
            copyInputs(transaction, multisigSendRequest.getTransaction().getInputs());

            Coin total = requestedOutputValue;

            // When the wallet pays, the fee raises the amount to gather. When recipients pay, the
            // amount stays the same and the outputs shrink instead.
            if (!multisigSendRequest.recipientsPayFees) {
                total = total.add(additionalFee);
            }

            if (multisigSendRequest.recipientsPayFees) {
                result.outputValues = new ArrayList<>();
            }

            for (int i=0; i< multisigSendRequest.getTransaction().getOutputs().size(); i++){
                TransactionOutput output = new TransactionOutput(params, transaction,
                        multisigSendRequest.getTransaction().getOutputs().get(i).bitcoinSerialize(), 0);

                if (multisigSendRequest.recipientsPayFees) {
                    // The fee is split evenly and output 0 also takes the remainder. For example,
                    // a fee of 1001 over 3 outputs takes 333 from each, and 2 more from output 0.
                    output.setValue(output.getValue().subtract(
                            additionalFee.divide(multisigSendRequest.getTransaction().getOutputs().size())));
                    if (i == 0) {
                        output.setValue(output.getValue().subtract(
                                additionalFee.divideAndRemainder(multisigSendRequest.getTransaction().getOutputs().size())[1]));
                    }
                    result.outputValues.add(output.getValue());

                    // An output reduced below the dust limit cannot be sent, so the request fails.
                    if (output.getMinNonDustValue().isGreaterThan(output.getValue())) {
                        throw new CouldNotAdjustDownwards();
                    }
                }
                transaction.addOutput(output);
            }

            CoinSelector selector = multisigSendRequest.getCoinSelector() == null ? coinSelector
                    : multisigSendRequest.getCoinSelector();
            // Each pass hands the selector its own copy, so the shared candidate list is the same
            // on every pass.
            CoinSelection selection = selector.select(total, new LinkedList<TransactionOutput>(candidates));
            result.selection = selection;

            Coin change = selection.valueGathered.subtract(total);

            // Falling short throws with the missing amount, which is the negated change.
            if (selection.valueGathered.compareTo(total) < 0) {
                change = total.subtract(selection.valueGathered);
                throw new InsufficientMoneyException(change);
            }

            if (change.isGreaterThan(Coin.ZERO)) {
                // The value of the inputs is greater than what we want to send. Just like in real life then,
                // we need to create a change output for ourselves or we won't have anywhere to spend these coins.
                Address changeAddress = multisigSendRequest.getChangeAddress() == null ? currentChangeAddress()
                        : multisigSendRequest.getChangeAddress();
                TransactionOutput changeOutput = new TransactionOutput(params, transaction, change,
                        changeAddress);

                if (multisigSendRequest.recipientsPayFees) {
                    // figure out if it is dusty. if it is, then we need to smooth it.
                    if (changeOutput.isDust()) {
                        // raise the change to the dust limit and take the difference from the first output.
                        Coin coinsDestroyed = changeOutput.getMinNonDustValue().subtract(changeOutput.getValue());
                        changeOutput.setValue(changeOutput.getValue().add(coinsDestroyed));

                        TransactionOutput updatedOutput = transaction.getOutputs().get(0);
                        updatedOutput.setValue(updatedOutput.getValue().subtract(coinsDestroyed));
                        result.outputValues.set(0, updatedOutput.getValue());
                        if (updatedOutput.isDust()) {
                            throw new CouldNotAdjustDownwards();
                        }
                    }
                }

                // On the wallet-pays path, dusty change is dropped and its value is counted as
                // fee.
                if (!changeOutput.isDust()) {
                    transaction.addOutput(changeOutput);
                    result.changeOutput = changeOutput;
                } else {
                    // a dusty change is dropped and its value goes to the fee.
                    additionalFee = additionalFee.add(changeOutput.getValue());
                }
            }

            // add input
            for (TransactionOutput output : selection.gathered) {
                TransactionInput transactionInput = transaction.addInput(output);
                // The size below adds estimated spend bytes on top of the serialized length. These
                // inputs therefore have to be empty, or their script and witness bytes would be
                // counted twice.
                if (transactionInput.getScriptBytes().length != 0) {
                    throw new InvalidTransactionException("script exists already.");
                }
                if (transactionInput.hasWitness()) {
                    throw new InvalidTransactionException("input has witness.");
                }
            }

            int size = transaction.unsafeBitcoinSerialize().length + getInputBytes(selection);

            Coin fee = multisigSendRequest.getFeePerKb() == null ? Coin.ZERO : multisigSendRequest.getFeePerKb();
            // Here the floor applies to the per-kB rate before it is scaled by size.
            if (ensureMinRequiredFee && fee.compareTo(Transaction.REFERENCE_DEFAULT_MIN_TX_FEE) < 0) {
                fee = Transaction.REFERENCE_DEFAULT_MIN_TX_FEE;
            }

            fee = fee.multiply(size).divide(1000);

            if (!additionalFee.isLessThan(fee)) {
                return result;
            }
            // The next pass gathers, or deducts, this fee and rebuilds the transaction. That can
            // change the size and the change, so the fee is checked again.
            additionalFee = fee;
        }
    }

    @SneakyThrows
    private List<TransactionOutput> getSpendCandidates() {
        // Without a UTXO provider, candidates are the wallet's own unspent outputs that its keys
        // can sign for and whose parent transaction is mature.
        List<TransactionOutput> candidates;
        if (super.getUTXOProvider() == null) {
            candidates = new ArrayList<TransactionOutput>(super.myUnspents.size());
            for (TransactionOutput out : super.myUnspents) {

                // can sign for the scriptPubKey, it means the output is spendable from the keychain on the wallet.
                Script scriptPubKey = out.getScriptPubKey();
                if (canSignFor(scriptPubKey)) {
                    if (out.getParentTransaction() == null) {
                        throw new InvalidTransactionException("transaction parent cannot be null.");
                    }
                    if (out.getParentTransaction().isMature())
                        candidates.add(out);
                }
            }
        } else {
            // With a UTXO provider, candidates come from the provider instead.
            candidates = calculateAllSpendCandidatesFromUTXOProvider(true);
        }

        return candidates;
    }

    /**
     * outputValues is set only when recipients pay fees. changeOutput stays null when there is no
     * change or the change was dropped as dust.
     */
    private static class SelectionResult {
        private CoinSelection selection;
        private TransactionOutput changeOutput;
        private List<Coin> outputValues;
    }

}
