/*
 * Holds the options for building and signing a multisig spend, with fields modeled on bitcoinj's
 * SendRequest. Instances come only from forTx or emptyWallet because the constructor is private.
 * Every field after that can be changed through setters. The completed and halfSigned flags only
 * record signing progress reported by callers, and nothing in the class acts on them. The fee
 * defaults are read from the bitcoinj Context bound to the current thread when a request is
 * created, so a Context must be set on that thread before either factory is called.
 */
package io.talriria.wallet.core.btc;

import io.talriria.wallet.core.btc.exception.InvalidNetworkParameterException;

import lombok.SneakyThrows;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Context;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.utils.ExchangeRate;
import org.bitcoinj.wallet.CoinSelector;
import org.bitcoinj.wallet.Wallet;
import org.bouncycastle.crypto.params.KeyParameter;

public class MultisigSendRequest {

    private Transaction transaction;
    private boolean emptyWallet = false;
    private Address changeAddress = null;
    /**
     * Copied once at construction, so later changes to the Context's fee settings don't reach an
     * existing request.
     */
    private Coin feePerKb = Context.get().getFeePerKb();
    private boolean ensureMinRequiredFee = Context.get().isEnsureMinRequiredFee();
    private boolean signInputs = true;
    /**
     * Package-private, so code in this package can set it directly as well as through
     * setCompleted.
     */
    boolean completed;
    private boolean halfSigned;
    private KeyParameter aesKey = null;
    private CoinSelector coinSelector = null;
    private boolean shuffleOutputs = true;
    /**
     * THROW is bitcoinj's mode that raises an error for inputs lacking signatures, rather than
     * filling them with placeholders.
     */
    private Wallet.MissingSigsMode missingSigsMode = Wallet.MissingSigsMode.THROW;
    private ExchangeRate exchangeRate = null;
    private String memo = null;
    /**
     * Public, so this can be set directly as well as through the setter.
     */
    public boolean recipientsPayFees = false;

    /**
     * Free-form identifier, null until setId is called.
     */
    private String id;


    private MultisigSendRequest() {
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Uses the given transaction as is, with no outputs added, and emptyWallet stays false.
     */
    public static MultisigSendRequest forTx(Transaction tx) {
        MultisigSendRequest req = new MultisigSendRequest();
        req.transaction = tx;
        return req;
    }

    @SneakyThrows
    public static MultisigSendRequest emptyWallet(Address destination) {
        MultisigSendRequest req = new MultisigSendRequest();
        final NetworkParameters networkParameters = destination.getParameters();
        // An address whose parameters are null is rejected before any transaction is built.
        if (networkParameters == null) {
            throw new InvalidNetworkParameterException("network is not valid.");
        } else {
            req.transaction = new Transaction(networkParameters);
        }
        // The output value is left at zero here, and this method sets no amount itself.
        req.transaction.addOutput(Coin.ZERO, destination);
        req.emptyWallet = true;
        return req;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isHalfSigned() {
        return this.halfSigned;
    }

    /**
     * Like completed, this is only stored, and this class never reads it.
     */
    public void setHalfSigned(boolean halfSigned) {
        this.halfSigned = halfSigned;
    }

    public Transaction getTransaction() {
        return this.transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public boolean isEmptyWallet() {
        return this.emptyWallet;
    }

    public void setEmptyWallet(boolean emptyWallet) {
        this.emptyWallet = emptyWallet;
    }

    public Address getChangeAddress() {
        return this.changeAddress;
    }

    public void setChangeAddress(Address changeAddress) {
        this.changeAddress = changeAddress;
    }

    public Coin getFeePerKb() {
        return this.feePerKb;
    }

    public void setFeePerKb(Coin feePerKb) {
        this.feePerKb = feePerKb;
    }

    public boolean isEnsureMinRequiredFee() {
        return this.ensureMinRequiredFee;
    }

    public void setEnsureMinRequiredFee(boolean ensureMinRequiredFee) {
        this.ensureMinRequiredFee = ensureMinRequiredFee;
    }

    public boolean isSignInputs() {
        return this.signInputs;
    }

    public void setSignInputs(boolean signInputs) {
        this.signInputs = signInputs;
    }

    public KeyParameter getAesKey() {
        return this.aesKey;
    }

    /**
     * A null value means no key is supplied for decrypting wallet keys.
     */
    public void setAesKey(KeyParameter aesKey) {
        this.aesKey = aesKey;
    }

    public CoinSelector getCoinSelector() {
        return this.coinSelector;
    }

    public void setCoinSelector(CoinSelector coinSelector) {
        this.coinSelector = coinSelector;
    }

    public boolean isShuffleOutputs() {
        return this.shuffleOutputs;
    }

    public void setShuffleOutputs(boolean shuffleOutputs) {
        this.shuffleOutputs = shuffleOutputs;
    }

    public Wallet.MissingSigsMode getMissingSigsMode() {
        return this.missingSigsMode;
    }

    public void setMissingSigsMode(Wallet.MissingSigsMode missingSigsMode) {
        this.missingSigsMode = missingSigsMode;
    }

    public ExchangeRate getExchangeRate() {
        return this.exchangeRate;
    }

    public void setExchangeRate(ExchangeRate exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getMemo() {
        return this.memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public boolean isRecipientsPayFees() {
        return this.recipientsPayFees;
    }

    public void setRecipientsPayFees(boolean recipientsPayFees) {
        this.recipientsPayFees = recipientsPayFees;
    }
}
