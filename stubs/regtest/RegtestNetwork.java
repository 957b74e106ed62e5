/*
 * Stand-in for the Bitcoin peer network, which cannot be reached here: a small regtest node on
 * this machine's loopback, written on bitcoinj's own message classes. It listens on 127.0.0.2 to
 * 127.0.0.13, port 18444 (pass SEEDS to BlockChainNetwork as its dnsSeeds), mines its own regtest
 * chain (101 blocks to its own key at start), keeps a mempool of the valid transactions it is
 * sent, and answers version, ping, filterload, mempool, getheaders, getblocks, getdata and tx from
 * that chain and that mempool.
 *
 * Run as a program it reads commands from standard input, one a line:
 *   send ADDRESS AMOUNT   pays ADDRESS from its own coins and mines a block with that payment
 *   mine N                mines N blocks of the mempool
 */
package regtest;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Block;
import org.bitcoinj.core.BloomFilter;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.FilteredBlock;
import org.bitcoinj.core.GetBlocksMessage;
import org.bitcoinj.core.GetDataMessage;
import org.bitcoinj.core.GetHeadersMessage;
import org.bitcoinj.core.HeadersMessage;
import org.bitcoinj.core.InventoryItem;
import org.bitcoinj.core.InventoryMessage;
import org.bitcoinj.core.MemoryPoolMessage;
import org.bitcoinj.core.Message;
import org.bitcoinj.core.MessageSerializer;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.PartialMerkleTree;
import org.bitcoinj.core.Ping;
import org.bitcoinj.core.Pong;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.core.VerificationException;
import org.bitcoinj.core.VersionAck;
import org.bitcoinj.core.VersionMessage;
import org.bitcoinj.params.RegTestParams;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.script.ScriptException;

public class RegtestNetwork {

    /** The twelve loopback addresses it listens on; not 127.0.0.1, which PeerGroup probes first. */
    public static final String[] SEEDS = new String[12];

    static {
        for (int i = 0; i < SEEDS.length; i++) {
            SEEDS[i] = "127.0.0." + (i + 2);
        }
    }

    private final NetworkParameters params = RegTestParams.get();
    private final MessageSerializer serializer = params.getDefaultSerializer();
    private final ECKey key = new ECKey();
    private final Script ownScript = ScriptBuilder.createP2PKOutputScript(key);

    private final List<Block> chain = new ArrayList<>();
    private final Map<Sha256Hash, Integer> heights = new HashMap<>();
    private final Map<TransactionOutPoint, TransactionOutput> unspent = new LinkedHashMap<>();
    private final Map<Sha256Hash, Integer> coinbaseHeights = new HashMap<>();
    private final Map<Sha256Hash, Transaction> mempool = new LinkedHashMap<>();
    private Coin mempoolFees = Coin.ZERO;
    private final List<Connection> connections = new ArrayList<>();

    /** One client connection; all its state is guarded by the network's lock. */
    private static class Connection {
        final Socket socket;
        final OutputStream out;
        BloomFilter filter;
        boolean ready;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }
    }

    /** Mines the first 101 blocks and starts listening on the SEEDS addresses. */
    public synchronized void start() throws IOException {
        chain.add(params.getGenesisBlock());
        heights.put(params.getGenesisBlock().getHash(), 0);
        mine(101);
        for (String seed : SEEDS) {
            ServerSocket server = new ServerSocket(params.getPort(), 50, InetAddress.getByName(seed));
            daemon(() -> {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                }
            });
        }
    }

    public synchronized int height() {
        return chain.size() - 1;
    }

    /** Pays the address from the network's own mature coins, then mines a block holding that payment. */
    public synchronized Transaction send(Address to, Coin amount) {
        Coin fee = Transaction.DEFAULT_TX_FEE;
        List<TransactionOutput> coins = new ArrayList<>();
        Coin gathered = Coin.ZERO;
        for (TransactionOutput out : unspent.values()) {
            if (gathered.isLessThan(amount.add(fee)) && out.getScriptPubKey().equals(ownScript) && isMature(out)) {
                coins.add(out);
                gathered = gathered.add(out.getValue());
            }
        }
        if (gathered.isLessThan(amount.add(fee))) {
            throw new IllegalStateException("the network holds only " + gathered.toFriendlyString() + " mature");
        }
        Transaction tx = new Transaction(params);
        tx.addOutput(amount, to);
        Coin change = gathered.subtract(amount).subtract(fee);
        if (change.signum() > 0) {
            tx.addOutput(change, key);
        }
        for (TransactionOutput coin : coins) {
            tx.addSignedInput(coin, key);
        }
        if (!accept(tx)) {
            throw new IllegalStateException("own payment refused");
        }
        mine(1);
        return tx;
    }

    /** Mines blocks to the network's own key; the first takes the whole mempool. */
    public synchronized void mine(int count) {
        for (int i = 0; i < count; i++) {
            int height = chain.size();
            Coin subsidy = Coin.FIFTY_COINS.shiftRight(height / params.getSubsidyDecreaseBlockCount());
            Block block = chain.get(height - 1).createNextBlockWithCoinbase(Block.BLOCK_VERSION_BIP65,
                    key.getPubKey(), subsidy.add(mempoolFees), height);
            for (Transaction tx : mempool.values()) {
                block.addTransaction(tx);
            }
            block.solve();
            for (Transaction tx : block.getTransactions()) {
                for (TransactionOutput out : tx.getOutputs()) {
                    unspent.put(out.getOutPointFor(), out);
                }
            }
            coinbaseHeights.put(block.getTransactions().get(0).getTxId(), height);
            chain.add(block);
            heights.put(block.getHash(), height);
            mempool.clear();
            mempoolFees = Coin.ZERO;

            InventoryMessage inv = new InventoryMessage(params);
            inv.addBlock(block);
            announce(inv, null);
        }
    }

    private boolean isMature(TransactionOutput out) {
        Integer minedAt = coinbaseHeights.get(out.getParentTransaction().getTxId());
        return minedAt == null || chain.size() - minedAt >= params.getSpendableCoinbaseDepth();
    }

    /**
     * Takes a transaction into the mempool when every input spends a mature unspent output with a
     * valid script, and the outputs do not exceed the inputs.
     */
    private boolean accept(Transaction tx) {
        if (mempool.containsKey(tx.getTxId()) || tx.isCoinBase()) {
            return false;
        }
        Coin in = Coin.ZERO;
        for (TransactionInput input : tx.getInputs()) {
            TransactionOutput spent = unspent.get(input.getOutpoint());
            if (spent == null || !isMature(spent)) {
                return false;
            }
            try {
                input.getScriptSig().correctlySpends(tx, input.getIndex(), input.getWitness(), spent.getValue(),
                        spent.getScriptPubKey(), Script.ALL_VERIFY_FLAGS);
            } catch (ScriptException e) {
                return false;
            }
            in = in.add(spent.getValue());
        }
        // Any fee of zero or more is taken here; Bitcoin Core also refuses a transaction whose fee
        // is below its minimum relay fee.
        Coin fee = in.subtract(tx.getOutputSum());
        if (fee.signum() < 0) {
            return false;
        }
        for (TransactionInput input : tx.getInputs()) {
            unspent.remove(input.getOutpoint());
        }
        mempool.put(tx.getTxId(), tx);
        mempoolFees = mempoolFees.add(fee);
        return true;
    }

    private void serve(Socket socket) throws IOException {
        Connection c = new Connection(socket);
        synchronized (this) {
            connections.add(c);
        }
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] header = new byte[24];
                in.readFully(header);
                byte[] message = Arrays.copyOf(header, 24 + (int) Utils.readUint32(header, 16));
                in.readFully(message, 24, message.length - 24);
                Message m = serializer.deserialize(ByteBuffer.wrap(message));
                synchronized (this) {
                    handle(c, m);
                }
            }
        } finally {
            synchronized (this) {
                connections.remove(c);
            }
            socket.close();
        }
    }

    /**
     * Messages not listed here are ignored, getaddr among them, which Bitcoin Core answers with
     * known addresses.
     */
    private void handle(Connection c, Message m) {
        if (m instanceof VersionMessage) {
            VersionMessage version = new VersionMessage(params, height());
            version.localServices = VersionMessage.NODE_NETWORK | VersionMessage.NODE_BLOOM | VersionMessage.NODE_WITNESS;
            send(c, version);
            send(c, new VersionAck());
        } else if (m instanceof VersionAck) {
            c.ready = true;
        } else if (m instanceof Ping) {
            send(c, new Pong(((Ping) m).getNonce()));
        } else if (m instanceof BloomFilter) {
            c.filter = (BloomFilter) m;
        } else if (m instanceof MemoryPoolMessage) {
            InventoryMessage inv = new InventoryMessage(params);
            // Every mempool transaction is announced even to a connection with a Bloom filter
            // loaded, where Bitcoin Core sends such a peer only the ones that match its filter.
            mempool.values().forEach(inv::addTransaction);
            if (!inv.getItems().isEmpty()) {
                send(c, inv);
            }
        } else if (m instanceof GetHeadersMessage) {
            GetHeadersMessage get = (GetHeadersMessage) m;
            List<Block> headers = new ArrayList<>();
            for (Block block : after(get.getLocator().getHashes(), get.getStopHash(), 2000)) {
                headers.add(block.cloneAsHeader());
            }
            send(c, new HeadersMessage(params, headers));
        } else if (m instanceof GetBlocksMessage) {
            GetBlocksMessage get = (GetBlocksMessage) m;
            InventoryMessage inv = new InventoryMessage(params);
            after(get.getLocator().getHashes(), get.getStopHash(), 500).forEach(inv::addBlock);
            if (!inv.getItems().isEmpty()) {
                send(c, inv);
            }
        } else if (m instanceof GetDataMessage) {
            // An item not held here gets no reply at all, while Bitcoin Core answers a missing
            // transaction with a notfound message.
            for (InventoryItem item : ((GetDataMessage) m).getItems()) {
                Integer height = heights.get(item.hash);
                if (item.type == InventoryItem.Type.BLOCK && height != null) {
                    send(c, chain.get(height));
                } else if (item.type == InventoryItem.Type.FILTERED_BLOCK && height != null) {
                    sendFiltered(c, chain.get(height));
                } else if (item.type == InventoryItem.Type.TRANSACTION && mempool.containsKey(item.hash)) {
                    send(c, mempool.get(item.hash));
                }
            }
        } else if (m instanceof Transaction) {
            Transaction tx = (Transaction) m;
            if (accept(tx)) {
                // Relayed at once to every ready connection whatever its filter, where Bitcoin
                // Core relays to a filtering peer only matching transactions.
                announce(InventoryMessage.with(tx), c);
            }
        }
    }

    /** Sends an inv to every connection past its handshake, but the one it came from. */
    private void announce(InventoryMessage inv, Connection from) {
        for (Connection c : new ArrayList<>(connections)) {
            if (c != from && c.ready) {
                send(c, inv);
            }
        }
    }

    /** The blocks after the first locator hash on this chain, up to stopHash or limit blocks. */
    private List<Block> after(List<Sha256Hash> locator, Sha256Hash stopHash, int limit) {
        int from = 0;
        for (Sha256Hash hash : locator) {
            if (heights.containsKey(hash)) {
                from = heights.get(hash);
                break;
            }
        }
        List<Block> blocks = new ArrayList<>();
        for (int h = from + 1; h < chain.size() && blocks.size() < limit; h++) {
            blocks.add(chain.get(h));
            if (chain.get(h).getHash().equals(stopHash)) {
                break;
            }
        }
        return blocks;
    }

    /** A merkleblock for the connection's filter, then each matched transaction. */
    private void sendFiltered(Connection c, Block block) {
        List<Transaction> txs = block.getTransactions();
        List<Sha256Hash> hashes = new ArrayList<>();
        List<Transaction> matched = new ArrayList<>();
        byte[] bits = new byte[(txs.size() + 7) / 8];
        for (int i = 0; i < txs.size(); i++) {
            hashes.add(txs.get(i).getTxId());
            // The coinbase pays this network's own key. Its height chunk (OP_1..OP_16 at heights 1
            // to 16) carries no data, which BloomFilter cannot test, so it is never matched.
            if (i > 0 && c.filter != null && c.filter.applyAndUpdate(txs.get(i))) {
                Utils.setBitLE(bits, i);
                matched.add(txs.get(i));
            }
        }
        PartialMerkleTree pmt = PartialMerkleTree.buildFromLeaves(params, bits, hashes);
        send(c, new FilteredBlock(params, block.cloneAsHeader(), pmt));
        matched.forEach(tx -> send(c, tx));
    }

    /** Writes under the network's lock, since blocks and transactions are shared between connections. */
    private synchronized void send(Connection c, Message m) {
        try {
            serializer.serialize(m, c.out);
            c.out.flush();
        } catch (IOException | VerificationException e) {
            connections.remove(c);
        }
    }

    private interface Task {
        void run() throws IOException;
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the connection or listener closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        RegtestNetwork network = new RegtestNetwork();
        network.start();
        System.out.println("ready: regtest on 127.0.0.2-127.0.0.13:18444, height " + network.height());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("send") && words.length == 3) {
                    Transaction tx = network.send(Address.fromString(network.params, words[1]), Coin.parseCoin(words[2]));
                    System.out.println("sent " + tx.getTxId() + ", height " + network.height());
                } else if (words[0].equals("mine") && words.length == 2) {
                    network.mine(Integer.parseInt(words[1]));
                    System.out.println("mined, height " + network.height());
                } else if (!words[0].isEmpty()) {
                    System.out.println("commands: send ADDRESS AMOUNT | mine N");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
    }
}
