/*
 * Holds four wallet balance figures as text, each read and written through its own getter and
 * setter with no checks. MultisigWallet.getWalletBalance fills all four from the matching bitcoinj
 * balance types.
 */
package io.talriria.wallet.core.btc;

public class MultisigWalletBalance {

    /**
     * Values come from Coin.toPlainString, so they are amounts in whole coins such as "0.5", not
     * in satoshis.
     */
    private String estimated;

    private String available;

    private String estimatedSpendable;

    private String availableSpendable;

    public String getEstimatedSpendable() {
        return estimatedSpendable;
    }

    public void setEstimatedSpendable(String estimatedSpendable) {
        this.estimatedSpendable = estimatedSpendable;
    }

    public String getAvailableSpendable() {
        return availableSpendable;
    }

    public void setAvailableSpendable(String availableSpendable) {
        this.availableSpendable = availableSpendable;
    }

    public String getEstimated() {
        return estimated;
    }

    public void setEstimated(String estimated) {
        this.estimated = estimated;
    }

    public String getAvailable() {
        return available;
    }

    public void setAvailable(String available) {
        this.available = available;
    }

}
