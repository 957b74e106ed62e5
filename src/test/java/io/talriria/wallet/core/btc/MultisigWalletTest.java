/*
 * Tests MultisigWallet offline: before each test a fresh Context, a random user key chain and a
 * married 2-of-2 wallet are built, the wallet is attached to an in-memory BlockChain, and one coin
 * is paid to it in a solved block. The tests sign send requests with a MultisigTransactionSigner
 * over the user's chain and check outputs, change and fee; the helpers total outputs by address or
 * ownership, run every input script, and hold the fee to the serialized size.
 */
package io.talriria.wallet.core.btc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.talriria.wallet.core.btc.exception.InvalidTransactionException;
import io.talriria.wallet.core.btc.exception.RequestAlreadySignedException;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Block;
import org.bitcoinj.core.BlockChain;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Context;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.InsufficientMoneyException;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.params.RegTestParams;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.script.ScriptException;
import org.bitcoinj.store.MemoryBlockStore;
import org.bitcoinj.wallet.DeterministicKeyChain;
import org.bitcoinj.wallet.KeyChainGroup;
import org.bitcoinj.wallet.MarriedKeyChain;
import org.bitcoinj.wallet.Wallet;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;

public class MultisigWalletTest {

    private static final NetworkParameters PARAMS = RegTestParams.get();
    /**
     * assertFeeFitsSize holds each checked fee to this rate per 1000 bytes, so the requests it
     * checks are taken to use it.
     */
    private static final Coin RATE = Transaction.DEFAULT_TX_FEE;

    private DeterministicKeyChain user;
    private MultisigWallet wallet;
    private BlockChain chain;
    /**
     * Counts fundings so each funding input spends a different made-up outpoint and each funding
     * transaction gets its own txid.
     */
    private int funding;

    /** A married 2-of-2 wallet, as the library's callers build it. */
    static MultisigWallet marriedWallet(String id, DeterministicKeyChain user) {
        // The wallet's chain follows the user's watching key with private bytes and parent
        // dropped, and threshold 2 makes every output need a signature from both chains.
        MarriedKeyChain married = MarriedKeyChain.builder().random(new SecureRandom())
                .followingKeys(user.getWatchingKey().dropPrivateBytes().dropParent()).threshold(2).build();
        return new MultisigWallet(id, PARAMS, KeyChainGroup.builder(PARAMS).addChain(married).build());
    }

    @Before
    public void setUp() throws Exception {
        new Context(PARAMS);
        user = DeterministicKeyChain.builder().random(new SecureRandom()).build();
        wallet = marriedWallet("wallet-1", user);
        chain = new BlockChain(PARAMS, wallet, new MemoryBlockStore(PARAMS));
        fund(Coin.COIN);
    }

    /** Pays the wallet's receive address in a new block on the chain. */
    private void fund(Coin value) throws Exception {
        Transaction tx = new Transaction(PARAMS);
        // The outpoint and empty script are made up; an SPV BlockChain does not look up the inputs
        // of the transactions it is given, so the block still connects.
        tx.addInput(Sha256Hash.of(new byte[] {(byte) ++funding}), 0, new ScriptBuilder().build());
        tx.addOutput(value, wallet.currentReceiveAddress());
        // solve finds a nonce that meets the block's target, and chain.add returns true only if
        // the block joins the chain.
        Block block = chain.getChainHead().getHeader().createNextBlock(null);
        block.addTransaction(tx);
        block.solve();
        assertTrue(chain.add(block));
    }

    private static Address randomAddress() {
        return LegacyAddress.fromKey(PARAMS, new ECKey());
    }

    private static Coin sum(Transaction tx, Predicate<TransactionOutput> which) {
        Coin sum = Coin.ZERO;
        for (TransactionOutput out : tx.getOutputs()) {
            if (which.test(out)) {
                sum = sum.add(out.getValue());
            }
        }
        return sum;
    }

    private static Coin valueTo(Transaction tx, Address address) {
        return sum(tx, out -> address.equals(out.getScriptPubKey().getToAddress(PARAMS)));
    }

    /**
     * Counts every output the wallet owns, which in these tests is only the change, since
     * recipients are fresh random addresses.
     */
    private Coin change(Transaction tx) {
        return sum(tx, out -> out.isMine(wallet));
    }

    /**
     * Runs every input's script against the output it spends with all verify flags; any
     * ScriptException, such as from a missing second signature, makes it false.
     */
    private static boolean fullySigned(Transaction tx) {
        try {
            for (TransactionInput in : tx.getInputs()) {
                TransactionOutput spent = in.getConnectedOutput();
                in.getScriptSig().correctlySpends(tx, in.getIndex(), in.getWitness(), spent.getValue(),
                        spent.getScriptPubKey(), Script.ALL_VERIFY_FLAGS);
            }
            return true;
        } catch (ScriptException e) {
            return false;
        }
    }

    /** The fee paid covers the signed size at the request's rate, and no more than a few bytes over. */
    private static void assertFeeFitsSize(Transaction tx) {
        long size = tx.unsafeBitcoinSerialize().length;
        long fee = tx.getFee().value;
        // Integer division rounds both bounds down; at a rate of 100,000 satoshis per kB a
        // 370-byte transaction must pay from 37,000 to 37,800 satoshis.
        assertTrue("fee " + fee + " for " + size + " bytes", fee >= RATE.value * size / 1000);
        assertTrue("fee " + fee + " for " + size + " bytes", fee <= RATE.value * (size + 8) / 1000);
    }

    private MultisigSendRequest request(Coin... values) {
        Transaction tx = new Transaction(PARAMS);
        for (Coin value : values) {
            tx.addOutput(value, randomAddress());
        }
        return MultisigSendRequest.forTx(tx);
    }

    @Test
    public void walletPaysTheFee() {
        Address recipient = randomAddress();
        Transaction tx = new Transaction(PARAMS);
        tx.addOutput(Coin.parseCoin("0.3"), recipient);
        MultisigSendRequest req = MultisigSendRequest.forTx(tx);

        String hex = wallet.buildAndSignTransaction(req, new MultisigTransactionSigner(user));

        assertEquals(Hex.toHexString(req.getTransaction().unsafeBitcoinSerialize()), hex);
        assertTrue(req.isCompleted());
        assertEquals(Coin.parseCoin("0.3"), valueTo(tx, recipient));
        // Change is the one coin less the 0.3 paid and the fee, so no value goes missing between
        // inputs and outputs.
        assertEquals(Coin.COIN.subtract(Coin.parseCoin("0.3")).subtract(tx.getFee()), change(tx));
        assertFeeFitsSize(tx);
        assertTrue(fullySigned(tx));

        // A request without a rate pays the reference minimum.
        MultisigSendRequest noRate = request(Coin.parseCoin("0.1"));
        // With no rate, the check below asks for at least one satoshi per serialized byte.
        noRate.setFeePerKb(null);
        wallet.buildAndSignTransaction(noRate, new MultisigTransactionSigner(user));
        assertTrue(noRate.getTransaction().getFee().value >= noRate.getTransaction().unsafeBitcoinSerialize().length);
    }

    @Test
    public void recipientsPayTheFee() {
        MultisigSendRequest req = request(Coin.parseCoin("0.3"), Coin.parseCoin("0.2"));
        // Shuffling off keeps the outputs in the order added, which the index-based checks need.
        req.setShuffleOutputs(false);
        req.setRecipientsPayFees(true);

        wallet.buildAndSignTransaction(req, new MultisigTransactionSigner(user));

        Transaction tx = req.getTransaction();
        Coin fee = tx.getFee();
        // The fee is split between the two recipients and the first also takes the odd satoshi:
        // with a fee of 22,501 the first loses 11,251 and the second 11,250.
        assertEquals(Coin.parseCoin("0.3").subtract(fee.divide(2)).subtract(fee.divideAndRemainder(2)[1]),
                tx.getOutput(0).getValue());
        assertEquals(Coin.parseCoin("0.2").subtract(fee.divide(2)), tx.getOutput(1).getValue());
        // Since the recipients bore the fee, the change is exactly the one coin less the 0.5 sent.
        assertEquals(Coin.parseCoin("0.5"), change(tx));
        assertFeeFitsSize(tx);
        assertTrue(fullySigned(tx));
    }

    @Test
    public void emptyWalletSendsAllCoinsLessTheFee() throws Exception {
        // A second funding makes 1.5 in two outputs, so emptying the wallet needs two inputs.
        fund(Coin.parseCoin("0.5"));
        Address destination = randomAddress();
        MultisigSendRequest req = MultisigSendRequest.emptyWallet(destination);
        req.setEnsureMinRequiredFee(false);

        wallet.buildAndSignTransaction(req, new MultisigTransactionSigner(user));

        Transaction tx = req.getTransaction();
        assertEquals(1, tx.getOutputs().size());
        assertEquals(2, tx.getInputs().size());
        assertEquals(Coin.parseCoin("1.5").subtract(tx.getFee()), valueTo(tx, destination));
        assertFeeFitsSize(tx);
        assertTrue(fullySigned(tx));
    }

    @Test
    public void balanceAndListeners() throws Exception {
        AtomicInteger received = new AtomicInteger();
        // Only the second listener, the one for received coins, counts.
        wallet.addWalletListeners((w, tx, prev, next) -> { }, (w, tx, prev, next) -> received.incrementAndGet());
        fund(Coin.parseCoin("0.25"));
        assertEquals(1, received.get());

        MultisigWalletBalance balance = wallet.getWalletBalance();
        // One coin from setUp plus 0.25, all confirmed, so the four balance figures agree.
        assertEquals("1.25", balance.getEstimated());
        assertEquals("1.25", balance.getAvailable());
        assertEquals("1.25", balance.getEstimatedSpendable());
        assertEquals("1.25", balance.getAvailableSpendable());

        wallet.removeWalletListeners();
        fund(Coin.parseCoin("0.25"));
        // Still 1: the removed listener no longer hears of the new coins.
        assertEquals(1, received.get());
    }

    @Test
    public void errorPaths() {
        MultisigSendRequest signed = request(Coin.parseCoin("0.1"));
        wallet.buildAndSignTransaction(signed, new MultisigTransactionSigner(user));
        assertThrows(RequestAlreadySignedException.class,
                () -> wallet.buildAndSignTransaction(signed, new MultisigTransactionSigner(user)));

        assertThrows(InsufficientMoneyException.class,
                () -> wallet.buildAndSignTransaction(request(Coin.parseCoin("2")), new MultisigTransactionSigner(user)));
        assertThrows(Wallet.DustySendRequested.class,
                () -> wallet.buildAndSignTransaction(request(Coin.valueOf(100)), new MultisigTransactionSigner(user)));

        MultisigSendRequest twoOutputs = MultisigSendRequest.emptyWallet(randomAddress());
        twoOutputs.getTransaction().addOutput(Coin.parseCoin("0.1"), randomAddress());
        // An empty-wallet request with a second output is refused as invalid.
        assertThrows(InvalidTransactionException.class,
                () -> wallet.buildAndSignTransaction(twoOutputs, new MultisigTransactionSigner(user)));

        MultisigSendRequest halfSigned = request(Coin.parseCoin("0.1"));
        // With a null signer the request still builds, but its inputs lack the signatures the
        // 2-of-2 scripts need.
        wallet.buildAndSignTransaction(halfSigned, null);
        assertFalse(fullySigned(halfSigned.getTransaction()));
    }
}
