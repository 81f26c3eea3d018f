/*
 * Immutable request holding one integer amount for funding a wallet.
 */
package pl.prilatro.obvolor.portal.models;

public class WalletFundRequest {
    final int amount;

    public WalletFundRequest(int amount) {
        this.amount = amount;
    }
}
