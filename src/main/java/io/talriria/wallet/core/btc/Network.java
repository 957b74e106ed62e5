/*
 * Lists the three networks a wallet can use, each paired with a fixed lowercase label that
 * getNetwork returns.
 */
package io.talriria.wallet.core.btc;

public enum Network {

    // @formatter:off
    TESTNET("testnet"),
    REGTEST("regtest"),
    MAINNET("mainnet");
    // @formatter:on

    private String networkName;

    private Network(String networkName) {
        this.networkName = networkName;
    }

    public final String getNetwork() {
        return this.networkName;
    }
}
