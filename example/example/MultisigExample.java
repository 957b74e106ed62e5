/*
 * Example: a married 2-of-2 wallet on the stand-in regtest network of stubs/. Start the stand-in
 * first (see README); while this runs, type into the stand-in the two lines that it asks for.
 */
package example;

import io.talriria.wallet.core.btc.BTCTransaction;
import io.talriria.wallet.core.btc.BlockChainNetwork;
import io.talriria.wallet.core.btc.MultisigSendRequest;
import io.talriria.wallet.core.btc.MultisigTransactionSigner;
import io.talriria.wallet.core.btc.MultisigWallet;
import io.talriria.wallet.core.btc.MultisigWalletBalance;

import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

import org.bitcoinj.core.Address;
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
import org.bitcoinj.wallet.KeyChainGroup;
import org.bitcoinj.wallet.MarriedKeyChain;

import regtest.RegtestNetwork;

public class MultisigExample {

    public static void main(String[] args) throws Exception {
        NetworkParameters params = RegTestParams.get();

        // 1. The network, with the stand-in's twelve loopback addresses as seeds.
        BlockChainNetwork network = new BlockChainNetwork(Utils.currentTimeSeconds(), RegtestNetwork.SEEDS, params, "regtest");
        DownloadProgressTracker tracker = new DownloadProgressTracker();
        network.initializeBlockChainNetwork(tracker);

        // 2. The user's key chain, and the wallet's own chain married to the user's watching key.
        DeterministicKeyChain user = DeterministicKeyChain.builder().random(new SecureRandom()).build();
        MarriedKeyChain married = MarriedKeyChain.builder().random(new SecureRandom())
                .followingKeys(user.getWatchingKey().dropPrivateBytes().dropParent()).threshold(2).build();
        MultisigWallet wallet = new MultisigWallet("example", params, KeyChainGroup.builder(params).addChain(married).build());
        CountDownLatch funded = new CountDownLatch(1);
        wallet.addWalletListeners(
                (w, tx, prev, next) -> System.out.println("coins sent: " + tx.getTxId()),
                (w, tx, prev, next) -> {
                    System.out.println("coins received: " + tx.getValueSentToMe(w).toFriendlyString());
                    funded.countDown();
                });
        // Asked before the wallet joins the network: bitcoinj puts the married keys in the Bloom
        // filter that the peers get only if they are derived by then.
        Address address = wallet.currentReceiveAddress();
        network.addWallet(wallet);

        // 3. The chain.
        network.downloadBlockChainData();
        tracker.await();
        System.out.println("receive address: " + address);
        System.out.println("type in the stand-in: send " + address + " 1");

        // 4. The coins.
        funded.await();
        print(wallet.getWalletBalance());

        // 5. A spend, signed by the wallet's key and the user's.
        Transaction tx = new Transaction(params);
        tx.addOutput(Coin.parseCoin("0.4"), LegacyAddress.fromKey(params, new ECKey()));
        MultisigSendRequest request = MultisigSendRequest.forTx(tx);
        System.out.println("signed transaction: " + wallet.buildAndSignTransaction(request, new MultisigTransactionSigner(user)));
        System.out.println("transaction id: " + request.getTransaction().getTxId());

        // 6. Broadcast, and follow it until it is in a block.
        BTCTransaction transaction = new BTCTransaction(wallet.getWalletId(), request.getTransaction());
        CountDownLatch building = new CountDownLatch(1);
        transaction.addTransactionConfidenceListener((confidence, reason) -> {
            if (confidence.getConfidenceType() == ConfidenceType.BUILDING) {
                building.countDown();
            }
        });
        network.broadcastTransaction(request.getTransaction()).get();
        System.out.println("broadcast; type in the stand-in: mine 1");
        building.await();
        System.out.println("confidence: BUILDING");
        print(wallet.getWalletBalance());

        transaction.removeTransactionConfidenceListener();
        wallet.removeWalletListeners();
        // The peer group has no stop call here; its threads would keep the program running.
        System.exit(0);
    }

    private static void print(MultisigWalletBalance balance) {
        System.out.println("balance: estimated " + balance.getEstimated() + ", available " + balance.getAvailable()
                + ", estimated spendable " + balance.getEstimatedSpendable()
                + ", available spendable " + balance.getAvailableSpendable());
    }
}
