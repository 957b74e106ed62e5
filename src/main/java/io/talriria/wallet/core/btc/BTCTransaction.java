/*
 * Pairs a bitcoinj transaction with the id of the wallet it belongs to, and holds at most one
 * confidence listener so that listener can be detached later.
 */
package io.talriria.wallet.core.btc;

import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionConfidence;
import org.bitcoinj.utils.Threading;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BTCTransaction {

    private static final Logger logger = LoggerFactory.getLogger(BTCTransaction.class);

    private Transaction transaction;

    private String walletId;

    private TransactionConfidence.Listener listener;

    public BTCTransaction(String walletId, Transaction transaction) {
        this.walletId = walletId;
        this.transaction = transaction;
    }

    public String getWalletId() {
        return walletId;
    }

    public String getTransactionId() {
        return transaction.getTxId().toString();
    }

    /**
     * Only the most recent listener is remembered, so removeTransactionConfidenceListener detaches
     * only that one.
     */
    public void addTransactionConfidenceListener(TransactionConfidence.Listener listener) {
        this.listener = listener;
        // With SAME_THREAD the listener runs directly on whichever thread updates the confidence,
        // inside that update.
        transaction.getConfidence().addEventListener(Threading.SAME_THREAD, listener);

        logger.info("added confidence listener to transaction. transactionId = {}", transaction.getTxId().toString());
    }

    public void removeTransactionConfidenceListener() {
        if (listener != null) {
            transaction.getConfidence().removeEventListener(listener);
            logger.info("removed confidence listener to transaction. transactionId = {}", transaction.getTxId().toString());
        }
        // Clearing the field makes further calls do nothing until a new listener is added.
        listener = null;
    }
}
