/*
 * Runs one BlockChainNetwork against a RegtestNetwork on loopback, set up once for the class and
 * kept in static fields that every test reads. Each test builds on what the earlier ones left: the
 * wallet is funded only after the chain is in, the spend is signed from that funded coin, and its
 * confidence reaches BUILDING only once it has been broadcast. Name order fixes that sequence, so
 * a test run alone fails.
 */
package io.talriria.wallet.core.btc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionConfidence.ConfidenceType;
import org.bitcoinj.core.Utils;
import org.bitcoinj.core.listeners.DownloadProgressTracker;
import org.bitcoinj.params.RegTestParams;
import org.bitcoinj.wallet.DeterministicKeyChain;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import regtest.RegtestNetwork;

/** The network jobs against the stand-in in stubs/, in the order a caller runs them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlockChainNetworkTest {

    private static final NetworkParameters PARAMS = RegTestParams.get();

    private static RegtestNetwork standIn;
    private static BlockChainNetwork network;
    private static DownloadProgressTracker tracker;
    private static DeterministicKeyChain user;
    private static MultisigWallet wallet;
    /**
     * Set by c_broadcastsASpend for d_confidenceReachesBuilding; it stays null if the broadcast
     * test has not run first.
     */
    private static Transaction spend;

    @BeforeClass
    public static void startNetwork() throws Exception {
        standIn = new RegtestNetwork();
        standIn.start();
        // The network's Context first: the wallet and the requests then read the same one.
        network = new BlockChainNetwork(Utils.currentTimeSeconds(), RegtestNetwork.SEEDS, PARAMS, "regtest");
        tracker = new DownloadProgressTracker();
        network.initializeBlockChainNetwork(tracker);
        user = DeterministicKeyChain.builder().random(new SecureRandom()).build();
        // The id "tracked" is the one b_tracksWallets looks up and d_confidenceReachesBuilding
        // hands to BTCTransaction.
        wallet = MultisigWalletTest.marriedWallet("tracked", user);
        // Derives the wallet's keys now, so that the Bloom filter the peers get already holds them.
        wallet.currentReceiveAddress();
        network.addWallet(wallet);
        // Only started here; a_downloadsTheChain waits on the tracker's future for the end.
        network.downloadBlockChainData();
    }

    /**
     * Polls every 100 ms and fails with "timed out" once 60 seconds pass without the condition
     * holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    @Test
    public void a_downloadsTheChain() throws Exception {
        assertEquals(standIn.height(), tracker.getFuture().get(60, TimeUnit.SECONDS).intValue());
        // Polled because the wallet's last seen height need not have caught up when the tracker's
        // future completes.
        await(() -> wallet.getLastBlockSeenHeight() == standIn.height());
    }

    @Test
    public void b_tracksWallets() throws Exception {
        assertSame(wallet, network.getWallet("tracked"));
        List<Transaction> received = new CopyOnWriteArrayList<>();
        wallet.addWalletListeners((w, tx, prev, next) -> { }, (w, tx, prev, next) -> received.add(tx));

        Transaction payment = standIn.send(wallet.currentReceiveAddress(), Coin.COIN);

        await(() -> !received.isEmpty());
        assertEquals(payment.getTxId(), received.get(0).getTxId());
        assertEquals("1", wallet.getWalletBalance().getAvailableSpendable());
        wallet.removeWalletListeners();

        MultisigWallet other = MultisigWalletTest.marriedWallet("other", user);
        network.addWallet(other);
        assertSame(other, network.getWallet("other"));
        network.removeWallet(other);
        assertNull(network.getWallet("other"));
    }

    @Test
    public void c_broadcastsASpend() throws Exception {
        Transaction tx = new Transaction(PARAMS);
        tx.addOutput(Coin.parseCoin("0.4"), LegacyAddress.fromKey(PARAMS, new ECKey()));
        MultisigSendRequest req = MultisigSendRequest.forTx(tx);
        // Spends from the one funded coin; the hex result is not needed, only the transaction
        // signed into req.
        wallet.buildAndSignTransaction(req, new MultisigTransactionSigner(user));

        // The broadcast future completes with the very transaction object that was signed.
        assertSame(tx, network.broadcastTransaction(req.getTransaction()).get(60, TimeUnit.SECONDS));
        spend = tx;
    }

    @Test
    public void d_confidenceReachesBuilding() throws Exception {
        BTCTransaction btc = new BTCTransaction("tracked", spend);
        List<ConfidenceType> heard = new CopyOnWriteArrayList<>();
        btc.addTransactionConfidenceListener((confidence, reason) -> heard.add(confidence.getConfidenceType()));

        standIn.mine(1);
        await(() -> heard.contains(ConfidenceType.BUILDING));

        btc.removeTransactionConfidenceListener();
        heard.clear();
        standIn.mine(1);
        // Waiting for the wallet to reach the new height gives a removed listener time to have
        // fired before checking that none did.
        await(() -> wallet.getLastBlockSeenHeight() == standIn.height());
        assertTrue(heard.isEmpty());
    }
}
