/*
 * Sets up and runs a bitcoinj SPV node for a set of multisig wallets. The constructor creates the
 * Context. initializeBlockChainNetwork builds the block store, chain and peer group, and it must
 * run before downloadBlockChainData, addWallet, removeWallet or broadcastTransaction, because
 * those use peerGroup and blockChain, which stay null until then. Each added wallet goes to the
 * chain, to the peer group and into a concurrent map keyed by wallet id.
 */
package io.talriria.wallet.core.btc;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.apache.commons.lang3.SystemUtils;
import org.bitcoinj.core.BlockChain;
import org.bitcoinj.core.CheckpointManager;
import org.bitcoinj.core.Context;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.PeerGroup;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.listeners.DownloadProgressTracker;
import org.bitcoinj.net.discovery.DnsDiscovery;
import org.bitcoinj.store.SPVBlockStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockChainNetwork {

    private static final Logger logger = LoggerFactory.getLogger(BlockChainNetwork.class);

    private PeerGroup peerGroup;

    private BlockChain blockChain;

    private Context context;

    /**
     * A bitcoinj fast-catchup time in seconds, used both as the checkpoint cutoff and as the peer
     * group's catch-up time.
     */
    private long fastCatchupTimeSecs;

    private DownloadProgressTracker downloadProgressTracker;

    private String[] dnsSeeds;

    private NetworkParameters networkParameters;

    private String checkpointsName;

    /**
     * If two wallets share an id, the later one replaces the earlier in this map, while both stay
     * added to the chain and peer group.
     */
    private Map<String, MultisigWallet> wallets = new ConcurrentHashMap<>();

    public BlockChainNetwork(long catchupTime, String[] dnsSeeds, NetworkParameters networkParameters, String checkpointsName) {
        this.fastCatchupTimeSecs = catchupTime;
        this.dnsSeeds = dnsSeeds;
        this.networkParameters = networkParameters;
        this.checkpointsName = checkpointsName;

        context = new Context(networkParameters);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Starts the peers, then downloads the chain, reporting progress to the tracker given at
     * initialization.
     */
    public void downloadBlockChainData() {
        peerGroup.start();
        peerGroup.startBlockChainDownload(downloadProgressTracker);
    }

    /**
     * The chain delivers blocks to the wallet, and the peer group includes the wallet's keys in
     * the filters it sends to peers.
     */
    public void addWallet(MultisigWallet wallet) {
        blockChain.addWallet(wallet);
        peerGroup.addWallet(wallet);
        wallets.put(wallet.getWalletId(), wallet);
    }

    public void removeWallet(MultisigWallet wallet) {
        blockChain.removeWallet(wallet);
        peerGroup.removeWallet(wallet);
        wallets.remove(wallet.getWalletId());
    }

    /**
     * Returns null when no wallet was added under that id.
     */
    public MultisigWallet getWallet(String walletId) {
        return wallets.get(walletId);
    }

    @SneakyThrows
    public void initializeBlockChainNetwork(DownloadProgressTracker downloadProgressTracker) {
        this.downloadProgressTracker = downloadProgressTracker;

        // A new random name on each call means the block store always starts empty and chain data
        // is never reused. The delete only covers a name clash; the file goes when the JVM exits.
        File chainFile = new File(SystemUtils.USER_HOME, (IDGenerator.randomUUID().toString() + ".spvchain"));
        if (chainFile.exists()) {
            chainFile.delete();
        }
        chainFile.deleteOnExit();
        logger.info("created blockchain file, location = {}.", chainFile.getAbsolutePath());

        // The new store begins at the network's genesis block unless a checkpoint is applied
        // below.
        final SPVBlockStore blockStore = new SPVBlockStore(this.networkParameters, chainFile);

        File checkpointFile = new File(SystemUtils.USER_HOME, checkpointsName + ".checkpoints");

        // Without the checkpoint file the chain syncs from genesis. With it, the store is seeded
        // with the last checkpoint before fastCatchupTimeSecs.
        if (checkpointFile.exists()) {
            CheckpointManager.checkpoint(this.networkParameters, new FileInputStream(checkpointFile),
                    blockStore, fastCatchupTimeSecs);
        }
        this.blockChain = new BlockChain(context, blockStore);
        this.peerGroup = new PeerGroup(this.networkParameters, this.blockChain);
        // Uses the given DNS seeds when there are any, and otherwise the default seeds of the
        // network parameters.
        if (this.dnsSeeds != null && this.dnsSeeds.length != 0) {
            this.peerGroup.addPeerDiscovery(new DnsDiscovery(this.dnsSeeds, this.networkParameters));
        } else {
            this.peerGroup.addPeerDiscovery(new DnsDiscovery(this.networkParameters));
        }
        // Blocks older than this time are fetched as headers only.
        this.peerGroup.setFastCatchupTimeSecs(fastCatchupTimeSecs);
    }

    public ListenableFuture broadcastTransaction(Transaction transaction) {
        // Returns bitcoinj's broadcast future as a raw type, so callers must cast its result.
        return peerGroup.broadcastTransaction(transaction).future();
    }
}
